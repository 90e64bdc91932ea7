/*
 * Runs the same timed-release decode loop on API 21 and above but without a frame-rendered
 * listener, so frame timing is recorded right after each release instead of from a render
 * callback. Each pass dequeues a buffer, asks getReleaseDelayUs for a delay, drops the frame when
 * it is -1, or releases it at a strictly increasing nanosecond time that includes releaseOffsetUs.
 * stopMediaCodec resets the codec and only logs failures.
 */
package com.huawei.hisight.hisight.media.decoder.video;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodec.CryptoException;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.huawei.hisight.hisight.CallbackManager;
import com.huawei.hisight.hisight.media.rtp.HiSightRecvQueue;
import com.huawei.hisight.log.Logger;

/**
 * video hard ware decoder fast, using MediaCodec decode video frames and render directly
 * Build.VERSION_CODES.LOLLIPOP
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class LollipopVideoDecoder extends VideoDecoderBase {
    private static final String TAG = "HiSight-M-VideoDecoderForL";

    /**
     * init when create video decoder.
     *
     * @param hiSightRecvQueue     hi sight received data queue, which swallows data.
     * @param avSyncData           av sync data.
     * @param avSyncCallbackManager video decoder callback manager.
     * @param channelId            receive channel id.
     * @param callbackManager      sink callback.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LollipopVideoDecoder(final HiSightRecvQueue hiSightRecvQueue, final AvSyncData avSyncData,
                                final AvSyncCallbackManager avSyncCallbackManager, final int channelId,
                                final CallbackManager callbackManager) {
        super(hiSightRecvQueue, avSyncData, avSyncCallbackManager, channelId, callbackManager);
        Logger.info(TAG, "VideoFastDecoderForLollipop out");
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void stopMediaCodec() {
        Logger.info(TAG, "stopMediaCodec in");
        try {
            if (mediaCodec != null) {
                mediaCodec.reset();
            } else {
                Logger.error(TAG, "ERROR : stopMediaCodec, but MediaCodec is null");
            }
        } catch (IllegalStateException e) {
            Logger.error(TAG, "ERROR : stopMediaCodec IllegalStateException : " + e.toString());
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void startRenderLoop() {
        Logger.info(TAG, "startRenderVideoFrame in");
        // Exits when running turns false, the codec is null, or a codec exception breaks the loop.
        while (running) {
            if (mediaCodec == null) {
                return;
            }
            try {
                BufferInfo bufferInfo = new BufferInfo();
                // Waits at most 500,000 µs (0.5 s) per pass, which bounds how long a stop takes to
                // be noticed.
                int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 500000L);
                if (outputBufferIndex >= 0 && !shouldSkipOutput(outputBufferIndex, bufferInfo)) {
                    long timestamp = bufferInfo.presentationTimeUs;
                    long delayUs = getReleaseDelayUs(timestamp);
                    // -1 means discard: release without rendering and drop the timing entry.
                    if (delayUs == -1) {
                        mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                        frameTimings.remove(timestamp);
                    } else {
                        // Example: delay 8,000 µs plus offset 2,000 µs schedules now + 10,000,000
                        // ns.
                        long adjustedReleaseTimeNs = System.nanoTime() + 1000L * delayUs + 1000L * releaseOffsetUs.get();
                        // Keeps release times strictly increasing, e.g. computed 4,990 after a
                        // last of 5,000 becomes 5,001.
                        if (adjustedReleaseTimeNs <= lastReleaseTimeNs) {
                            adjustedReleaseTimeNs = lastReleaseTimeNs + 1L;
                        }
                        mediaCodec.releaseOutputBuffer(outputBufferIndex, adjustedReleaseTimeNs);
                        Logger.debug(TAG, "releaseOutputBuffer, index : " + outputBufferIndex + ", timeStamp : " + bufferInfo.presentationTimeUs + ", nanoTime(ns):" + System.nanoTime());
                        lastReleaseTimeNs = adjustedReleaseTimeNs;
                        // Timing is recorded here from the delay and timestamp because this path
                        // has no render callback.
                        recordFrameTiming(bufferInfo, delayUs, timestamp);
                    }
                    renderNext();
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    onOutputFormatChanged(mediaCodec.getOutputFormat());
                } else {
                    Logger.info(TAG, "Notice : unable to dequeueOutputBuffer");
                }
                // the frame timing entry is removed on every loop pass
                frameTimings.remove(bufferInfo.presentationTimeUs);
            } catch (IllegalStateException | CryptoException e) {
                Logger.error(TAG, "ERROR : startRenderVideoFrame mediaCodec Exception : " + e.toString());
                break;
            }
        }
    }
}
