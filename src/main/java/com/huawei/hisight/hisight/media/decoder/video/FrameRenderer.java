/*
 * Decides for each decoded video buffer whether to render it now, schedule it for later, or drop
 * it, by comparing the frame's time since the first video frame with the audio playback position.
 * renderOutputBuffer is the entry point: it aligns the audio position with the video timeline,
 * then processOutputBuffer measures how early the frame is and applies force-render rules before
 * scheduleRelease snaps the release time through ReleaseTimeAdjuster and handleEarlyBuffer picks
 * the action. Counts of rendered, dropped and early frames drive force rendering and the audio
 * feedback calls onVideoBehind and onVideoAhead. setAudioSync must be called before
 * renderOutputBuffer, which reads the audio position without a null check; start and stop toggle
 * the adjuster.
 */
package com.huawei.hisight.hisight.media.decoder.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.os.Build;
import android.os.SystemClock;

import com.huawei.hisight.hisight.media.decoder.audio.AudioDecoder;
import com.huawei.hisight.log.Logger;

/**
 * This class handles video frame render
 */
public class FrameRenderer {
    private static final String TAG = "MediaCodecVideoRender";

    /**
     * Marks initialPositionUs as not yet captured.
     */
    private static final long TIME_UNSET = -9223372036854775807L;

    /**
     * A frame more than 100 ms behind the audio position is late and gets dropped.
     */
    private static final long LATE_THRESHOLD = 100000L;

    /**
     * Frames less than 150 ms early render at once; at or beyond that they are scheduled for a
     * timed release.
     */
    private static final long LONG_EARLY_THRESHOLD = 150000L;

    /**
     * A frame more than 500 ms behind triggers a drop to the next keyframe.
     */
    private static final long VERY_LATE_THRESHOLD = 500000L;

    /**
     * 300 ms window used both for counting drops before forcing a render and for throttling audio
     * position reports.
     */
    private static final long AV_SYNC_THRESHOLD = 300000L;

    /**
     * Drop ratio above 2% of rendered frames tells the audio side video is behind.
     */
    private static final double FRAME_DROP_RATIO_THRESHOLD = 0.02f;

    /**
     * A late frame is forced onto the screen only if more than 100 ms passed since the last
     * render.
     */
    private static final long FORCE_RENDER_THRESHOLD_US = 100000L;

    /**
     * A single drop inside the current 300 ms window is enough to force the next render.
     */
    private static final long FORCE_RENDER_MAX_COUNT_NUM = 1;

    /**
     * The drop ratio is ignored until more than 100 frames have rendered, so early startup drops
     * don't skew it.
     */
    private static final long NEED_STABLE_FRAMES_NUM = 100;

    private final ReleaseTimeAdjuster releaseAdjuster;

    /**
     * First audio-derived position ever seen; frames arriving while the position still equals it
     * render unconditionally, and start does not reset it.
     */
    private long initialPositionUs = TIME_UNSET;

    private long droppedFrames = 0;

    private long renderedFrames = 0;

    private long earlyFrames = 0;

    private boolean started = false;

    private RenderListener renderListener;

    private AudioDecoder audioSync;

    /**
     * Presentation time of the first video frame, used to make frame times relative; -1 until set
     * and reset by start.
     */
    private long firstFramePtsUs = -1;

    /**
     * Start of the current drop-count window in System.nanoTime microseconds, with
     * droppedAtLastCheck holding the drop total at that moment.
     */
    private long lastCheckTimeUs = -1;

    private long droppedAtLastCheck = 0;

    private long lastAudioReportUs = 0;

    private boolean hasRenderedFrame;

    /**
     * elapsedRealtime at the last render, in microseconds but with only millisecond resolution.
     */
    private long lastReleaseTimeUs;

    /**
     * Subtracted from the aligned audio position in renderOutputBuffer.
     */
    private long offsetUs = 0;

    /**
     * create the renderer and its release time adjuster.
     *
     * @param context used by the release time adjuster.
     */
    public FrameRenderer(Context context) {
        releaseAdjuster = new ReleaseTimeAdjuster(context);
    }

    /**
     * Releases the buffer for immediate rendering and records the time, which feeds the
     * force-render gap check.
     */
    private void renderBuffer(MediaCodec codec, int index) {
        renderedFrames++;
        Logger.debug(TAG, "render frames : " + renderedFrames + ", dropframe : " + droppedFrames
                + ", videoEarlyFrames : " + earlyFrames);
        codec.releaseOutputBuffer(index, true);
        lastReleaseTimeUs = SystemClock.elapsedRealtime() * 1000L;
        markFirstFrameRendered();
    }

