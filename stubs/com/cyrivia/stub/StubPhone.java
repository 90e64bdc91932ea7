/* Stand-in for a Cast+ source phone and the phone maker's connection layer; see the class comment. */
package com.cyrivia.stub;

import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.Parcel;

import com.huawei.castpluskit.PlayerClient;
import com.huawei.castpluskit.ProjectionDevice;
import com.huawei.hisight.hisight.crypto.CipherFactory;
import com.huawei.hisight.hisight.control.param.ParamInfo;
import com.huawei.hisight.hisight.media.MediaFormats;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a Cast+ source phone together with the phone maker's connection layer (the system
 * service that discovers, authenticates and negotiates with the phone; not rebuilt here).
 * cast() does what the service does once a phone's session is set up: it hands PlayerClient the
 * session as a ProjectionDevice parcel (type 7, 127.0.0.1 addresses, this phone's port, a random
 * 16-byte session key) with the negotiated parameters (16x16 at 30 fps, cipher type 1) and a
 * Messenger on the main looper that collects what the sink sends back (player area, touch and key
 * events: events()). Then the phone serves its screen on 127.0.0.1 in the format RtpDepacketizer
 * reads: over TCP, each RTP packet framed by a 2-byte big-endian length; one packet per frame
 * (payload type 96, marker set) holding a PES packet whose payload is an H.264 access unit (SPS,
 * PPS, a 16x16 I_PCM IDR slice) encrypted with AES-GCM under the session key (12-byte nonce,
 * cipher text, tag). The sink's video connection comes from the port PlayerClient answered; its
 * audio connection is accepted and left silent. cast(remoteCtrl, true) negotiates VTP (protocol
 * 2): the same packets, one per UDP datagram as the FtSocket stand-in carries them, go to the
 * answer's video port (its high 16 bits); its audio port stays silent. end() ends the session as
 * the service does; the phone can then cast again.
 */
