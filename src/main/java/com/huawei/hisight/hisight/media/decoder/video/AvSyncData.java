package com.huawei.hisight.hisight.media.decoder.video;

import com.huawei.hisight.log.Logger;

/**
 * av sync data class, for audio video data sync
 *
 */
public class AvSyncData {
    private static final String TAG = "HiSight-M-MsdpAvSyncManager";
    /**
     * Audio sync arrays must hold exactly three values.
     */
    private static final int AUDIO_FRAME_DATA_LENGTH = 3;
    private long[] audioData;     // audio synchronize data
    private long[] videoData;     // video synchronize data
    /**
     * Separate locks, so audio and video writers never block each other.
     */
    private final Object audioLock = new Object();
    private final Object videoLock = new Object();
    private long lastPtsH = -1;
    private long lastPtsUs = -1;

    /**
     * writing video synchronize data info videoData.
     *
     * @param ptsH first time value
     * @param ptsUs second time value
     * @param positionUs third time value
     */
    public void writeVideoData(long ptsH, final long ptsUs, final long positionUs, final int recBufferSize, int renderSize) {
        synchronized (videoLock) {
            // The first call only records the previous PTS pair; videoData stays null until the
            // second call.
            if (lastPtsH != -1 && lastPtsUs != -1) {
                videoData = new long[] {
                        ptsH,
                        ptsUs,
                        positionUs,
                        ptsUs - lastPtsUs - (ptsH - lastPtsH),
                        (recBufferSize + renderSize) >> 1
                };
            }
            lastPtsH = ptsH;
            lastPtsUs = ptsUs;
        }
    }

    /**
     * writing audio synchronize data info audioData.
     *
     * @param type data type : 0 - audio , 1 - video
     * @param data data
     */
    public boolean writeAudioData(int type, long[] data) {
        synchronized (audioLock) {
            if (type != 0) {
                Logger.error(TAG, "ERROR : writeAudioData fail, because of illegal type");
            } else {
                // data must not be null; the array is stored as is, so later changes by the caller
                // show through.
                if (data.length == AUDIO_FRAME_DATA_LENGTH) {
                    audioData = data;
                    return true;
                } else {
                    Logger.error(TAG, "ERROR : writeAudioData fail, because of illegal buffers length");
                }
            }
            return false;
        }
    }

    /**
     * get audio synchronize data
     *
     * @return audioData
     */
    public long[] getAudioData() {
        synchronized (audioLock) {
            return audioData;
        }
    }

    /**
     * get video synchronize data
     *
     * @return videoData
     */
    public long[] getVideoData(int type) {
        synchronized (videoLock) {
            // Only type 1 returns data; any other type gives null.
            if (type == 1) {
                return videoData;
            } else {
                Logger.error(TAG, "ERROR : getVideoData fail, illegal type : " + type);
                return null;
            }
        }
    }
}
