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
    private USBDevicesListener mUSBDevicesListener;

    public interface USBDevicesListener {
        void openAccessoryModel(UsbDevice device);

        void onRespondPermission(boolean success);

        void detachedDevices();

        void attachedDevices();
    }

    public USBDevicesReceiver(USBDevicesListener USBDevicesListener) {
        this.mUSBDevicesListener = USBDevicesListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.d(TAG, "onReceive:  " + action);

        if (action != null) {

            switch (action) {
                case "com.android.example.USB_PERMISSION": {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (permissionGranted) {  //允许权限申请 open
                        if (null != device) {
                            if (device.getProductName() != null) {
                                if (device.getProductName().contains("AX88772")) {
                                    return;
                                }
                            }
                            if (device.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC || device.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE) {
                                mUSBDevicesListener.openAccessoryModel(device);
                            }
                        }
                    } else {  // 拒绝权限申请
                        mUSBDevicesListener.onRespondPermission(false);
                    }
                    break;
                }
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    UsbDevice mUsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (mUsbDevice != null) {
                        mUSBDevicesListener.attachedDevices();
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    UsbDevice mUsbDevice2 = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (null != mUsbDevice2) {
                        if (mUsbDevice2.getProductName() != null) {
                            if (mUsbDevice2.getProductName().contains("AX88772")) {
                                return;
                            }
                        }
                        if (mUsbDevice2.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC || mUsbDevice2.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE) {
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
