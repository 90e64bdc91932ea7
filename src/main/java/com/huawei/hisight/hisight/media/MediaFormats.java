package com.huawei.hisight.hisight.media;

/**
 * Negotiated video format of a session: what the receive queue and the decoder are set up with.
 */
public class MediaFormats {
    private final int width;

    private final int height;

    private final int frameRate;

    private final int bufferLength;

    private final boolean isAsync;

    /**
     * @param width video width in pixels
     * @param height video height in pixels
     * @param frameRate frames per second
     * @param bufferLength frames the video receive queue holds
     * @param isAsync slices arrive apart and are spliced into whole frames before decoding
     */
    public MediaFormats(int width, int height, int frameRate, int bufferLength, boolean isAsync) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bufferLength = bufferLength;
        this.isAsync = isAsync;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getBufferLength() {
        return bufferLength;
    }

    public boolean isAsync() {
        return isAsync;
    }
}
