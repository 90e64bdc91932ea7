package com.huawei.hisight.hisight.media.decoder.video;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodec.CryptoException;
import android.os.SystemClock;

import com.huawei.hisight.hisight.CallbackManager;
import com.huawei.hisight.hisight.media.rtp.HiSightRecvQueue;
import com.huawei.hisight.log.Logger;

/**
 * video hard ware decoder below Build.VERSION_CODES.LOLLIPOP, using MediaCodec decode video
 * frames and render directly; without timed release the loop waits for each frame's time.
 */
public class LegacyVideoDecoder extends VideoDecoderBase {
    private static final String TAG = "HiSight-M-VideoDecoderLegacy";

    /**
     * init when create video decoder.
     *
     * @param hiSightRecvQueue     hi sight received data queue, which swallows data.
     * @param avSyncData           av sync data.
     * @param avSyncCallbackManager video decoder callback manager.
     * @param channelId            receive channel id.
     * @param callbackManager      sink callback.
     */
    public LegacyVideoDecoder(final HiSightRecvQueue hiSightRecvQueue, final AvSyncData avSyncData,
                              final AvSyncCallbackManager avSyncCallbackManager, final int channelId,
                              final CallbackManager callbackManager) {
        super(hiSightRecvQueue, avSyncData, avSyncCallbackManager, channelId, callbackManager);
        Logger.info(TAG, "VideoDecoderLegacy out");
    }

    @Override
    protected void stopMediaCodec() {
        Logger.info(TAG, "stopMediaCodec in");
        try {
            if (mediaCodec != null) {
                // stop returns the codec to the uninitialized state, so it can be configured again.
                mediaCodec.stop();
            } else {
                Logger.error(TAG, "ERROR : stopMediaCodec, but MediaCodec is null");
            }
        } catch (IllegalStateException e) {
            Logger.error(TAG, "ERROR : stopMediaCodec IllegalStateException : " + e.toString());
        }
    }

    @Override
    protected void startRenderLoop() {
        Logger.info(TAG, "startRenderVideoFrame in");
        while (running) {
            if (mediaCodec == null) {
                return;
            }
            try {
                BufferInfo bufferInfo = new BufferInfo();
                int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 500000L);
                if (outputBufferIndex >= 0 && !shouldSkipOutput(outputBufferIndex, bufferInfo)) {
                    long timestamp = bufferInfo.presentationTimeUs;
                    long delayUs = getReleaseDelayUs(timestamp);
                    if (delayUs == -1L) {
                        mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                    } else {
                        SystemClock.sleep(delayUs / 1000L);
                        mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
                        recordFrameTiming(bufferInfo, 0, timestamp);
                    }
                    renderNext();
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    onOutputFormatChanged(mediaCodec.getOutputFormat());
                } else {
                    Logger.info(TAG, "Notice : unable to dequeueOutputBuffer");
                }
                frameTimings.remove(bufferInfo.presentationTimeUs);
            } catch (IllegalStateException | CryptoException e) {
                Logger.error(TAG, "ERROR : startRenderVideoFrame mediaCodec Exception : " + e.toString());
                break;
            }
        }
    }
}
