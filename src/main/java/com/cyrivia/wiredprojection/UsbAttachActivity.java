package com.cyrivia.wiredprojection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
        UsbManager mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (mUsbManager != null) {
            HashMap<String, UsbDevice> hashMap = mUsbManager.getDeviceList();
            Collection<UsbDevice> values = hashMap.values();
            for (UsbDevice value : values) {
                if(value.getDeviceClass() == 0){
                    UsbInterface anInterface = value.getInterface(0);
                    if (anInterface.getInterfaceClass() == 255 || anInterface.getInterfaceClass() == 6) {
                        if (value.getProductName() != null && value.getProductName().contains("AX88772")){
                            continue;
                        }
                        Intent intent = new Intent(UsbAttachActivity.this, PlayerActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }
            finish();
        }
    }
}
