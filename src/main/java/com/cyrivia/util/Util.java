package com.cyrivia.util;

import android.os.Build;

import com.blankj.utilcode.util.NetworkUtils;

/**
 * This box's identity as the system reports it, and the network state for callers without a
 * context.
 */
public class Util {

    private static Util instance;

    public static synchronized Util getInstance() {
        if (instance == null) {
            instance = new Util();
        }
        return instance;
    }

    /** The product name of the box's firmware. */
    public String getProject_id() {
        return Build.PRODUCT;
    }

    /** The firmware's build id. */
    public String getSystemVersion() {
        return Build.DISPLAY;
    }

    /** True while a network is up. */
    public static boolean isConnected() {
        return NetworkUtils.isConnected();
    }
}
