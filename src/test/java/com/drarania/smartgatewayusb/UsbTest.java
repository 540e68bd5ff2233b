/*
 * Checks the bytes the gateway writes to the dongle, read through the StandInDongle queue, and the
 * USBOperation and ProtocolUtils helpers that build them. It covers device commands and deletes
 * from server messages, dongle attach and detach, permission, the resend loop, and the infrared
 * path that needs a code from the cloud.
 */
package com.drarania.smartgatewayusb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.drarania.smartgatewayusb.entity.UsbMessage;
import com.drarania.smartgatewayusb.service.GatewayService;
import com.drarania.smartgatewayusb.usb.UsbHidDevice;
import com.drarania.smartgatewayusb.utils.ProtocolUtils;
import com.drarania.smartgatewayusb.utils.USBOperation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Frames that reach the stand-in dongle, and the frame rules. */
public class UsbTest extends GatewayTestBase {

    @Test
    public void devCmdEndsAsTheSameBytesOnTheDongle() throws Exception {
        plugDongle();
        devices();
        String unknown = "011AF1010200124b00019999990320010400020001";
        // The cmd field holds several frames separated by a comma and a space. A frame that
        // matches no known device still goes out, changed only to upper case.
        receive("{\"api\":\"app_dev_cmd\",\"data\":{\"cmd\":\"" + cmd("01", "0002", "00") + ", " + unknown + "\"}}");
        assertEquals(frame("01", "0002", "00"), StandInDongle.next(5000));
        assertEquals(unknown.toUpperCase(), StandInDongle.next(5000));
    }

    @Test
    public void delDevSendsTheDeleteFrameForTheMacsLastFourCharacters() throws Exception {
        plugDongle();
        receive("{\"api\":\"app_del_dev\",\"data\":{\"dev_mac\":\"" + MAC + "\"}}");
        assertEquals("011AF10202B3C4", StandInDongle.next(5000));
    }

    @Test
    public void devListQueriesEachDeviceOnceAndDeletesVanishedMacs() throws Exception {
        plugDongle();
        receive("{\"api\":\"app_set_dev_list\",\"data\":{\"dev_list\":{\"" + MAC + "\":[{\"dev_name\":\"灯\",\"dev_port\":\"01\","
                + "\"hw_code\":\"\",\"dev_id\":\"7\",\"dev_type\":\"KG\"}]}}}");
        // Each listed device is queried once. This frame differs from getDevSta(MAC, "02") in
        // dongleCallsSendTheirFramesAndFindDevices only in its last byte, which is 01 here, the
        // device's dev_port.
        assertEquals("011AF10502B3C40301", StandInDongle.next(5000));
        receive("{\"api\":\"app_set_dev_list\",\"data\":{\"dev_list\":{\"" + MAC2 + "\":[]}}}");
        // The second list lacks MAC, so the delete frame for it goes out, and no other frame
        // follows within 300 ms.
        assertEquals("011AF10202B3C4", StandInDongle.next(5000));
        assertNull(StandInDongle.next(300));
    }

