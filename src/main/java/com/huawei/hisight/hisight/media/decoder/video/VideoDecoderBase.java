package com.huawei.hisight.hisight.media.decoder.video;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodec.CryptoException;
import android.media.MediaFormat;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import com.huawei.hisight.hisight.CallbackManager;
import com.huawei.hisight.hisight.media.MediaFormats;
import com.huawei.hisight.hisight.media.MediaListener;
import com.huawei.hisight.hisight.media.rtp.EsFrame;
import com.huawei.hisight.hisight.media.rtp.HiSightRecvQueue;
import com.huawei.hisight.log.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * video decoder base: takes frames from the video queue into MediaCodec, which renders them on
 * the surface, and runs the render loop of the subclass.
 */
public abstract class VideoDecoderBase implements RenderListener {
    private static final String TAG = "HiSight-M-VideoDecoderBase";

    private static final String MIME_TYPE = "video/avc";

    private static final long POLL_TIMEOUT_MS = 500L;

    private static final long INPUT_TIMEOUT_US = 500000L;

    /**
     * With no frame for 5 s the callback manager is told once.
     */
    private static final long DECODE_TIMEOUT_MS = 5000L;

    /**
     * Frames more than 100 ms behind their time are dropped.
     */
    private static final long LATE_THRESHOLD_US = 100000L;

    /**
     * Frames more than 1 s ahead of their time mean a jump in the stream; timing starts again.
     */
    private static final long MAX_DELAY_US = 1000000L;

    protected MediaCodec mediaCodec = null;

    protected volatile boolean running = false;

    /**
     * Timing of the frames in the decoder, by presentation time.
     */
    protected final Map<Long, FrameTiming> frameTimings = new ConcurrentHashMap<>();

    /**
     * Added to every release time; set from how late the frames are shown.
     */
    protected final AtomicLong releaseOffsetUs = new AtomicLong(0);

    protected long lastReleaseTimeNs = 0;

    protected final AtomicInteger renderedCount = new AtomicInteger(0);

    protected long intervalStartNs = -1;

    protected int intervalFrameCount = 0;

    /**
     * Most frame timings kept; 0 for no limit.
     */
    protected int frameBufferSize = 0;

    protected HandlerThread renderThread = null;

    private final HiSightRecvQueue recvQueue;

    private final AvSyncData avSyncData;

    private final AvSyncCallbackManager avSyncCallbackManager;

    private final int channelId;

    private final CallbackManager callbackManager;

    private MediaListener mediaListener = null;

    private FrameRenderer frameRenderer = null;

    private Thread inputThread = null;

    private Thread outputThread = null;

    private long firstFramePtsUs = -1;

    private long basePtsUs = -1;

    private long baseTimeUs = 0;

    private long prepareTimeNs = 0;

    private boolean firstFrameRendered = false;

    /**
     * @param recvQueue             video queue the frames are taken from.
     * @param avSyncData            written as frames render.
     * @param avSyncCallbackManager told when avSyncData is written.
     * @param channelId             receive channel id, for logs and the timeout notice.
     * @param callbackManager       told of a decode timeout.
     */
    protected VideoDecoderBase(HiSightRecvQueue recvQueue, AvSyncData avSyncData,
                               AvSyncCallbackManager avSyncCallbackManager, int channelId,
                               CallbackManager callbackManager) {
        this.recvQueue = recvQueue;
        this.avSyncData = avSyncData;
        this.avSyncCallbackManager = avSyncCallbackManager;
        this.channelId = channelId;
        this.callbackManager = callbackManager;
    }

    /**
     * stop the codec so that it can be configured again.
     */
    protected abstract void stopMediaCodec();

    /**
     * take decoded frames from the codec and release them, while running.
     */
    protected abstract void startRenderLoop();

    /**
     * create the decoder.
     */
    public void start() {
        Logger.info(TAG, "start in, channel " + channelId);
        try {
            mediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
        } catch (IOException | IllegalArgumentException e) {
            reportError("ERROR : createDecoderByType fail : " + e.toString());
        }
    }

