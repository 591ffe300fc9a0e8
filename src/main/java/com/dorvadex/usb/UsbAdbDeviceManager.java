package com.dorvadex.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import usb.adb.AdbUsbConnection;
import usb.adb.ConnectListener;
import usb.adb.StatusListener;
import usb.adb.UsbDeviceListener;

/**
 * Finds the attached phone's ADB interface, follows USB broadcasts, and opens the ADB session.
 * Status codes of connect: 1 no device, 2 permission asked, 3 open failed, 4 claim failed,
 * 5 session started.
 */
public class UsbAdbDeviceManager {

    public static final String ACTION_USB_PERMISSION = "com.dorvadex.scrcpy.USB_PERMISSION";
    public static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";

    public final Context context;
    public final UsbManager usbManager;
    public ConnectListener connectListener;
    public UsbDeviceListener deviceListener;
    /**
     * The connect that waits for the permission answer.
     */
    public StatusListener pendingStatus;
    public UsbDeviceConnection usbConnection;
    public AdbUsbConnection connection;
    public Context registeredContext;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if (deviceListener != null) deviceListener.onDeviceAttached(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (deviceListener != null) deviceListener.onDeviceDetached(device);
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (deviceListener != null) deviceListener.onPermissionResult(granted);
                StatusListener status = pendingStatus;
                pendingStatus = null;
                if (granted && status != null && device != null) open(device, status);
            } else if (ACTION_USB_STATE.equals(action)) {
                if (deviceListener != null) deviceListener.onUsbStateChanged(intent);
            }
        }
    };

    public UsbAdbDeviceManager(Context context) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(ACTION_USB_STATE);
        context.registerReceiver(receiver, filter);
        registeredContext = context;
    }

    public void setOnConnectListener(ConnectListener listener) {
        connectListener = listener;
    }

    public void setOnUsbDevicesListener(UsbDeviceListener listener) {
        deviceListener = listener;
    }

    /**
     * The ADB interface: vendor class 0xff, subclass 0x42, protocol 1.
     */
    public static UsbInterface findAdbInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == 0xff && intf.getInterfaceSubclass() == 0x42 && intf.getInterfaceProtocol() == 1) {
                return intf;
            }
        }
        return null;
    }

    public UsbDevice findDevice() {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (findAdbInterface(device) != null) return device;
        }
        return null;
    }

    public boolean hasDevice() {
        return findDevice() != null;
    }

    public AdbUsbConnection getConnection() {
        return connection;
    }

    /**
     * Asks the permission first when it is missing; the answer comes back as a broadcast.
     */
    public void connect(StatusListener status) {
        UsbDevice device = findDevice();
        if (device == null) {
            status.onStatus(1, false, "no adb device");
            return;
        }
        if (!usbManager.hasPermission(device)) {
            pendingStatus = status;
            status.onStatus(2, true, "usb permission asked");
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, 0));
            return;
        }
        open(device, status);
    }

    public void open(UsbDevice device, StatusListener status) {
        closeConnection();
        UsbInterface intf = findAdbInterface(device);
        UsbDeviceConnection conn = usbManager.openDevice(device);
        if (conn == null) {
            status.onStatus(3, false, "open device failed");
            return;
        }
        if (!conn.claimInterface(intf, true)) {
            conn.close();
            status.onStatus(4, false, "claim interface failed");
            return;
        }
        usbConnection = conn;
        connection = new AdbUsbConnection(conn, intf, context);
        connection.setOnConnectListener(connectListener);
        connection.startThreads();
        status.onStatus(5, true, "adb session started");
    }

    public void closeConnection() {
        if (connection != null) {
            connection.stopThreads();
            connection = null;
        }
        if (usbConnection != null) {
            usbConnection.close();
            usbConnection = null;
        }
    }

    /**
     * Ends the session and stops following broadcasts.
     */
    public void close() {
        closeConnection();
        if (registeredContext != null) {
            registeredContext.unregisterReceiver(receiver);
            registeredContext = null;
        }
    }
}
