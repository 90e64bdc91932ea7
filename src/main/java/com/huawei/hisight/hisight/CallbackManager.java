package com.huawei.hisight.hisight;

/**
 * Timeout notices of the media code, told to the program that owns the session.
 */
public interface CallbackManager {
    /**
     * the video decoder got no frame to render for too long.
     *
     * @param channelId receive channel id given to MediaManager
     */
    void onDecodeTimeout(int channelId);
}
