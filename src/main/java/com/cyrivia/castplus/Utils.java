package com.cyrivia.castplus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * State the screens and services share, and small helpers for MAC, installed packages, server
 * addresses and packet headers.
 */
public class Utils {

    /** Index of the page shown last in MainFraActivity's pager. */
    public static int current_fragment = 0;
    /** Center/Enter presses in a row; four unlock the app center. */
    public static int appMallKeyCount = 0;
    public static boolean isHasNet = true;

    public static int mWiredScreenNum = 0;
    public static int mWireLessScreenNum = 0;
    public static int mCastPlusScreenNum = 0;

    /**
     * The MAC of the first interface that has one (wlan0 and eth0 first), as aa:bb:cc:dd:ee:ff, or
     * null.
     */
    public static String getMac() {
        try {
            String found = null;
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hw = ni.getHardwareAddress();
                if (hw == null || hw.length != 6) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : hw) {
                    if (sb.length() > 0) sb.append(':');
                    sb.append(String.format("%02x", b & 0xff));
                }
                if (ni.getName().equals("wlan0") || ni.getName().equals("eth0")) {
                    return sb.toString();
                }
                if (found == null) found = sb.toString();
            }
            return found;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isHasApp(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The launch activity's class name of an installed package, or null. */
    public static String activityName(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /** True when the installed version of the package is older than the server's. */
    public static boolean isUpdateAvailable(Context context, String packageName, int serverVersionCode) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info.versionCode < serverVersionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The big-endian int in the first four bytes. */
    public static int byteArrayToInt(byte[] b) {
        return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
    }

    /**
     * The server setting: when the system property cyrivia.server (such as http://127.0.0.1:8080)
     * is set, it replaces the scheme and host of the fixed address.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("cyrivia.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        int pathStart = url.indexOf('/', url.indexOf("//") + 2);
        return server.replaceAll("/+$", "") + (pathStart < 0 ? "/" : url.substring(pathStart));
    }
}