    @SuppressLint("ObsoleteSdkInt")
    private void renderBufferAtTime(MediaCodec codec, int index, long releaseTimeNs) {
        earlyFrames++;
        Logger.debug(TAG, "render frames = " + renderedFrames + ", dropframe = " + droppedFrames
                + ", videoEarlyFrames = " + earlyFrames);
        // Timed release needs API 21, so on KitKat and older the frame is rendered immediately
        // while still counted as early.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            codec.releaseOutputBuffer(index, true);
        } else {
            codec.releaseOutputBuffer(index, releaseTimeNs);
        }
        lastReleaseTimeUs = SystemClock.elapsedRealtime() * 1000L;
        markFirstFrameRendered();
    }

    private void processOutputBuffer(MediaCodec codec, int bufferIndex, long positionUs, long elapsedRealtimeUs,
                                     long bufferPresentationTimeUs) {
        // The first position seen is kept for the positionUs == initialPositionUs check below.
        if (initialPositionUs == TIME_UNSET) {
            initialPositionUs = positionUs;
        }
        // Negative position or clock values cannot be compared, so the frame is shown at once.
        if (positionUs < 0 || elapsedRealtimeUs < 0) {
            Logger.error(TAG, "processOutputBuffer positionUs < 0 || elapsedRealtimeUs < 0 "
                    + "bufferPresentationTimeUs = " + bufferPresentationTimeUs);
            renderBuffer(codec, bufferIndex);
            return;
        }
        // Example: first frame pts 1,000,000, this buffer 1,500,000 gives 500,000; with position
        // 480,000 the frame is 20,000 µs early.
        long presentationTimeUs = bufferPresentationTimeUs - firstFramePtsUs;
        long earlyUs = presentationTimeUs - positionUs;
        long elapsedRealtimeNowUs = SystemClock.elapsedRealtime() * 1000L;
        Logger.debug(TAG, "presentationTimeUs = " + presentationTimeUs
                + ", positionUs = " + positionUs
                + ", earlyUs = " + earlyUs);
        // Until one frame has rendered, every frame is shown; afterwards the force-render rules
        // may still bypass scheduling.
        if (!hasRenderedFrame
                || shouldForceRender(earlyUs, elapsedRealtimeNowUs - lastReleaseTimeUs)) {
            Logger.debug(TAG, "processOutputBuffer shouldForceRenderOutputBuffer" + " bufferPresentationTimeUs = "
                    + bufferPresentationTimeUs);
            renderBuffer(codec, bufferIndex);
            return;
        }
        // While the audio position has not moved from its first value there is no clock to sync
        // against, so the frame is shown.
        if (positionUs == initialPositionUs) {
            Logger.debug(TAG, "processOutputBuffer positionUs == initialPositionUs");
            renderBuffer(codec, bufferIndex);
            return;
        }
        // Account for the time elapsed since the position was sampled.
        long elapsedSinceStartOfLoopUs = elapsedRealtimeNowUs - elapsedRealtimeUs;
        Logger.debug(TAG, "elapsedSinceStartOfLoopUs = "
                + elapsedSinceStartOfLoopUs + ", elapsedRealtimeNowUs = "
                + elapsedRealtimeNowUs + ", elapsedRealtimeUs = " + elapsedRealtimeUs);
        // Example: a position sampled 3,000 µs ago makes a frame 20,000 µs early now only 17,000
        // µs early.
        earlyUs -= elapsedSinceStartOfLoopUs;
        scheduleRelease(codec, bufferIndex, bufferPresentationTimeUs, earlyUs);
    }

    /**
     * Keeps a 300 ms window; within it, any drop since the window started forces a render. When
     * the window expires it restarts without forcing by itself, and in every non-forced case a
     * frame is still forced if it is over 100 ms late and more than 100 ms passed since the last
     * render. Example: window opens with 5 drops, and 200 ms later the total is 6, so this returns
     * true.
     */
    private boolean shouldForceRender(long earlyUs, long elapsedSinceLastRenderUs) {
        long currentTimeUs = System.nanoTime() / 1000;
        if ((lastCheckTimeUs <= 0) || (currentTimeUs - lastCheckTimeUs > AV_SYNC_THRESHOLD)) {
            // update checkTime and frames every 300ms.
            lastCheckTimeUs = currentTimeUs;
            droppedAtLastCheck = droppedFrames;
        } else if (droppedFrames - droppedAtLastCheck >= FORCE_RENDER_MAX_COUNT_NUM) {
            // render at least one frame every 300ms while videoFrame drop too many times in 300ms.
            return true;
        }
        // force to render a late frame when nothing was rendered for a while.
        return isLateOver100ms(earlyUs) && elapsedSinceLastRenderUs > FORCE_RENDER_THRESHOLD_US;
    }

    /**
     * Releases the buffer without rendering it.
     */
    private void dropBuffer(MediaCodec codec, int index) {
        droppedFrames++;
        Logger.debug(TAG, "render frames = " + renderedFrames + ", dropframe = "
                + droppedFrames + ", videoEarlyFrames = " + earlyFrames);
        codec.releaseOutputBuffer(index, false);
    }

    /**
     * Turns earlyUs into an absolute System.nanoTime release time, lets ReleaseTimeAdjuster move
     * it, then recomputes earlyUs from the adjusted time so the decision uses the snapped value.
     * Example: earlyUs 20,000 becomes now + 20,000,000 ns before adjustment.
     */
    private void scheduleRelease(MediaCodec codec, int bufferIndex, long bufferPresentationTimeUs, long earlyUs) {
        long nowNs = System.nanoTime();
        long unadjustedFrameReleaseTimeNs = earlyUs * 1000L + nowNs;
        long startNS = System.nanoTime();
        long adjustedReleaseTimeNs = releaseAdjuster.adjustReleaseTime(bufferPresentationTimeUs,
                unadjustedFrameReleaseTimeNs);
        long endNS = System.nanoTime();
        Logger.debug(TAG, "adjustReleaseTime cost time = " + (endNS - startNS) / 1000 + "Us");
        earlyUs = (adjustedReleaseTimeNs - nowNs) / 1000L;
        Logger.debug(TAG, "adjustedReleaseTimeNs = " + adjustedReleaseTimeNs
                + ",unadjustedFrameReleaseTimeNs = " + unadjustedFrameReleaseTimeNs
                + ", earlyUs = " + earlyUs);
        handleEarlyBuffer(codec, bufferIndex, bufferPresentationTimeUs, earlyUs, adjustedReleaseTimeNs);
    }

    private void handleEarlyBuffer(MediaCodec codec, int bufferIndex, long bufferPresentationTimeUs, long earlyUs,
                                   long adjustedReleaseTimeNs) {
        // Checked before isLate because any value below -500,000 also lies below -100,000.
        if (isVeryLate(earlyUs)) {
            Logger.error(TAG, "processOutputBuffer shouldDropBuffersToKeyframe earlyUs = "
                    + earlyUs + ", bufferPresentationTimeUs = " + bufferPresentationTimeUs);
            if (renderListener != null) {
                renderListener.dropToKeyframe();
            }
            dropBuffer(codec, bufferIndex);
        } else if (isLate(earlyUs)) {
            // Example: 200 rendered and 5 dropped is 2.5%, above 2%, so audio is told video is
            // behind; with 100 or fewer rendered frames nothing is reported.
            if (audioSync != null
                    && renderedFrames > NEED_STABLE_FRAMES_NUM
                    && droppedFrames * 1.0 / renderedFrames > FRAME_DROP_RATIO_THRESHOLD) {
                audioSync.onVideoBehind();
                if (renderListener != null) {
                    renderListener.onVideoEarlyChanged(false);
                }
            }
            Logger.error(TAG, "processOutputBuffer shouldDropOutputBuffer earlyUs = "
                    + earlyUs + ", bufferPresentationTimeUs = " + bufferPresentationTimeUs);
            dropBuffer(codec, bufferIndex);
        } else if (earlyUs < LONG_EARLY_THRESHOLD) {
            renderBuffer(codec, bufferIndex);
            Logger.debug(TAG, "processOutputBuffer earlyUs renderOutputBuffer bufferPresentationTimeUs = "
                    + bufferPresentationTimeUs);
        } else {
            Logger.error(TAG, "processOutputBuffer should delay showing earlyUs = "
                    + earlyUs + ", bufferPresentationTimeUs = " + bufferPresentationTimeUs);
            // Frames at least 150 ms early are released at the adjusted time and the audio side is
            // told video is ahead.
            renderBufferAtTime(codec, bufferIndex, adjustedReleaseTimeNs);
            if (audioSync != null) {
                audioSync.onVideoAhead();
            }
            if (renderListener != null) {
                renderListener.onVideoEarlyChanged(true);
            }
        }
    }

    private void markFirstFrameRendered() {
        if (!hasRenderedFrame) {
            hasRenderedFrame = true;
        }
    }

    private boolean isLate(long earlyUs) {
        return isLateOver100ms(earlyUs);
    }

    private boolean isVeryLate(long earlyUs) {
        return isLateOver500ms(earlyUs);
    }

    private static boolean isLateOver100ms(long earlyUs) {
        // Strict comparison: a frame exactly 100,000 µs late is not late.
        return earlyUs < -LATE_THRESHOLD;
    }

    private static boolean isLateOver500ms(long earlyUs) {
        return earlyUs < -VERY_LATE_THRESHOLD;
    }

    /**
     * start rendering, resetting the first frame timestamp.
     */
    public void start() {
        // Repeated calls do nothing; the first resets firstFramePtsUs so the next
        // renderOutputBuffer captures a new first frame time.
        if (!started) {
            firstFramePtsUs = -1;
            started = true;
            releaseAdjuster.enable();
        }
    }

    /**
     * set the offset subtracted from the audio position.
     *
     * @param offsetUs offset in microseconds
     */
    public void setOffsetUs(long offsetUs) {
        this.offsetUs = offsetUs;
    }

    /**
     * render each videoFrame.
     * we are not going to simply render the frame now, but to check if the frame is
     * in the time range which can be displayed. If this frame should be displayed now
     * or in several ms, render it, else drop this frame.
     *
     * @param codec                           hardware decoder handler.
     * @param index                           current frame index.
     * @param bufferInfoPresentationTimeUs    presentation time of the current frame.
     * @param firstFramePresentationTimeUs    presentation time of the first frame.
     */
    public void renderOutputBuffer(MediaCodec codec, int index,
                                   long bufferInfoPresentationTimeUs, long firstFramePresentationTimeUs) {
        // audioSync is used unchecked here, so setAudioSync must have been called first.
        long audioCurrentPositionUs = audioSync.getCurrentPositionUs();
        long firstAudioFrameTimeUs = audioSync.getFirstFrameTimeUs();
        long elapsedRealtimeUs = SystemClock.elapsedRealtime() * 1000L;
        // Captured once per start, while no positive value is stored; the timeline offset below
        // uses the parameter, not this field.
        if (firstFramePtsUs <= 0) {
            this.firstFramePtsUs = firstFramePresentationTimeUs;
        }
        // Alignment applies only once the audio side reports a positive first frame time;
        // otherwise the raw audio position is used.
        if (firstAudioFrameTimeUs > 0) {
            // Video started before audio and this frame precedes the first audio frame, so there
            // is no audio to sync against and it is shown now.
            if (firstFramePresentationTimeUs < firstAudioFrameTimeUs
                    && bufferInfoPresentationTimeUs < firstAudioFrameTimeUs) {
                Logger.error(TAG, "firstFramePresentationTimeUs < firstAudioFrameTimeUs");
                renderBuffer(codec, index);
                return;
            }
            // Audio started first but has not yet played up to the video's start, so the frame is
            // shown without syncing.
            if (firstAudioFrameTimeUs < firstFramePresentationTimeUs
                    && audioCurrentPositionUs < (firstFramePresentationTimeUs - firstAudioFrameTimeUs)) {
                Logger.error(TAG, "firstAudioFrameTimeUs < firstFramePresentationTimeUs");
                renderBuffer(codec, index);
                return;
            }
            // Shifts the audio position onto the video timeline. Example: audio first 1,000,000,
            // video first 1,200,000, offset 0 shifts by -200,000, so audio position 700,000
            // becomes 500,000.
            audioCurrentPositionUs += ((firstAudioFrameTimeUs - firstFramePresentationTimeUs) - offsetUs);
        }
        processOutputBuffer(codec, index, audioCurrentPositionUs, elapsedRealtimeUs,
                bufferInfoPresentationTimeUs);
    }

    /**
     * set Render Listener.
     *
     * @param renderListener av sync callback, using to notify video decoder
     */
    public void setRenderListener(RenderListener renderListener) {
        this.renderListener = renderListener;
    }

    /**
     * set audio Sync.
     *
     * @param audioSync get audio presentationTime
     */
    public void setAudioSync(AudioDecoder audioSync) {
        this.audioSync = audioSync;
    }

    /**
     * stop rendering and disable the release time adjuster.
     */
    public void stop() {
        // Idempotent counterpart of start; only the first call disables the adjuster.
        if (started) {
            started = false;
            releaseAdjuster.disable();
        }
    }

    /**
     * pass a position to the audio sync, at most once every 300ms.
     *
     * @param audioCurrentPositionUs position in microseconds.
     */
    public void updateAudioPosition(long audioCurrentPositionUs) {
        // Uses System.nanoTime microseconds, so at most one position reaches audioSync per 300 ms;
        // calls in between are dropped.
        long currentTimeUs = System.nanoTime() / 1000;
        if (audioSync != null && (currentTimeUs - lastAudioReportUs) > AV_SYNC_THRESHOLD) {
            lastAudioReportUs = currentTimeUs;
            audioSync.updatePosition(audioCurrentPositionUs);
        }
    }
}
