/*
 * Turns USB broadcasts into calls on the one listener given at construction. A grant on the custom
 * permission action, or a device detach, is passed on only for a device whose first interface is
 * vendor-specific or still-image class and whose product name lacks AX88772. A denial is passed on
 * as onRespondPermission(false). An attach is passed on for any device present in the intent.
 * Other actions, and intents with no action, are ignored.
 */
package com.cyrivia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class USBDevicesReceiver extends BroadcastReceiver {

    private static final String TAG = "com.cyrivia.USB";
    /**
     * Must be non-null, since every branch calls it without a check.
     */
    private USBDevicesListener mUSBDevicesListener;

    public interface USBDevicesListener {
        void openAccessoryModel(UsbDevice device);

        void onRespondPermission(boolean success);

        void detachedDevices();

        void attachedDevices();
    }

    public USBDevicesReceiver(USBDevicesListener listener) {
        this.mUSBDevicesListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.d(TAG, "onReceive:  " + action);

        if (action != null) {

            switch (action) {
                case "com.android.example.USB_PERMISSION": {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A missing grant extra reads as false, so it is treated as a denial.
                    boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (permissionGranted) {  //允许权限申请 open
                        if (null != device) {
                            if (device.getProductName() != null) {
                                // Such devices get no callback at all, not even a denial.
                                if (device.getProductName().contains("AX88772")) {
                                    return;
                                }
                            }
                            // Needs at least one interface, since interface 0 alone decides; e.g.
                            // a granted mass-storage device (class 8) leads to no call.
                            if (device.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC || device.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE) {
                                mUSBDevicesListener.openAccessoryModel(device);
                            }
                        }
                    } else {  // 拒绝权限申请
                        mUSBDevicesListener.onRespondPermission(false);
                    }
                    break;
                }
                // No name or class filter here, unlike the other two branches, and the device
                // itself is not passed on.
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    UsbDevice attachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (attachedDevice != null) {
                        mUSBDevicesListener.attachedDevices();
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (null != detachedDevice) {
                        if (detachedDevice.getProductName() != null) {
                            // Same AX88772 and interface-class filters as the permission branch.
                            if (detachedDevice.getProductName().contains("AX88772")) {
                                return;
                            }
                        }
                        if (detachedDevice.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC || detachedDevice.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE) {
                            mUSBDevicesListener.detachedDevices();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