    @Test
    public void attachConnectsTheDongleOnlyAndDetachClosesItOnceGone() throws Exception {
        ServiceController<GatewayService> service = Robolectric.buildService(GatewayService.class).create().startCommand(0, 1);
        UsbHidDevice dongle = UsbHidDevice.getInstance();
        // Vendor 1234 and product 5678 are not the ids the dongle is plugged with below, so
        // attaching this device leaves the dongle inactive.
        UsbDevice other = StandInDongle.plug(1234, 5678, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
        idle();
        assertFalse(dongle.isActive());

        UsbDevice device = StandInDongle.plug(25649, 27243, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
        assertTrue(dongle.isActive());

        // Detaching another device leaves the dongle open. The dongle itself is removed from the
        // manager before its own detach is sent.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
        idle();
        assertTrue(dongle.isActive());
        shadowOf(StandInDongle.usbManager()).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
        assertFalse(dongle.isActive());
        service.destroy();
    }

    @Test
    public void withoutPermissionTheDongleIsNotTaken() {
        StandInDongle.plug(25649, 27243, false);
        UsbHidDevice.getInstance().init(app);
        // Without permission, scanDevices finds no device it can use.
        assertFalse(UsbHidDevice.getInstance().scanDevices());
        assertFalse(UsbHidDevice.getInstance().isActive());
    }

    @Test
    public void resendLoopSendsAQueuedMessage() throws Exception {
        plugDongle();
        ServiceController<GatewayService> service = Robolectric.buildService(GatewayService.class).create().startCommand(0, 1);
        // Adding to the message list is enough; the service's resend loop sends the frame within
        // the 5 s wait.
        app.getMessages().add(new UsbMessage("05", "011AF10502B3C40301"));
        assertEquals("011AF10502B3C40301", StandInDongle.next(5000));
        service.destroy();
    }

    @Test
    public void dongleCallsSendTheirFramesAndFindDevices() throws Exception {
        plugDongle();
        devices();
        USBOperation.openIn();
        assertEquals("011AF103", StandInDongle.next(5000));
        assertTrue(app.isOpenIn());
        USBOperation.closeIn();
        assertEquals("011AF104", StandInDongle.next(5000));
        USBOperation.getDevSta(MAC, "02");
        assertEquals("011AF10502B3C40302", StandInDongle.next(5000));
        USBOperation.getDevAttribute(MAC);
        assertEquals("011AF10602B3C4", StandInDongle.next(5000));
        // The lookup goes by the MAC's last four characters and the port; port 09 matches no
        // device and gives null.
        assertEquals("8", USBOperation.getDeviceByAddrAndPort("B3C4", "02").getDev_id());
        assertNull(USBOperation.getDeviceByAddrAndPort("B3C4", "09"));
        assertEquals(MAC2, USBOperation.getMacById("12"));
    }

    @Test
    public void frameRules() {
        // Spaces are ignored and lower-case hex is accepted.
        assertArrayEquals(new byte[] {0x0A, 0x1B, (byte) 0xFF}, ProtocolUtils.GetByteArray("0A 1B ff "));
        assertEquals("30", USBOperation.getCheck("3001FF"));
        // With a 40-character code, the four characters from index 34 must read 0027. The last two
        // characters are the check over 3001, the 000a and 1a010200010101 arguments, the code and
        // FF.
        String cmd = USBOperation.getHwKtCmd(MAC, "0001", "00000012", "000a", "1a010200010101",
                "0123456789012345678901234567890123456789");
        assertEquals("0027", cmd.substring(34, 38));
        assertEquals(USBOperation.getCheck("3001000a1a010200010101" + "0123456789012345678901234567890123456789FF"),
                cmd.substring(cmd.length() - 2));
    }

    @Test
    public void controlHwUsesAStoredCodeOrAsksTheCloud() throws Exception {
        login();
        plugDongle();
        // The frame carries MAC2 and the same fields as in frameRules. With nothing stored under
        // lid 10, the gateway asks the cloud for an hxd_kt code.
        String kt = "011AF10102" + MAC2 + "03200104" + "0011" + "0001" + "00000012" + "3001" + "000a" + "1a010200010101";
        USBOperation.controlHW(kt);
        String request = cloud.await("smart_get_hw_code", 5000);
        assertTrue(request, request.contains("\"type\":\"hxd_kt\",\"lid\":\"10\""));

        // Once a code is stored under 10, the same call writes the full command with that code to
        // the dongle, in upper case.
        app.getHxdCode().put("10", "AABB");
        USBOperation.controlHW(kt);
        assertEquals(USBOperation.getHwKtCmd(MAC2, "0001", "00000012", "000a", "1a010200010101", "AABB").toUpperCase(),
                StandInDongle.next(5000));
    }

    /**
     * Calls waitFor with a condition that is already true; tests call it after each broadcast
     * before checking isActive.
     */
    private void idle() throws InterruptedException {
        waitFor(() -> true);
    }
}