public class StubPhone {
    public static final int FRAMES = 30;

    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x0A, (byte) 0xDA, 0x79};

    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};

    private final byte[] key = new byte[16];

    private final List<Object> events = new ArrayList<>();

    private final List<Socket> connections = new ArrayList<>();

    private ServerSocket server;

    private DatagramSocket udp;

    private Thread streamer;

    private volatile Socket video;

    /**
     * @param remoteCtrl the phone takes touch and key events
     * @return whether the sink took the session
     */
    public boolean cast(boolean remoteCtrl) throws IOException {
        return cast(remoteCtrl, false);
    }

    public boolean cast(boolean remoteCtrl, boolean vtp) throws IOException {
        new SecureRandom().nextBytes(key);
        video = null;
        server = vtp ? null : new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        udp = vtp ? new DatagramSocket(0, InetAddress.getByName("127.0.0.1")) : null;
        ProjectionDevice device = new ProjectionDevice("StubPhone", "stub-phone-1",
                ProjectionDevice.TYPE_HISIGHT_CAST_PLUS);
        device.setLocalIpAddress("127.0.0.1");
        device.setRemoteIpAddress("127.0.0.1");
        device.setSocketPort(vtp ? udp.getLocalPort() : server.getLocalPort());
        device.setSessionKey(key);
        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ParamInfo params = new ParamInfo(new MediaFormats(16, 16, 30, 30, false), vtp ? 2 : 1,
                CipherFactory.TYPE_AES_GCM, vtp);
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            synchronized (events) {
                events.add(msg.obj);
            }
            return true;
        }));
        int port = PlayerClient.getInstance().onSessionStart(parcel, params, remoteCtrl, messenger);
        parcel.recycle();
        if (port == -1) {
            close();
            return false;
        }
        if (vtp) {
            udp.connect(InetAddress.getByName("127.0.0.1"), port >>> 16);
        }
        streamer = new Thread(() -> serve(port), "StubPhone");
        streamer.start();
        return true;
    }

    /**
     * @return what the sink sent back so far: Rect, MotionEvent and KeyEvent objects
     */
    public List<Object> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /**
     * Ends the session as the connection layer does, then hangs up.
     *
     * @return whether the sink had closed the stream's connection
     */
    public boolean end() throws IOException, InterruptedException {
        PlayerClient.getInstance().onSessionEnd();
        streamer.interrupt();
        if (server != null) {
            server.close();
        }
        streamer.join();
        boolean hungUp = (udp != null) ? isClosedByPeer(udp) : video != null && isClosedByPeer(video);
        close();
        return hungUp;
    }

    private void close() throws IOException {
        if (server != null) {
            server.close();
        }
        if (udp != null) {
            udp.close();
        }
        synchronized (connections) {
            for (Socket s : connections) {
                s.close();
            }
            connections.clear();
        }
    }

    private static boolean isClosedByPeer(Socket s) {
        try {
            s.setSoTimeout(2000);
            return s.getInputStream().read() == -1;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /** the sink's port is closed when a probe to it comes back unreachable */
    private static boolean isClosedByPeer(DatagramSocket s) {
        try {
            s.send(new DatagramPacket(new byte[1], 1));
            s.setSoTimeout(2000);
            s.receive(new DatagramPacket(new byte[1], 1));
            return false;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    private void serve(int sinkPort) {
        try {
            while (udp == null && video == null) {
                Socket s = server.accept();
                synchronized (connections) {
                    connections.add(s);
                }
                if (s.getPort() == sinkPort) {
                    video = s;
                }
            }
            DataOutputStream out = (udp == null) ? new DataOutputStream(video.getOutputStream()) : null;
            for (int i = 0; i < FRAMES; i++) {
                byte[] rtp = rtp(i, pes(i, encrypt(accessUnit(i))));
                if (udp != null) {
                    udp.send(new DatagramPacket(rtp, rtp.length));
                } else {
                    out.writeShort(rtp.length);
                    out.write(rtp);
                    out.flush();
                }
                Thread.sleep(33);
            }
        } catch (IOException | InterruptedException | GeneralSecurityException e) {
            // the session ended
        }
    }

    private static byte[] accessUnit(int i) {
        ByteArrayOutputStream au = new ByteArrayOutputStream();
        au.write(SPS, 0, SPS.length);
        au.write(PPS, 0, PPS.length);
        // IDR slice: first_mb 0, slice_type 7, pps 0, frame_num 0, idr_pic_id 1 or 2 (consecutive
        // IDRs differ), no deblocking, mb_type I_PCM, then 256 luma and 128 chroma samples
        byte[] slice = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) (0x82 + i % 2), 0x28, 0x34};
        au.write(slice, 0, slice.length);
        byte[] samples = new byte[384];
        Arrays.fill(samples, 0, 256, (byte) (0x40 + 4 * i));
        Arrays.fill(samples, 256, 384, (byte) 0x80);
        au.write(samples, 0, samples.length);
        au.write(0x80);
        return au.toByteArray();
    }

    private byte[] encrypt(byte[] clear) throws GeneralSecurityException {
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        byte[] sealed = cipher.doFinal(clear);
        byte[] payload = Arrays.copyOf(nonce, 12 + sealed.length);
        System.arraycopy(sealed, 0, payload, 12, sealed.length);
        return payload;
    }

    private static byte[] pes(int i, byte[] payload) {
        long pts = i * 3000L;
        ByteArrayOutputStream pes = new ByteArrayOutputStream();
        pes.write(0);
        pes.write(0);
        pes.write(1);
        pes.write(0xE0);
        pes.write((payload.length + 8) >> 8);
        pes.write(payload.length + 8);
        pes.write(0x84);
        pes.write(0x80);
        pes.write(5);
        pes.write(0x21 | (int) ((pts >> 29) & 0x0E));
        pes.write((int) (pts >> 22));
        pes.write((int) ((pts >> 14) & 0xFE) | 1);
        pes.write((int) (pts >> 7));
        pes.write((int) ((pts << 1) & 0xFE) | 1);
        pes.write(payload, 0, payload.length);
        return pes.toByteArray();
    }

    private static byte[] rtp(int seq, byte[] payload) {
        int timestamp = seq * 3000;
        byte[] packet = new byte[12 + payload.length];
        packet[0] = (byte) 0x80;
        packet[1] = (byte) (0x80 | 96);
        packet[2] = (byte) (seq >> 8);
        packet[3] = (byte) seq;
        for (int b = 0; b < 4; b++) {
            packet[4 + b] = (byte) (timestamp >> (24 - 8 * b));
            packet[8 + b] = (byte) (0x5354 >> (24 - 8 * b));
        }
        System.arraycopy(payload, 0, packet, 12, payload.length);
        return packet;
    }
}
