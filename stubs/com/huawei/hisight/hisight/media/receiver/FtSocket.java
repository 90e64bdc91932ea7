/* Stand-in for the native VTP socket (FtSocket) of the HiSight media library; see the class comment. */
package com.huawei.hisight.hisight.media.receiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for FtSocket, the native VTP (video transport protocol) socket of the HiSight media
 * library, which can't be had. On this machine it carries the same RTP packets, one per UDP
 * datagram: the sink binds a local port, connects it to the source's address and port, and
 * receives only from there.
 */
public class FtSocket {
    private static final int MAX_PACKET = 65535;

    private final DatagramSocket socket;

    /**
     * @return whether the VTP transport can be used; UDP always can here
     */
    public static boolean isAvailable() {
        return true;
    }

    /**
     * bind a free port on the local address.
     */
    public FtSocket(String localIp) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(localIp), 0));
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public void connect(String remoteIp, int port) throws IOException {
        socket.connect(new InetSocketAddress(InetAddress.getByName(remoteIp), port));
    }

    /**
     * @return the next packet; throws once closed
     */
    public byte[] recv() throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[MAX_PACKET], MAX_PACKET);
        socket.receive(packet);
        byte[] data = new byte[packet.getLength()];
        System.arraycopy(packet.getData(), packet.getOffset(), data, 0, data.length);
        return data;
    }

    public void close() {
        socket.close();
    }
}
