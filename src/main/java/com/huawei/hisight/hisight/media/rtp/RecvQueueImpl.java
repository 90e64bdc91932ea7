/*
 * Holds one stream's frames oldest first under the queue's own monitor: put appends and wakes
 * waiters, poll waits until the head may leave, and the drop methods trim from the head. A
 * bufferLength above 0 caps the queue by discarding the oldest frame. While buffering, the head is
 * held until bufferingDelayUs after its receive time. skipToKeyFrame asks the peer to drop frames
 * older than the key frame it stops at.
 */
package com.huawei.hisight.hisight.media.rtp;

import android.media.MediaCodec;

import com.huawei.hisight.log.Logger;

import java.util.LinkedList;

/**
 * Receive queue of one stream of a session.
 */
public class RecvQueueImpl implements HiSightRecvQueue {
    private static final String TAG = "HiSight-M-RecvQueue";

    private final LinkedList<EsFrame> frames = new LinkedList<>();

    private final boolean isAudio;

    private final int sampleRate;

    private int bufferLength;

    private HiSightRecvQueue peer = null;

    private boolean buffering = false;

    private long bufferingDelayUs = 0;

    private boolean stopped = false;

    /**
     * @param isAudio audio queue, else video
     * @param bufferLength most frames held, 0 for no limit
     * @param sampleRate audio sample rate, 0 for video
     */
    public RecvQueueImpl(boolean isAudio, int bufferLength, int sampleRate) {
        this.isAudio = isAudio;
        this.bufferLength = bufferLength;
        this.sampleRate = sampleRate;
    }

    @Override
    public synchronized void put(EsFrame frame) {
        if (stopped) {
            return;
        }
        // Example: with bufferLength 3 and 3 frames held, the head goes and the new frame brings
        // the count back to 3.
        if (bufferLength > 0 && frames.size() >= bufferLength) {
            frames.removeFirst();
            Logger.error(TAG, "ERROR : queue full, drop oldest frame, isAudio " + isAudio);
        }
        frames.addLast(frame);
        notifyAll();
    }

    @Override
    public synchronized EsFrame poll(long timeoutMs) {
        // With timeoutMs 0 the deadline is already reached, so poll returns a releasable head or
        // null without waiting.
        long deadline = System.nanoTime() / 1000 + timeoutMs * 1000;
        while (!stopped) {
            long nowUs = System.nanoTime() / 1000;
            long waitUs = deadline - nowUs;
            if (!frames.isEmpty()) {
                // Example: a frame received at 1,000,000 µs with delay 200,000 and now at
                // 1,150,000 gives heldUs 50,000, so the wait is capped at 50 ms.
                long heldUs = buffering ? frames.getFirst().getRecvTimeUs() + bufferingDelayUs - nowUs : 0;
                if (heldUs <= 0) {
                    return frames.removeFirst();
                }
                waitUs = Math.min(waitUs, heldUs);
            }
            if (deadline <= nowUs) {
                return null;
            }
            try {
                // Math.max(1, ...) is needed because wait(0) waits with no timeout, and 400 µs
                // would round down to 0.
                wait(Math.max(1, waitUs / 1000));
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public synchronized int size() {
        return frames.size();
    }

    @Override
    public void skipToKeyFrame() {
        // -1 marks that no key frame was found: the queue is emptied and the peer is left alone.
        long keyPts = -1;
        synchronized (this) {
            while (!frames.isEmpty()) {
                // The key frame stays at the head; for example, flags 0, 0, 1 remove two frames.
                if ((frames.getFirst().getBufferInfoFlag() & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                    keyPts = frames.getFirst().getPts();
                    break;
                }
                frames.removeFirst();
            }
        }
        Logger.debug(TAG, "skipToKeyFrame, key frame pts " + keyPts);
        // The peer is called after this queue's lock is released.
        if (keyPts >= 0 && peer != null) {
            peer.dropBefore(keyPts);
        }
    }

    @Override
    public synchronized void dropBefore(long ptsUs) {
        // Stops at the first frame at or past ptsUs; for example, ptsUs 5000 with pts 4000, 4990,
        // 5000 removes two frames.
        while (!frames.isEmpty() && frames.getFirst().getPts() < ptsUs) {
            frames.removeFirst();
        }
    }

    @Override
    public synchronized void setBuffering(boolean into, long delayUs, int type) {
        Logger.debug(TAG, "setBuffering " + into + ", delayUs " + delayUs + ", type " + type + ", isAudio " + isAudio);
        buffering = into;
        bufferingDelayUs = delayUs;
        // Wakes a waiting poll so it re-checks the head under the new delay; type is only logged.
        notifyAll();
    }

    @Override
    public synchronized void setBufferLength(int bufferLength) {
        // Lowering the limit trims nothing now; each put removes one frame and adds one, so 10
        // frames under a limit of 5 stay at 10.
        this.bufferLength = bufferLength;
    }

    @Override
    public synchronized void setPeer(HiSightRecvQueue peer) {
        this.peer = peer;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public synchronized void resume() {
        // Frames cleared by stop are not brought back.
        stopped = false;
    }

    @Override
    public synchronized void stop() {
        stopped = true;
        frames.clear();
        notifyAll();
    }
}
