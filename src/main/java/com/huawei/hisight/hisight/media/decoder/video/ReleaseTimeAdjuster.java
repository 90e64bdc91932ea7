package com.huawei.hisight.hisight.media.decoder.video;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.Display;

/**
 * moves frame release times onto the display's vsync, sampled through Choreographer while
 * enabled.
 */
public class ReleaseTimeAdjuster implements Choreographer.FrameCallback {
    /**
     * The vsync time is sampled again every 500 ms.
     */
    private static final long SAMPLE_INTERVAL_MS = 500L;

    /**
     * A frame is released 80% of a vsync period ahead of the vsync it is meant for.
     */
    private static final long VSYNC_OFFSET_PERCENT = 80L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final long vsyncDurationNs;

    /**
     * 0 while no vsync was sampled; the release times are then left as they are.
     */
    private volatile long sampledVsyncTimeNs = 0;

    /**
     * @param context used to read the refresh rate of the default display.
     */
    public ReleaseTimeAdjuster(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        vsyncDurationNs = (long) (1000000000L / display.getRefreshRate());
    }

    /**
     * start sampling the vsync; Choreographer needs a looper, so this runs on the main thread.
     */
    public void enable() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Choreographer.getInstance().postFrameCallback(ReleaseTimeAdjuster.this);
            }
        });
    }

    /**
     * stop sampling the vsync.
     */
    public void disable() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Choreographer.getInstance().removeFrameCallback(ReleaseTimeAdjuster.this);
                sampledVsyncTimeNs = 0;
            }
        });
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        sampledVsyncTimeNs = frameTimeNanos;
        Choreographer.getInstance().postFrameCallbackDelayed(this, SAMPLE_INTERVAL_MS);
    }

    /**
     * @param framePresentationTimeUs presentation time of the frame
     * @param unadjustedReleaseTimeNs wanted System.nanoTime release time
     * @return the release time that shows the frame at the vsync closest to the wanted time
     */
    public long adjustReleaseTime(long framePresentationTimeUs, long unadjustedReleaseTimeNs) {
        long vsyncTimeNs = sampledVsyncTimeNs;
        if (vsyncTimeNs == 0) {
            return unadjustedReleaseTimeNs;
        }
        long periods = Math.round((unadjustedReleaseTimeNs - vsyncTimeNs) / (double) vsyncDurationNs);
        return vsyncTimeNs + periods * vsyncDurationNs - vsyncDurationNs * VSYNC_OFFSET_PERCENT / 100;
    }
}
