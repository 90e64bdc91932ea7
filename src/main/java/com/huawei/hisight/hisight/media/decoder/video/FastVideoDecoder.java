/*
 * Decodes video with MediaCodec on API 23 and above, releasing each decoded output buffer at a
 * computed nanosecond time so the codec renders it straight to the surface. prepare must succeed
 * before the render loop runs: it prepares the base decoder, sizes the frame buffer from the frame
 * rate, starts a dedicated handler thread and registers a frame-rendered listener on it. The loop
 * on the decoding side asks getReleaseDelayUs for each frame's delay, drops or schedules the
 * buffer, and records release times in frameTimings keyed by presentation time. The listener,
 * running on the render thread, later reports the real render time back through updateFrameTiming,
 * recordFrameRelease and the per-second render counter.
 */
package com.huawei.hisight.hisight.media.decoder.video;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodec.CryptoException;
import android.media.MediaCodec.OnFrameRenderedListener;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.RequiresApi;
import android.view.Surface;

import com.huawei.hisight.hisight.CallbackManager;
import com.huawei.hisight.hisight.media.MediaFormats;
import com.huawei.hisight.hisight.media.rtp.HiSightRecvQueue;
import com.huawei.hisight.log.Logger;

/**
 * video hard ware decoder thread, using MediaCodec decode video frames and render directly
 * Build.VERSION_CODES.M
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class FastVideoDecoder extends VideoDecoderBase {
    private static final String TAG = "HiSight-M-DecoderFast";

    /**
     * Length of one render-count logging window: one second in nanoseconds.
     */
    private static final long TIME_LOG_UNIT = 1000000000L;

    /**
     * Registered in prepare with a handler on renderThread's looper, so these callbacks arrive on
     * that thread, not the decode loop; nanoTime is the system time at which the frame was
     * rendered.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private final OnFrameRenderedListener frameRenderedListener = new OnFrameRenderedListener() {
        @Override
        public void onFrameRendered(MediaCodec codec, long presentationTimeUs, long nanoTime) {
            Logger.debug(TAG, "onFrameRendered, Vcts : " + presentationTimeUs
                    + ", FrameRenderTime(ns):" + nanoTime);
            onFrameRenderStart();
            // Converts the render time to microseconds relative to now; a frame rendered 2,000,000
            // ns before this callback gives -2000.
            updateFrameTiming((nanoTime - System.nanoTime()) / 1000, presentationTimeUs);
            renderedCount.incrementAndGet();
            recordFrameRelease(presentationTimeUs, nanoTime);
            countRenderedFrame(nanoTime);
        }
    };

    /**
     * init when create video decoder.
     *
     * @param hiSightRecvQueue hi sight received data queue, which swallows data.
     * @param avSyncData   av sync data.
     * @param avSyncCallbackManager video decoder callback manager.
     * @param channelId       receive channel id.
     * @param callbackManager sink callback.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public FastVideoDecoder(final HiSightRecvQueue hiSightRecvQueue, final AvSyncData avSyncData,
                            final AvSyncCallbackManager avSyncCallbackManager, final int channelId,
                            final CallbackManager callbackManager) {
        super(hiSightRecvQueue, avSyncData, avSyncCallbackManager, channelId, callbackManager);
        Logger.info(TAG, "VideoFastDecoder out");
    }

    /**
     * Counts rendered frames per one-second window of render timestamps; the first call opens the
     * window. Once a frame lands at least one second after the window start, the count so far is
     * logged and a new window opens with this frame counted as 1. Example: start at 0 ns, frames
     * at 0, 33 ms, …, then one at 1,000,000,000 ns logs the earlier count and restarts.
     */
    private void countRenderedFrame(long nanoTime) {
        if (intervalStartNs == -1) {
            intervalStartNs = nanoTime;
        }
        if (nanoTime - intervalStartNs >= TIME_LOG_UNIT) {
            Logger.info(TAG, "We have rendered " + intervalFrameCount
                    + " frames to surface, nanoTime is " + nanoTime);
            intervalFrameCount = 1;
            intervalStartNs = nanoTime;
        } else {
            intervalFrameCount++;
        }
    }

    /**
     * prepare the decoder and the thread receiving frame rendered callbacks.
     *
     * @param surface video frames will be decoded and rendered directly on it.
     * @param mediaFormat create video media codec, according to mediaFormat.
     * @param deviceType passed to the base decoder.
     * @return prepare decoder.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean prepare(final Surface surface, final MediaFormats mediaFormat, int deviceType) {
        // The frame rate is read before the prepared check, so mediaFormat must be non-null even
        // when base preparation fails.
        boolean prepared = super.prepare(surface, mediaFormat, deviceType);
        int screenFrameRate = mediaFormat.getFrameRate();
        if (!prepared) {
            return false;
        }
        // Frame buffer holds two seconds' worth of frames, e.g. 30 fps gives 60.
        this.frameBufferSize = screenFrameRate << 1;
        try {
            // The handler thread is created and started only once and reused by later prepare
            // calls.
            if (renderThread == null) {
                renderThread = new HandlerThread("HiSightRenderHandler");
                renderThread.start();
            }
            Handler renderHandler = new Handler(renderThread.getLooper());
            // The listener must be attached to the codec created by super.prepare; if this call
            // throws IllegalStateException, prepare reports false even though the base preparation
            // succeeded.
            mediaCodec.setOnFrameRenderedListener(frameRenderedListener, renderHandler);
            return true;
        } catch (IllegalThreadStateException e) {
            Logger.error(TAG, "ERROR : prepareVideoDecoder, IllegalThreadStateException : " + e.toString());
            return false;
        } catch (IllegalStateException e) {
            Logger.error(TAG, "ERROR : prepareVideoDecoder, IllegalStateException : " + e.toString());
            return false;
        }
    }

    @Override
    public void release() {
        // Base release runs first, then frames still waiting for a render callback are cleared.
        super.release();
        clearPendingFrames();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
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
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void startRenderLoop() {
        Logger.info(TAG, "startRenderVideoFrame in");
        // Runs until running turns false, the codec disappears, or a codec exception breaks out of
        // the loop.
        while (running) {
            if (mediaCodec == null) {
                return;
            }
            try {
                BufferInfo bufferInfo = new BufferInfo();
                // The 500,000 µs (0.5 s) timeout bounds how long the loop can wait before
                // rechecking running.
                int mediaCodecOutputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 500000L);
                // A non-negative index that shouldSkipOutput rejects falls through to the final
                // else and is only logged here.
                if (mediaCodecOutputBufferIndex >= 0 && !shouldSkipOutput(mediaCodecOutputBufferIndex, bufferInfo)) {
                    long presentationTimeUs = bufferInfo.presentationTimeUs;
                    long delayUs = getReleaseDelayUs(presentationTimeUs);
                    // A delay of -1 means the frame should not be shown: it is released without
                    // rendering and its timing entry is discarded.
                    if (delayUs == -1L) {
                        mediaCodec.releaseOutputBuffer(mediaCodecOutputBufferIndex, false);
                        frameTimings.remove(presentationTimeUs);
                    } else {
                        // Example: delay 10,000 µs and offset 2,000 µs give now + 12,000,000 ns.
                        long adjustedReleaseTimeNs = System.nanoTime() + delayUs * 1000L + 1000L * releaseOffsetUs.get();
                        // Release times must strictly increase; if the last one was 5,000 ns and
                        // this computes 4,990, it becomes 5,001.
                        if (adjustedReleaseTimeNs <= lastReleaseTimeNs) {
                            adjustedReleaseTimeNs = lastReleaseTimeNs + 1L;
                        }
                        mediaCodec.releaseOutputBuffer(mediaCodecOutputBufferIndex, adjustedReleaseTimeNs);
                        Logger.debug(TAG, "releaseOutputBuffer, index : " + mediaCodecOutputBufferIndex + ", timeStamp : " + bufferInfo.presentationTimeUs + ", nanoTime(ns):" + System.nanoTime());
                        lastReleaseTimeNs = adjustedReleaseTimeNs;
                        // Stores both when releaseOutputBuffer was called and when the frame was
                        // scheduled, for the render callback to match by presentation time.
                        RenderListener.FrameTiming frameTiming = frameTimings.get(presentationTimeUs);
                        if (frameTiming != null) {
                            frameTiming.setReleaseTimes(System.nanoTime(), adjustedReleaseTimeNs);
                            frameTimings.put(presentationTimeUs, frameTiming);
                        }
                    }
                    // Called after both the drop and the scheduled-release paths.
                    renderNext();
                } else if (mediaCodecOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    onOutputFormatChanged(mediaCodec.getOutputFormat());
                } else {
                    Logger.info(TAG, "Notice : unable to dequeueOutputBuffer");
                }
            } catch (IllegalStateException | CryptoException e) {
                Logger.error(TAG, "ERROR : startRenderVideoFrame mediaCodec Exception : " + e.toString());
                break;
            }
        }
    }
}
