package com.huawei.hisight.hisight.media.decoder.video;

/**
 * told by FrameRenderer how the video keeps up with the audio clock.
 */
public interface RenderListener {
    /**
     * video is so late that the frames up to the next key frame are skipped.
     */
    void dropToKeyframe();

    /**
     * video went ahead of the audio (true) or fell behind it (false).
     *
     * @param isEarly whether video is early
     */
    void onVideoEarlyChanged(boolean isEarly);

    /**
     * timing of one frame, from its input into the decoder to its release.
     */
    class FrameTiming {
        final long inputTimeNs;

        long targetReleaseNs;

        FrameTiming(long inputTimeNs) {
            this.inputTimeNs = inputTimeNs;
        }

        /**
         * @param releaseCallNs   when the release was asked for (not kept)
         * @param targetReleaseNs when the frame is to be shown
         */
        public void setReleaseTimes(long releaseCallNs, long targetReleaseNs) {
            this.targetReleaseNs = targetReleaseNs;
        }
    }
}