    /**
     * configure the decoder to render on the surface.
     *
     * @param surface     video frames are rendered on it.
     * @param mediaFormat size and frame rate of the video.
     * @param deviceType  type of the source device.
     * @return whether the decoder is configured.
     */
    public boolean prepare(Surface surface, MediaFormats mediaFormat, int deviceType) {
        Logger.info(TAG, "prepare in, channel " + channelId + ", device type " + deviceType);
        if (mediaCodec == null) {
            reportError("ERROR : prepare, but MediaCodec is null");
            return false;
        }
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mediaFormat.getWidth(),
                mediaFormat.getHeight());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mediaFormat.getFrameRate());
        try {
            mediaCodec.configure(format, surface, null, 0);
        } catch (IllegalArgumentException | IllegalStateException | CryptoException e) {
            reportError("ERROR : configure fail : " + e.toString());
            return false;
        }
        firstFramePtsUs = -1;
        basePtsUs = -1;
        lastReleaseTimeNs = 0;
        firstFrameRendered = false;
        prepareTimeNs = System.nanoTime();
        clearPendingFrames();
        return true;
    }

    /**
     * start the decoder, the thread feeding it and the render loop.
     *
     * @return whether the decoder started.
     */
    public boolean activate() {
        final ByteBuffer[] inputBuffers;
        try {
            mediaCodec.start();
            inputBuffers = mediaCodec.getInputBuffers();
        } catch (IllegalStateException e) {
            reportError("ERROR : start MediaCodec fail : " + e.toString());
            return false;
        }
        running = true;
        if (frameRenderer != null) {
            frameRenderer.start();
        }
        inputThread = new Thread(new Runnable() {
            @Override
            public void run() {
                feedFrames(inputBuffers);
            }
        }, "HiSightVideoInput");
        outputThread = new Thread(new Runnable() {
            @Override
            public void run() {
                startRenderLoop();
            }
        }, "HiSightVideoRender");
        inputThread.start();
        outputThread.start();
        return true;
    }

    /**
     * stop both threads and the codec; prepare configures it again.
     */
    public void stop() {
        Logger.info(TAG, "stop in, channel " + channelId);
        running = false;
        try {
            if (inputThread != null) {
                inputThread.join();
            }
            if (outputThread != null) {
                outputThread.join();
            }
        } catch (InterruptedException e) {
            Logger.error(TAG, "ERROR : stop, InterruptedException : " + e.toString());
        }
        if (frameRenderer != null) {
            frameRenderer.stop();
        }
        stopMediaCodec();
    }

    /**
     * free the codec and the render thread.
     */
    public void release() {
        running = false;
        if (mediaCodec != null) {
            mediaCodec.release();
            mediaCodec = null;
        }
        if (renderThread != null) {
            renderThread.quit();
            renderThread = null;
        }
    }

    /**
     * with a frame renderer (device type 7) the frames are synced to the audio clock.
     */
    public void setFrameRenderer(FrameRenderer frameRenderer) {
        this.frameRenderer = frameRenderer;
        frameRenderer.setRenderListener(this);
    }

    public void setMediaListener(MediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    private void reportError(String error) {
        Logger.error(TAG, error);
        if (mediaListener != null) {
            mediaListener.onError(error);
        }
    }

    private void feedFrames(ByteBuffer[] inputBuffers) {
        long lastFrameMs = SystemClock.uptimeMillis();
        boolean timeoutTold = false;
        while (running) {
            EsFrame frame = recvQueue.poll(POLL_TIMEOUT_MS);
            if (frame == null) {
                if (!timeoutTold && SystemClock.uptimeMillis() - lastFrameMs > DECODE_TIMEOUT_MS) {
                    timeoutTold = true;
                    if (callbackManager != null) {
                        callbackManager.onDecodeTimeout(channelId);
                    }
                }
                continue;
            }
            lastFrameMs = SystemClock.uptimeMillis();
            timeoutTold = false;
            try {
                int index = mediaCodec.dequeueInputBuffer(INPUT_TIMEOUT_US);
                if (index < 0) {
                    Logger.error(TAG, "ERROR : no input buffer, frame dropped, pts " + frame.getPts());
                    continue;
                }
                byte[] data = frame.getData();
                ByteBuffer buffer = inputBuffers[index];
                buffer.clear();
                buffer.put(data);
                frameTimings.put(frame.getPts(), new FrameTiming(System.nanoTime()));
                mediaCodec.queueInputBuffer(index, 0, data.length, frame.getPts(),
                        frame.getBufferInfoFlag() & MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            } catch (IllegalStateException | CryptoException e) {
                Logger.error(TAG, "ERROR : feed MediaCodec Exception : " + e.toString());
                break;
            }
        }
    }

    /**
     * hands the buffer to the frame renderer, if one is set.
     *
     * @return true when the frame renderer took the buffer.
     */
    protected boolean shouldSkipOutput(int index, BufferInfo bufferInfo) {
        if (frameRenderer == null) {
            return false;
        }
        if (firstFramePtsUs < 0) {
            firstFramePtsUs = bufferInfo.presentationTimeUs;
        }
        frameRenderer.renderOutputBuffer(mediaCodec, index, bufferInfo.presentationTimeUs, firstFramePtsUs);
        renderNext();
        return true;
    }

    /**
     * frames are shown at the pace of their presentation times, counted from the first frame.
     *
     * @return microseconds from now to the frame's time, or -1 to drop a late frame.
     */
    protected long getReleaseDelayUs(long presentationTimeUs) {
        long nowUs = System.nanoTime() / 1000L;
        long delayUs = presentationTimeUs - basePtsUs - (nowUs - baseTimeUs);
        if (basePtsUs < 0 || delayUs > MAX_DELAY_US) {
            basePtsUs = presentationTimeUs;
            baseTimeUs = nowUs;
            return 0;
        }
        if (delayUs < -LATE_THRESHOLD_US) {
            // Timing starts again from this frame, so the next ones are shown.
            basePtsUs = presentationTimeUs;
            baseTimeUs = nowUs;
            return -1L;
        }
        return Math.max(delayUs, 0);
    }

    /**
     * runs for each output buffer: timings of frames that never rendered are cleared once more
     * than frameBufferSize are kept.
     */
    protected void renderNext() {
        if (frameBufferSize > 0 && frameTimings.size() > frameBufferSize) {
            clearPendingFrames();
        }
    }

    protected void onOutputFormatChanged(MediaFormat format) {
        Logger.info(TAG, "output format changed : " + format);
    }

    /**
     * record a frame released without a render callback (below API 23), as shown after delayUs.
     */
    protected void recordFrameTiming(BufferInfo bufferInfo, long delayUs, long presentationTimeUs) {
        onFrameRenderStart();
        renderedCount.incrementAndGet();
        recordFrameRelease(presentationTimeUs, System.nanoTime() + delayUs * 1000L);
    }

    protected void onFrameRenderStart() {
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            Logger.info(TAG, "first frame rendered " + (System.nanoTime() - prepareTimeNs) / 1000000L
                    + " ms after prepare");
        }
    }

    /**
     * a frame was shown renderInUs from now; half of how late it was against its target moves
     * the next release times.
     */
    protected void updateFrameTiming(long renderInUs, long presentationTimeUs) {
        FrameTiming frameTiming = frameTimings.get(presentationTimeUs);
        if (frameTiming == null || frameTiming.targetReleaseNs == 0) {
            return;
        }
        long lateUs = (System.nanoTime() + renderInUs * 1000L - frameTiming.targetReleaseNs) / 1000L;
        releaseOffsetUs.set((releaseOffsetUs.get() - lateUs) / 2);
    }

    /**
     * write the av sync data of a shown frame and tell the callbacks: render time, presentation
     * time, time from input to render, and the frames waiting in the queue and the decoder.
     */
    protected void recordFrameRelease(long presentationTimeUs, long renderTimeNs) {
        FrameTiming frameTiming = frameTimings.remove(presentationTimeUs);
        long latencyUs = (frameTiming == null) ? 0 : (renderTimeNs - frameTiming.inputTimeNs) / 1000L;
        avSyncData.writeVideoData(renderTimeNs / 1000L, presentationTimeUs, latencyUs, recvQueue.size(),
                frameTimings.size());
        if (avSyncData.getVideoData(1) != null) {
            avSyncCallbackManager.notifyDataWritten();
        }
    }

    protected void clearPendingFrames() {
        frameTimings.clear();
    }

    @Override
    public void dropToKeyframe() {
        recvQueue.skipToKeyFrame();
    }

    @Override
    public void onVideoEarlyChanged(boolean isEarly) {
        Logger.debug(TAG, "onVideoEarlyChanged, isEarly " + isEarly);
    }
}
