package com.huawei.hisight.hisight.media.receiver;

import android.os.Handler;
import android.os.SystemClock;

import com.huawei.hisight.hisight.media.MediaListener;
import com.huawei.hisight.hisight.media.rtp.HiSightRecvQueue;
import com.huawei.hisight.hisight.media.rtp.RtpDepacketizer;
import com.huawei.hisight.log.Logger;

import java.io.IOException;
import java.net.Socket;

/**
 * Receives the RTP packets of one stream on its own thread and feeds them to its own
 * RtpDepacketizer, which fills the stream's queue.
 */
public abstract class HiSightReceiver {
    private static final String TAG = "HiSight-M-Receiver";

    /** a packet came within the last 500 ms */
    public static final int STATE_GOOD = 1;

    /** the last packet is 0.5 to 2 s old */
    public static final int STATE_POOR = 2;

    /** no packet for over 2 s */
    public static final int STATE_BAD = 3;

    /** not receiving */
    public static final int STATE_STOPPED = 4;

    private static final long GOOD_SILENCE_MS = 500;

    private static final long POOR_SILENCE_MS = 2000;

    protected final RtpDepacketizer depacketizer;

    /** time spent reading the last packet, in microseconds */
    protected long readCostUs = 0;

    private volatile boolean running = false;

    private volatile long lastRecvTime = 0;

    private Thread thread = null;

    protected HiSightReceiver(HiSightRecvQueue queue, MediaListener listener, int cipherType,
            byte[] sessionKey, Handler rtcpHandler, boolean isAsync) {
        depacketizer = new RtpDepacketizer(queue, listener, cipherType, sessionKey, rtcpHandler, isAsync);
    }

    /**
     * VTP: connect the allocated video socket to the source.
     */
    public boolean connect(String localIp, String remoteIp, int remotePort) {
        return false;
    }

    /**
     * VTP: connect the allocated socket of the video or the audio stream to the source.
     */
    public boolean connect(String localIp, String remoteIp, int remotePort, boolean isAudio) {
        return false;
    }

    /**
     * TCP: connect a bound socket to the source.
     */
    public boolean connect(String localIp, String remoteIp, int remotePort, Socket socket) {
        return false;
    }

    public void setDeviceType(int type) {
        depacketizer.setDeviceType(type);
    }

    /**
     * start the receive thread; does nothing while it runs.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveLoop();
            }
        }, "HiSightReceiver");
        thread.start();
    }

    private void receiveLoop() {
        Logger.debug(TAG, "receive thread in");
        while (running) {
            try {
                byte[] packet = receivePacket();
                if (packet == null) {
                    break;
                }
                lastRecvTime = SystemClock.uptimeMillis();
                depacketizer.depacketize(packet, readCostUs);
            } catch (IOException e) {
                Logger.error(TAG, "ERROR : receive thread, " + e.toString());
                break;
            }
        }
        running = false;
        Logger.debug(TAG, "receive thread out");
    }

    /**
     * @return the next RTP packet, or null at the end of the stream
     */
    protected abstract byte[] receivePacket() throws IOException;

    protected abstract void closeTransport();

    /**
     * stop receiving and close the transport.
     */
    public void stop() {
        running = false;
        closeTransport();
        Thread receiveThread = thread;
        if (receiveThread != null && receiveThread != Thread.currentThread()) {
            try {
                receiveThread.join(1000);
            } catch (InterruptedException e) {
                Logger.error(TAG, "ERROR : stop, " + e.toString());
            }
        }
    }

    /**
     * free the depacketizer, which wipes the session key.
     */
    public void release() {
        depacketizer.stop();
    }

    /**
     * @return receive quality, one of the STATE_ values
     */
    public int getState() {
        if (!running) {
            return STATE_STOPPED;
        }
        long silenceMs = SystemClock.uptimeMillis() - lastRecvTime;
        if (silenceMs <= GOOD_SILENCE_MS) {
            return STATE_GOOD;
        }
        return silenceMs <= POOR_SILENCE_MS ? STATE_POOR : STATE_BAD;
    }

    /**
     * @return SystemClock.uptimeMillis() of the last packet, or of the start time set
     */
    public long getLastRecvTime() {
        return lastRecvTime;
    }

    /**
     * @param startTime SystemClock.uptimeMillis() from which silence is counted
     */
    public void setStartTime(long startTime) {
        lastRecvTime = startTime;
    }
}
