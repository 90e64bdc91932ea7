/*
 * Stand-in for the Platinum UPnP SDK (com.plutinosoft.platinum, a native library that can't be
 * had here): the settings a media renderer starts with. The app builds one and passes it to
 * DLNAService in an Intent extra; MediaRenderer (beside this file) runs with it.
 */
package com.plutinosoft.platinum;

import java.io.Serializable;

public class ServerParams implements Serializable {

    private final String friendlyName;
    private final boolean showIp;
    private final String uuid;

    public ServerParams(String friendlyName, boolean showIp, String uuid) {
        this.friendlyName = friendlyName;
        this.showIp = showIp;
        this.uuid = uuid;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /** True when the renderer's advertised name carries its IP address. */
    public boolean isShowIp() {
        return showIp;
    }

    public String getUuid() {
        return uuid;
    }
}
