package com.cyrivia.update;

/** The update server's BirdCastPlus.json: the version code of the APK it serves. */
public class Version {

    private int versionCode;

    public int getVersionCode() {
        return versionCode;
    }
}
