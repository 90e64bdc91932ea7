/*
 * Drives MediaManager's receive path end to end. A local source sends hand-built RTP packets,
 * whose payloads split one PES packet per frame. The source is a loopback ServerSocket that the
 * manager connects to, or a DatagramSocket. The tests read the resulting EsFrame objects straight
 * out of the manager's private video queue. Listener calls are captured as strings by a proxy, so
 * loss, error and network-state reports are checked as text. Each test binds, calls start2, then
 * calls setSurface before sending, and tearDown releases the manager.
 */
package com.huawei.hisight.hisight.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.huawei.castpluskit.ProjectionDevice;
import com.huawei.hisight.hisight.control.param.ParamInfo;
import com.huawei.hisight.hisight.media.rtp.EsFrame;
import com.huawei.hisight.hisight.media.rtp.HiSightRecvQueue;

import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Receiving through MediaManager: a local source sends RTP (PES inside) over TCP or UDP. */
@RunWith(RobolectricTestRunner.class)
public class MediaReceivingTest {
    /**
     * Sixteen bytes, so seal encrypts with AES-128 under the same key the device hands the manager
     * as its session key.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();
    /**
     * Shared by every test: it holds zeros until tcpStreamArrivesFrameByFrameWithPts fills it with
     * 7, so assertions compare received data against ES itself rather than fixed bytes.
     */
    private static final byte[] ES = new byte[3000];

    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each call on the proxy is stored as the method name followed by Arrays.deepToString of its
     * arguments, so a call onError("x") is recorded as "onError[x]".
     */
    private final MediaListener listener = (MediaListener) Proxy.newProxyInstance(
            MediaListener.class.getClassLoader(), new Class<?>[] {MediaListener.class},
            (p, m, a) -> events.add(m.getName() + Arrays.deepToString(a)));
    private final MediaManager mm = new MediaManager(RuntimeEnvironment.getApplication(), 1, listener, null);

    @After
    public void tearDown() {
        mm.release();
    }

    private static ProjectionDevice device(int type, int port) {
        ProjectionDevice d = new ProjectionDevice("phone", "id", type);
        d.setLocalIpAddress("127.0.0.1");
        d.setRemoteIpAddress("127.0.0.1");
        d.setSocketPort(port);
        d.setSessionKey(KEY);
        return d;
    }

    private static ParamInfo params(int cipherType, boolean vtp) {
        return new ParamInfo(new MediaFormats(640, 360, 30, 30, false), 1, cipherType, vtp);
    }

    /**
     * Builds a 12-byte RTP header. 0x80 is version 2, and the second byte is payload type 96
     * (0x60), plus the marker bit (0x80) when marker is set. Then come the sequence number, a
     * timestamp of seq × 3000 and a fixed SSRC.
     */
    private static byte[] rtp(int seq, boolean marker, byte[] payload) {
        return ByteBuffer.allocate(12 + payload.length).put((byte) 0x80).put((byte) (marker ? 0xE0 : 0x60))
                .putShort((short) seq).putInt(seq * 3000).putInt(0x1234).put(payload).array();
    }

    /** one PES frame (PTS at 90 kHz) in two RTP packets, seq and seq + 1, the marker on the last */
    private static List<byte[]> frame(int seq, long pts, byte[] es) {
        // The PES header is the start code with stream id 0xE0, then a length of 8 + es.length.
        // That length covers the three flag bytes, the five PTS bytes and the ES. The 33-bit PTS
        // is spread over five bytes with marker bits. For 3000 ES bytes the PES is 3014 bytes long
        // and is split at 1507.
        byte[] pes = ByteBuffer.allocate(14 + es.length).put(new byte[] {0, 0, 1, (byte) 0xE0})
                .putShort((short) (8 + es.length)).put(new byte[] {(byte) 0x84, (byte) 0x80, 5})
                .put(new byte[] {(byte) (0x21 | (pts >> 29) & 6), (byte) (pts >> 22), (byte) (pts >> 14 | 1),
                        (byte) (pts >> 7), (byte) (pts << 1 | 1)}).put(es).array();
        int half = pes.length / 2;
        return Arrays.asList(rtp(seq, false, Arrays.copyOfRange(pes, 0, half)),
                rtp(seq + 1, true, Arrays.copyOfRange(pes, half, pes.length)));
    }

