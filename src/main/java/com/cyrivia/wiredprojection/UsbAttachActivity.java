/*
 * On every resume, scans the attached USB devices. It starts PlayerActivity in a new task for each
 * device whose class is defined per interface and whose first interface is vendor-specific or
 * still-image, skipping those whose product name contains a fixed model string. It then finishes
 * itself whenever the UsbManager is available, whether or not anything matched.
 */
package com.cyrivia.wiredprojection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.cyrivia.castplus.R;

import java.util.Collection;
import java.util.HashMap;

/**
 * 检查已连接的USB设备，符合条件时打开投屏播放界面
 */
public class UsbAttachActivity extends Activity {
    private static final String TAG = "com.cyrivia.UsbAttach";

    private PlayerActivity playerActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb_attach);
        playerActivity = new PlayerActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Collection<UsbDevice> devices = deviceList.values();
            for (UsbDevice device : devices) {
                // Only the first interface of each such device is checked.
                if(device.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE){
                    UsbInterface anInterface = device.getInterface(0);
                    if (anInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC || anInterface.getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE) {
                        if (device.getProductName() != null && device.getProductName().contains("AX88772")){
                            continue;
                        }
                        Intent intent = new Intent(UsbAttachActivity.this, PlayerActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Each matching device launches the player separately, so two matches
                        // start it twice.
                        startActivity(intent);
                    }
                }
            }
            finish();
        }
    }
}
