package com.huawei.hisight.hisight.media.rtp;

/**
 * Queue of received frames between a receiver (put) and a decoder (poll).
 */
public interface HiSightRecvQueue {
    /**
     * add a frame; the oldest frame goes when the queue is full. Ignored while stopped.
     */
    void put(EsFrame frame);

    /**
     * take the oldest frame, waiting for one at most timeoutMs; while buffering a frame is held
     * until it is older than the buffering delay.
     *
     * @return the frame, or null on timeout or when stopped
     */
    EsFrame poll(long timeoutMs);

    int size();

    /**
     * drop frames up to the next key frame; the peer drops its frames before that frame's pts.
     */
    void skipToKeyFrame();

    /**
     * drop frames whose pts is below ptsUs.
     */
    void dropBefore(long ptsUs);

    /**
     * @param into buffering on or off
     * @param delayUs how long a frame is held after it arrives while buffering
     * @param type 0 off, 1 asked by the source, 2 network connected
     */
    void setBuffering(boolean into, long delayUs, int type);

    /**
     * @param bufferLength most frames held, 0 for no limit
     */
    void setBufferLength(int bufferLength);

    /**
     * link the queue of the other stream of the session (video with audio).
     */
    void setPeer(HiSightRecvQueue peer);

    int getSampleRate();

    /**
     * accept and hand out frames again after stop.
     */
    void resume();

    /**
     * clear, refuse new frames and wake a waiting poll.
     */
    void stop();
}
