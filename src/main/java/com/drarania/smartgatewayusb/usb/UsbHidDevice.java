/*
 * Finds, connects, opens and writes to one USB HID device identified by a fixed vendor id and
 * product id, held as a lazily created singleton. The calls must come in order: init stores the
 * context and UsbManager; scanDevices (or connectDevice) picks the device, its interface 0 and its
 * OUT endpoint; open claims the interface, and only after that does send write anything. close
 * releases the interface, after which send drops frames again.
 */
package com.drarania.smartgatewayusb.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

/**
 * USB HID盒子（VendorId 25649, ProductId 27243）的连接与发送
 */
public class UsbHidDevice {
    private static final String TAG = "UsbHidDevice";
    private static final String ACTION_USB_PERMISSION = "com.drarania.smartgatewayusb.USB_PERMISSION";
    private static final int VENDOR_ID = 25649;
    private static final int PRODUCT_ID = 27243;
    private static UsbHidDevice instance;

    private Context context;
    private UsbManager usbManager;
    private UsbInterface usbInterface;
    private UsbEndpoint outEndpoint;
    private UsbDeviceConnection connection;
    private UsbDevice device;

    public static synchronized UsbHidDevice getInstance() {
        if (instance == null) {
            instance = new UsbHidDevice();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * 盒子已插入并连接成功时返回true
     */
    public boolean scanDevices() {
        // Without init there is no manager, so scanning reports false.
        if (usbManager == null) {
            return false;
        }
        // Only the first device that matches both ids is tried, and its connect result is
        // returned.
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            if (d.getVendorId() == VENDOR_ID && d.getProductId() == PRODUCT_ID) {
                return connectDevice(d);
            }
        }
        return false;
    }

    public boolean connectDevice(UsbDevice usbDevice) {
        // Without permission, a request is fired with a PendingIntent for ACTION_USB_PERMISSION
        // and false is returned; a connection can only follow on a later call once permission is
        // granted.
        if (!usbManager.hasPermission(usbDevice)) {
            Log.i(TAG, "no permission, requesting");
            usbManager.requestPermission(usbDevice,
                    PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0));
            return false;
        }
        UsbInterface intf = usbDevice.getInterface(0);
        // When interface 0 has several OUT endpoints, the last one is kept.
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            if (intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                outEndpoint = intf.getEndpoint(i);
            }
        }
        usbInterface = intf;
        device = usbDevice;
        return true;
    }

    public synchronized void open() {
        // openDevice may return null; then isActive stays false and send drops frames.
        connection = usbManager.openDevice(device);
        if (connection != null) {
            // With force set to true, a kernel driver bound to the interface is detached so it can
            // be claimed.
            connection.claimInterface(usbInterface, true);
            Log.i(TAG, "opened " + device.getDeviceName());
        }
    }

    public boolean isActive() {
        return connection != null;
    }

    public synchronized void close() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
            Log.i(TAG, "closed");
        }
    }

    /**
     * 一帧一次传输
     */
    public synchronized void send(byte[] data) {
        if (isActive()) {
            // Writes the whole frame in one bulk transfer with a 1000 ms timeout.
            connection.bulkTransfer(outEndpoint, data, data.length, 1000);
        } else {
            Log.i(TAG, "not active, frame dropped");
        }
    }
}
