/*
 * Replaces UsbDeviceConnection under Robolectric: each bulkTransfer becomes an uppercase hex
 * string queued in FRAMES instead of reaching hardware. plug builds a device with one interface
 * and registers it with the shadow UsbManager. Tests then read the queued frames in write order
 * with next.
 */
package com.drarania.smartgatewayusb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the USB HID dongle (a device): plugs a device into Robolectric's UsbManager and
 * records, as hex, every frame the gateway writes to its OUT endpoint.
 */
@Implements(UsbDeviceConnection.class)
public class StandInDongle extends ShadowUsbDeviceConnection {
    /**
     * Static, so every shadowed connection in the test run feeds one queue.
     */
    public static final BlockingQueue<String> FRAMES = new LinkedBlockingQueue<>();

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        StringBuilder hex = new StringBuilder();
        // Only the first length bytes count; bytes 0x01 and 0x1A give 011A.
        for (int i = 0; i < length; i++) {
            hex.append(String.format("%02X", buffer[i]));
        }
        // Direction 0 is USB_DIR_OUT; frames in either direction are queued alike.
        System.out.println("USB frame (" + (endpoint.getDirection() == 0 ? "OUT" : "IN") + ") " + hex);
        FRAMES.add(hex.toString());
        // Reports every byte as transferred.
        return length;
    }

    /** The next frame written, or null after the wait. */
    public static String next(long millis) throws InterruptedException {
        return FRAMES.poll(millis, TimeUnit.MILLISECONDS);
    }

    /** Plugs in a device with one interface holding an interrupt OUT and IN endpoint. */
    public static UsbDevice plug(int vendorId, int productId, boolean permission) {
        // Interface class 3 is the USB HID class.
        UsbInterface intf = new UsbInterface(0, 0, "hid", 3, 0, 0);
        // 0x01 is an OUT endpoint and 0x81 an IN endpoint; type 3 is interrupt, with 64-byte
        // packets.
        intf.setEndpoints(new Parcelable[] {new UsbEndpoint(0x01, 3, 64, 1), new UsbEndpoint(0x81, 3, 64, 1)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        config.setInterfaces(new Parcelable[] {intf});
        // The name ends in productId % 10: 27243 gives /dev/bus/usb/001/003 and 5678 gives
        // /dev/bus/usb/001/008, which keeps two plugged devices apart.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (productId % 10), vendorId, productId,
                0, 0, 0, "maker", "dongle", "1.0", new UsbConfiguration[] {config}, "serial",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
        // With permission false, the plugged device is one the app may not open.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    public static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }
}
