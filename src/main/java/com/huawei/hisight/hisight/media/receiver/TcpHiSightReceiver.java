/*
 * Reads RTP packets off a TCP connection handed in through connect. The inherited receive thread
 * calls receivePacket, which reads a 2-byte unsigned length and then exactly that many bytes, and
 * stores the body's read time in readCostUs. connect must succeed before start, or receivePacket
 * returns null at once and the loop ends. closeTransport closes the socket, which also breaks a
 * read blocked on it.
 */
package com.huawei.hisight.hisight.media.receiver;

import android.os.Handler;

import com.huawei.hisight.hisight.media.MediaListener;
import com.huawei.hisight.hisight.media.rtp.HiSightRecvQueue;
import com.huawei.hisight.log.Logger;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Receives RTP over TCP: each packet is framed by a 2-byte big-endian length. The sink connects
 * to the source's port; the source tells the video connection (from the port bindRecvSockets
 * returned) from the audio one (the next port).
 */
public class TcpHiSightReceiver extends HiSightReceiver {
    private static final String TAG = "HiSight-M-TcpReceiver";

    private static final int CONNECT_TIMEOUT_MS = 3000;

    private Socket socket = null;

    private DataInputStream input = null;

    public TcpHiSightReceiver(HiSightRecvQueue queue, MediaListener listener, int cipherType,
            byte[] sessionKey, Handler rtcpHandler, boolean isAsync) {
        super(queue, listener, cipherType, sessionKey, rtcpHandler, isAsync);
    }

    /**
     * @return a local port free at the time of the call, or 0
     */
    public static int findFreePort() {
        // Port 0 lets the system pick a port; the probe is closed on return, so the port is only
        // known to be free at that moment.
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        } catch (IOException e) {
            Logger.error(TAG, "ERROR : findFreePort, " + e.toString());
            return 0;
        }
    }

    @Override
    public boolean connect(String localIp, String remoteIp, int remotePort, Socket socket) {
        if (socket == null) {
            Logger.error(TAG, "ERROR : connect, socket is not bound");
            return false;
        }
        try {
            socket.connect(new InetSocketAddress(remoteIp, remotePort), CONNECT_TIMEOUT_MS);
            // The fields are set only after connect succeeds, so after a failure receivePacket
            // still returns null.
            this.socket = socket;
            input = new DataInputStream(socket.getInputStream());
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Logger.error(TAG, "ERROR : connect " + remoteIp + ":" + remotePort + ", " + e.toString());
            return false;
        }
    }

    @Override
    protected byte[] receivePacket() throws IOException {
        if (input == null) {
            return null;
        }
        int length;
        try {
            length = input.readUnsignedShort();
        } catch (EOFException e) {
            // EOF before a length means the peer closed between packets, and null ends the loop
            // quietly; EOF inside readFully propagates as an IOException instead.
            return null;
        }
        // Timing starts after the length arrives, so it counts the body read and not the wait for
        // the next packet.
        long startNs = System.nanoTime();
        byte[] packet = new byte[length];
        input.readFully(packet);
        readCostUs = (System.nanoTime() - startNs) / 1000;
        return packet;
    }

    @Override
    protected void closeTransport() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Logger.error(TAG, "ERROR : close, " + e.toString());
        }
    }
}
