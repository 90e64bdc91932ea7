/*
 * Receives RTP over FtSocket ports held in class-wide fields. allocatePort creates and stores one
 * socket for the RTP port or the second port; connect picks one of them by isAudio, registers the
 * receiver and connects it; receivePacket then reads from it. The two sockets and the receiver
 * list are shared by all instances under the class lock. stopAll stops the registered receivers of
 * one async mode. closeAll closes both sockets and empties the list, so connect fails until ports
 * are allocated again.
 */
package com.huawei.hisight.hisight.media.receiver;

import android.os.Handler;

import com.huawei.hisight.hisight.media.MediaListener;
import com.huawei.hisight.hisight.media.rtp.HiSightRecvQueue;
import com.huawei.hisight.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives RTP over VTP (FtSocket). The ports are allocated before the session starts: the RTP
 * port carries video, the second (RTCP) port of device type 7 the audio stream.
 */
public class VtpHiSightReceiver extends HiSightReceiver {
    private static final String TAG = "HiSight-M-VtpReceiver";

    private static FtSocket rtpSocket = null;

    private static FtSocket rtcpSocket = null;

    /**
     * Filled by connect, copied by stopAll, emptied by closeAll.
     */
    private static final List<VtpHiSightReceiver> RECEIVERS = new ArrayList<>();

    /**
     * Kept so stopAll can choose receivers by mode.
     */
    private final boolean isAsync;

    private FtSocket socket = null;

    public VtpHiSightReceiver(HiSightRecvQueue queue, MediaListener listener, int cipherType,
            byte[] sessionKey, Handler rtcpHandler, boolean isAsync) {
        super(queue, listener, cipherType, sessionKey, rtcpHandler, isAsync);
        this.isAsync = isAsync;
    }

    public static boolean isSupported() {
        return FtSocket.isAvailable();
    }

    /**
     * @param localIp local address to bind
     * @param isRtcp the second port, else the RTP port
     * @return the allocated port, or -1
     */
    public static synchronized int allocatePort(String localIp, boolean isRtcp) {
        try {
            // A second call for the same kind replaces the stored socket.
            FtSocket socket = new FtSocket(localIp);
            if (isRtcp) {
                rtcpSocket = socket;
            } else {
                rtpSocket = socket;
            }
            return socket.getLocalPort();
        } catch (IOException e) {
            Logger.error(TAG, "ERROR : allocatePort, " + e.toString());
            return -1;
        }
    }

    /**
     * stop every receiver of the given async mode.
     */
    public static void stopAll(boolean isAsync) {
        List<VtpHiSightReceiver> receivers;
        synchronized (VtpHiSightReceiver.class) {
            // The list is copied under the lock and the receivers are stopped outside it, so a
            // stop that joins its thread for up to 1 s does not hold the class lock.
            receivers = new ArrayList<>(RECEIVERS);
        }
        for (VtpHiSightReceiver receiver : receivers) {
            if (receiver.isAsync == isAsync) {
                receiver.stop();
            }
        }
    }

    /**
     * close the allocated sockets and forget the receivers.
     */
    public static synchronized void closeAll() {
        if (rtpSocket != null) {
            rtpSocket.close();
            rtpSocket = null;
        }
        if (rtcpSocket != null) {
            rtcpSocket.close();
            rtcpSocket = null;
        }
        // Clearing only forgets the receivers; it does not stop them.
        RECEIVERS.clear();
    }

    @Override
    public boolean connect(String localIp, String remoteIp, int remotePort) {
        // The three-argument form means video, on the RTP port.
        return connect(localIp, remoteIp, remotePort, false);
    }

    @Override
    public boolean connect(String localIp, String remoteIp, int remotePort, boolean isAudio) {
        synchronized (VtpHiSightReceiver.class) {
            socket = isAudio ? rtcpSocket : rtpSocket;
            if (socket == null) {
                Logger.error(TAG, "ERROR : connect, no port allocated, isAudio " + isAudio);
                return false;
            }
            // The receiver is registered before the connect attempt, so one whose connect fails
            // stays in the list.
            RECEIVERS.add(this);
        }
        try {
            // Runs outside the class lock, so a slow connect does not block the static methods.
            socket.connect(remoteIp, remotePort);
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "ERROR : connect " + remoteIp + ":" + remotePort + ", " + e.toString());
            return false;
        }
    }

    @Override
    protected byte[] receivePacket() throws IOException {
        // Without a socket, null ends the receive loop.
        return (socket != null) ? socket.recv() : null;
    }

    @Override
    protected void closeTransport() {
        // This socket is the object held in the static field, so closing it here affects every
        // receiver using the same port.
        if (socket != null) {
            socket.close();
        }
    }
}