    /**
     * The output is the 12-byte nonce followed by the GCM ciphertext and its 128-bit tag; only the
     * nonce's first byte varies, taken from System.nanoTime().
     */
    private static byte[] seal(byte[] key, byte[] clear) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] nonce = new byte[12];
        nonce[0] = (byte) System.nanoTime();
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        byte[] sealed = c.doFinal(clear);
        return ByteBuffer.allocate(12 + sealed.length).put(nonce).put(sealed).array();
    }

    /** the program's order: bind, start2 at the source's port, then the surface starts receiving */
    private Socket serve(ServerSocket server, ParamInfo params) throws Exception {
        mm.bindRecvSockets("127.0.0.1");
        // Device type 4 is given the source's port, and the manager then opens the TCP connection
        // that accept picks up.
        assertTrue(mm.start2(device(4, server.getLocalPort()), server.getLocalPort(), params, null));
        Socket source = server.accept();
        // With a null surface the call is expected to return false, while receiving still goes on.
        assertFalse(mm.setSurface(null));
        return source;
    }

    private static void send(Socket s, List<byte[]> packets) throws Exception {
        // Each packet is framed by the two-byte big-endian length that writeShort writes, so a
        // packet must stay under 65536 bytes.
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        for (byte[] p : packets) {
            out.writeShort(p.length);
            out.write(p);
        }
    }

    private EsFrame take() throws Exception {
        // Reads the private videoRecvQueue field by reflection, so renaming that field breaks
        // every test here.
        Field f = MediaManager.class.getDeclaredField("videoRecvQueue");
        f.setAccessible(true);
        return ((HiSightRecvQueue) f.get(mm)).poll(20000);
    }

    private void awaitReport(String report) throws Exception {
        // Polls up to 400 times at 50 ms, about 20 s, and returns whether or not the report came;
        // callers assert afterwards.
        for (int i = 0; i < 400 && !events.contains(report); i++) {
            Thread.sleep(50);
        }
    }

    private static ServerSocket server() throws Exception {
        // Port 0 picks a free port; the server listens on loopback only, with a backlog of 5.
        return new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    }

    @Test
    public void tcpStreamArrivesFrameByFrameWithPts() throws Exception {
        Arrays.fill(ES, (byte) 7);
        try (ServerSocket server = server(); Socket source = serve(server, params(0, false))) {
            send(source, frame(1, 90000, ES));
            send(source, frame(3, 93000, new byte[] {1, 2}));
            EsFrame first = take();
            assertArrayEquals(ES, first.getData());
            // PTS 90000 at 90 kHz is one second, read back as 1000000 µs; 93000 gives 1033333 µs,
            // rounded down.
            assertEquals(1000000, first.getPts());
            assertEquals(1033333, take().getPts());
        }
    }

    @Test
    public void skippedSequenceNumberReportsLossAndDropsThatFrame() throws Exception {
        try (ServerSocket server = server(); Socket source = serve(server, params(0, false))) {
            send(source, frame(1, 90000, ES));
            // Only the frame's second packet, sequence 4, is sent, so sequence 3 is skipped and
            // this frame cannot be completed.
            send(source, frame(3, 93000, ES).subList(1, 2));
            send(source, frame(5, 96000, ES));
            assertEquals(1000000, take().getPts());
            // The next complete frame is the one at 96000, or 1066666 µs. The expected report
            // carries 96, the payload type, with 2 and 4, the sequence numbers on either side of
            // the gap.
            assertEquals(1066666, take().getPts());
            assertTrue(events.contains("onRtpPacketLoss[96, 2, 4]"));
        }
    }

    @Test
    public void audioPacketWithExtensionBitEndingAtItsHeaderIsDroppedAndReceivingGoesOn() throws Exception {
        byte[] bare = rtp(1, false, new byte[0]);
        // 0x90 is version 2 with the extension bit set, and payload type 97 replaces 96. Yet the
        // packet has no bytes after its 12-byte header for an extension to occupy.
        bare[0] = (byte) 0x90;
        bare[1] = 97;
        try (ServerSocket server = server(); Socket source = serve(server, params(0, false))) {
            send(source, Arrays.asList(bare));
            // Same sequence number 1 as the bare packet, but under payload type 96.
            send(source, frame(1, 90000, ES));
            assertEquals(1000000, take().getPts());
        }
    }

    @Test
    public void encryptedStreamIsDecryptedAndUndecryptableFrameReported() throws Exception {
        try (ServerSocket server = server(); Socket source = serve(server, params(1, false))) {
            send(source, frame(1, 90000, seal(KEY, ES)));
            // Sealed with a different key, so GCM authentication fails for this frame. It is
            // dropped, and the third frame is the second one taken.
            send(source, frame(3, 93000, seal("fedcba9876543210".getBytes(), ES)));
            send(source, frame(5, 96000, seal(KEY, new byte[] {4, 2})));
            assertArrayEquals(ES, take().getData());
            assertArrayEquals(new byte[] {4, 2}, take().getData());
            assertTrue(events.contains("onError[decrypt esFrame fail]"));
        }
    }

    @Test
    public void rtspActionHoldsFramesForTheBufferingDelay() throws Exception {
        try (ServerSocket server = server(); Socket source = serve(server, params(0, false))) {
            mm.onRtspAction(10001, "");
            send(source, frame(1, 90000, ES));
            long recvTimeUs = take().getRecvTimeUs();
            // Receive time is in µs from System.nanoTime. After onRtspAction(10001, ""), the frame
            // must reach take at least 150 ms after it arrived.
            assertTrue(System.nanoTime() / 1000 - recvTimeUs >= 150000);
        }
    }

    @Test
    public void vtpPortsAndStreamOverFtSocket() throws Exception {
        // For device type 7, asking for two ports gives a result whose upper 16 bits are non-zero,
        // while asking for one keeps the result below 65536.
        assertTrue(mm.allocateRecvPorts(device(7, 5000), 2) >>> 16 > 0);
        assertTrue(mm.allocateRecvPorts(device(7, 5000), 1) < 65536);
        try (DatagramSocket source = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            ProjectionDevice d = device(4, source.getLocalPort());
            // A device of type 4 gets a single port in range even when two are asked for, and the
            // datagrams are sent to it.
            int port = mm.allocateRecvPorts(d, 2);
            assertTrue(port > 0 && port < 65536);
            assertTrue(mm.start2(d, source.getLocalPort(), params(0, true), null));
            mm.setSurface(null);
            // Over UDP each datagram carries one RTP packet with no length prefix.
            for (byte[] p : frame(1, 90000, ES)) {
                source.send(new DatagramPacket(p, p.length, InetAddress.getByName("127.0.0.1"), port));
            }
            assertArrayEquals(ES, take().getData());
        }
    }

    @Test
    public void qualityReportedOnChangeOnlyAndTimeoutAfterSilence() throws Exception {
        try (ServerSocket server = server(); Socket source = serve(server, params(0, false))) {
            send(source, frame(1, 90000, ES));
            take();
            assertFalse(mm.isRecvPacketTimeout(1000));
            awaitReport("reportNetworkState[1]");
            // Advances the main looper's clock by 3 s with nothing sent, after which the manager
            // is expected to report a receive timeout and network state 3.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(mm.isRecvPacketTimeout(1000));
            awaitReport("reportNetworkState[3]");
            List<String> reports = events.stream().filter(e -> e.startsWith("report")).collect(Collectors.toList());
            // the first tick reports 4 unless it came after the receiver started
            reports.remove("reportNetworkState[4]");
            // List.remove(Object) removes only the first "reportNetworkState[4]", so a second one
            // would still fail this comparison.
            assertEquals(Arrays.asList("reportNetworkState[1]", "reportNetworkState[3]"), reports);
        }
    }
}
