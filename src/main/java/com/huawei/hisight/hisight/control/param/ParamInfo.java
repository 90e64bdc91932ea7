package com.huawei.hisight.hisight.control.param;

import com.huawei.hisight.hisight.media.MediaFormats;

/**
 * Parameters negotiated for a session that MediaManager starts receiving with.
 */
public class ParamInfo {
    private final MediaFormats mediaFormats;

    private final int protocol;

    private final int channelId;

    private final boolean isVtpEnabled;

    /**
     * @param mediaFormats video format
     * @param protocol transport protocol; 2 is async (VTP audio allowed)
     * @param channelId payload cipher type the receivers decrypt with, 0 for a clear stream
     * @param isVtpEnabled the VTP transport may be used
     */
    public ParamInfo(MediaFormats mediaFormats, int protocol, int channelId, boolean isVtpEnabled) {
        this.mediaFormats = mediaFormats;
        this.protocol = protocol;
        this.channelId = channelId;
        this.isVtpEnabled = isVtpEnabled;
    }

    public MediaFormats getMediaFormats() {
        return mediaFormats;
    }

    public int getProtocol() {
        return protocol;
    }

    public int getChannelId() {
        return channelId;
    }

    public boolean isVtpEnabled() {
        return isVtpEnabled;
    }
}
