/*
 * Runs MediaManager's decode path under Robolectric with a MediaCodec shadow. The shadow records
 * each video output buffer as rendered or dropped by its PTS, and posts a render event for each
 * rendered one. setUp registers pass-through decoders for video/avc and audio/mp4a-latm, so
 * released buffers carry exactly the PTS and bytes that were sent. Sessions start the way the
 * program starts them, with the manager connecting to a local ServerSocket. The tests then write
 * length-framed RTP/PES packets on the accepted video and audio sockets. They check the rendered
 * and dropped lists, AV sync data, pause and resume, audio after a restart, and a release that
 * races the surface thread. The last test drives LegacyVideoDecoder directly from a RecvQueueImpl.
 */
package com.huawei.hisight.hisight.media.decoder.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;

import com.huawei.castpluskit.ProjectionDevice;
import com.huawei.hisight.hisight.control.param.ParamInfo;
import com.huawei.hisight.hisight.media.MediaFormats;
import com.huawei.hisight.hisight.media.MediaListener;
import com.huawei.hisight.hisight.media.MediaManager;
import com.huawei.hisight.hisight.media.rtp.EsFrame;
import com.huawei.hisight.hisight.media.rtp.RecvQueueImpl;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaDecodingTest.RenderingCodec.class)
public class MediaDecodingTest {
    /** The MediaCodec shadow, telling the frame-rendered listener of each rendered frame as a device does. */
    @Implements(MediaCodec.class)
    public static class RenderingCodec extends ShadowMediaCodec {
        /**
         * Static, so the test reads what any codec's shadow recorded; setUp clears both lists so
         * entries do not carry over between tests.
         */
        static final List<Long> rendered = new CopyOnWriteArrayList<>();
        static final List<Long> dropped = new CopyOnWriteArrayList<>();
        @RealObject MediaCodec codec;

        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            // Counts as rendered at the current System.nanoTime() when render is true and as
            // dropped otherwise, before the buffer is handed back.
            record(index, render, System.nanoTime());
            super.releaseOutputBuffer(index, render);
        }

        @Implementation
        protected void releaseOutputBuffer(int index, long timeNs) {
            // The timed variant is always counted as rendered, at the given timeNs.
            record(index, true, timeNs);
            super.releaseOutputBuffer(index, timeNs);
        }

        private void record(int index, boolean render, long timeNs) {
            // Audio buffers pass through unrecorded, so both lists hold video PTS only.
            if (!codec.getOutputFormat().getString("mime").startsWith("video")) {
                return;
            }
            // The PTS is read from the shadow's private outputBufferInfos at the released index,
            // before super is called.
            long pts = ((MediaCodec.BufferInfo[]) ReflectionHelpers.getField(this, "outputBufferInfos"))[index].presentationTimeUs;
            (render ? rendered : dropped).add(pts);
            if (render) {
                Map<String, Object> event = new HashMap<>();
                event.put("0-media-time-us", pts);
                event.put("0-system-nano", timeNs);
                // Posts a native event to the codec whose map carries the PTS under
                // "0-media-time-us" and the render time under "0-system-nano", the data a
                // frame-rendered listener receives.
                ReflectionHelpers.callInstanceMethod(codec, "postEventFromNative", ClassParameter.from(int.class, 3),
                        ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, event));
            }
        }
    }

    /**
     * Every listener call returns null and is otherwise ignored.
     */
    private final MediaListener listener = (MediaListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {MediaListener.class}, (p, m, a) -> null);
    private ServerSocket source;
    private OutputStream videoOut;
    private OutputStream audioOut;
    private int videoSeq;
    private int audioSeq;
    private MediaManager mediaManager;
    private final Surface surface = new Surface(new SurfaceTexture(0));

    @Before
    public void setUp() throws Exception {
        RenderingCodec.rendered.clear();
        RenderingCodec.dropped.clear();
        // Each decoder copies its input buffer to its output, so what the codec releases matches
        // what the manager queued.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        source = new ServerSocket(0);
    }

    @After
    public void tearDown() throws Exception {
        if (mediaManager != null) {
            mediaManager.release();
        }
        source.close();
    }

    /** starts a session of the device type as the program does: sockets, decoder, start2, setSurface. */
    private void startSession(int deviceType) throws Exception {
        // Created only once, so a second startSession in the same test restarts the same manager.
        if (mediaManager == null) {
            mediaManager = new MediaManager(RuntimeEnvironment.getApplication(), 1, listener, id -> { });
        }
        ProjectionDevice device = new ProjectionDevice("phone", "id", deviceType);
        device.setLocalIpAddress("127.0.0.1");
        device.setRemoteIpAddress("127.0.0.1");
        device.setSocketPort(source.getLocalPort());
        // The returned port is the manager's local video port, which the accept loop below uses to
        // tell the connections apart.
        int port = mediaManager.bindRecvSockets("127.0.0.1");
        mediaManager.startVideoDecoder(true);
        ParamInfo paramInfo = new ParamInfo(new MediaFormats(1280, 720, 30, 30, false), 0, 0, false);
        assertTrue(mediaManager.start2(device, source.getLocalPort(), paramInfo, null));
        // Device type 7 opens two connections, the others one. The connection whose remote port
        // equals the bound port carries video, and any other carries audio.
        for (int i = deviceType == 7 ? 2 : 1; i > 0; i--) {
            Socket socket = source.accept();
            if (socket.getPort() == port) {
                videoOut = socket.getOutputStream();
            } else {
                audioOut = socket.getOutputStream();
            }
        }
        assertTrue(mediaManager.setSurface(surface));
    }

    /** one RTP packet framed by its length, holding a PES packet with the frame. */
    private static byte[] packet(int payloadType, int seq, long pts, byte[] frame) {
        // The length prefix 26 + frame.length covers the 12-byte RTP header and the 14-byte PES
        // header, and the buffer adds two bytes for the prefix itself.
        ByteBuffer b = ByteBuffer.allocate(28 + frame.length).putShort((short) (26 + frame.length));
        // Every packet sets the marker bit with its payload type, a timestamp of 0 and SSRC 1.
        b.put((byte) 0x80).put((byte) (0x80 | payloadType)).putShort((short) seq).putInt(0).putInt(1);
        // PES start code and video stream id, a zero length field, the PTS-only flag bytes and a
        // 5-byte header length.
        b.put(new byte[] {0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x84, (byte) 0x80, 5});
        // Converts microseconds to 90 kHz ticks: 1000000 µs × 9 / 100 = 90000.
        pts = pts * 9 / 100;
        b.put((byte) (((pts >> 29) & 0x0E) | 1)).putShort((short) (((pts >> 14) & 0xFFFE) | 1))
                .putShort((short) (((pts << 1) & 0xFFFE) | 1));
        return b.put(frame).array();
    }

    private void sendAudio() throws Exception {
        // 0.3 s of audio; a marker packet ends the audio frame before it
        audioOut.write(packet(97, audioSeq++, 1000000, new byte[57600]));
        audioOut.write(packet(97, audioSeq++, 1300000, new byte[4]));
    }

    private void sendVideo(long pts) throws Exception {
        // An Annex B start code, H.264 NAL header 0x65, then the low byte of pts so that each
        // frame differs.
        videoOut.write(packet(96, videoSeq++, pts, new byte[] {0, 0, 0, 1, 0x65, (byte) pts}));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 polls 50 ms apart, about 20 s, then fails if the condition still does not
        // hold.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean decoderThreadsAlive() {
        // True while any live thread's name begins with "HiSightVideo".
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("HiSightVideo"));
    }

    @Test
    public void receivedStreamIsDecodedOntoSurfaceUntilPauseAndWritesSyncData() throws Exception {
        startSession(4);
        AtomicInteger heard = new AtomicInteger();
        // heard counts calls to the AV sync callback.
        mediaManager.addAvSyncCallback(heard::incrementAndGet);
        for (long pts = 0; pts <= 1000000; pts += 500000) {
            sendVideo(pts);
        }
        await(() -> RenderingCodec.rendered.size() == 3 && heard.get() > 0);
        assertEquals(List.of(0L, 500000L, 1000000L), RenderingCodec.rendered);
        // The second timestamp for index 1 reaches the last frame's PTS once sync data has been
        // written for it.
        await(() -> mediaManager.getTimestamps(1)[1] == 1000000L);

        mediaManager.pause();
        int renderedBeforePause = RenderingCodec.rendered.size();
        // Sent while paused, so nothing new renders within 300 ms; setSurface then resumes
        // decoding and the held frame appears.
        sendVideo(1500000);
        Thread.sleep(300);
        assertEquals(renderedBeforePause, RenderingCodec.rendered.size());
        mediaManager.setSurface(surface);
        await(() -> RenderingCodec.rendered.contains(1500000L));

        mediaManager.stop();
        mediaManager.release();
        // After stop and release, no HiSightVideo thread may remain.
        assertFalse(decoderThreadsAlive());
    }

    @Test
    public void deviceType7PlaysAudioAndSyncsVideoToIt() throws Exception {
        AtomicInteger audioBytes = new AtomicInteger();
        // Counts every byte written to any shadow AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audioBytes.addAndGet(data.length));
        startSession(7);
        assertTrue(mediaManager.play());
        sendVideo(1000000);
        await(() -> RenderingCodec.rendered.size() == 1);
        // from the same start as the video
        sendAudio();
        // Only the first audio frame, 57600 bytes, is awaited.
        await(() -> audioBytes.get() == 57600);
        sendVideo(1100000);
        // Once audio has played from 1 s, the frame at 1100000 is released without rendering.
        await(() -> RenderingCodec.dropped.size() == 1);
        // past the 300 ms in which a drop forces the next frame out
        Thread.sleep(350);
        sendVideo(1250000);
        // 1250000 renders, leaving one dropped frame between two rendered ones.
        await(() -> RenderingCodec.rendered.size() == 2);
        assertEquals(List.of(1000000L, 1250000L), RenderingCodec.rendered);
        assertEquals(List.of(1100000L), RenderingCodec.dropped);
    }

    @Test
    public void deviceType7PlaysAudioAgainWhenStartedAfterStop() throws Exception {
        AtomicInteger audioBytes = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audioBytes.addAndGet(data.length));
        startSession(7);
        assertTrue(mediaManager.play());
        mediaManager.stop();
        // the same manager started again, as after a stop; its audio must connect anew
        source.setSoTimeout(5000);
        startSession(7);
        assertTrue(mediaManager.play());
        // Audio bytes reaching the track show that the restarted audio connection carries data.
        sendAudio();
        await(() -> audioBytes.get() == 57600);
    }

    @Test
    public void releaseBeforeTheSurfaceThreadRunsLeavesItNothingToPrepare() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected instead of reported, and the previous
        // handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            startSession(4);
            mediaManager.pause();
            // While this thread holds decoderLock, any thread synchronizing on it must wait, so
            // release returns before the thread set off by setSurface can enter.
            synchronized (ReflectionHelpers.getField(mediaManager, "decoderLock")) {
                assertTrue(mediaManager.setSurface(surface));
                mediaManager.release();
            }
            // Waits until no thread named SetSurfaceThread is left; by then none may have thrown.
            await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("SetSurfaceThread")));
            assertEquals(List.of(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void legacyDecoderDecodesTheSameStream() throws Exception {
        // The queue is fed directly, with no sockets or RTP parsing in between.
        RecvQueueImpl queue = new RecvQueueImpl(false, 30, 0);
        AvSyncData avSyncData = new AvSyncData();
        LegacyVideoDecoder decoder = new LegacyVideoDecoder(queue, avSyncData, new AvSyncCallbackManager(), 1, null);
        decoder.start();
        // Order used here: start, then prepare with the surface and formats, then activate, all
        // before frames are queued.
        assertTrue(decoder.prepare(surface, new MediaFormats(1280, 720, 30, 30, false), 4));
        assertTrue(decoder.activate());
        for (long pts = 0; pts <= 400000; pts += 200000) {
            // Each frame is only a start code and a NAL header, stamped with the current time in
            // µs as its receive time.
            queue.put(new EsFrame(new byte[] {0, 0, 0, 1, 0x65}, pts, 0, System.nanoTime() / 1000, 0, 0));
        }
        await(() -> RenderingCodec.rendered.size() == 3);
        // Sync data for index 1 ends at the last PTS, 400000.
        await(() -> avSyncData.getVideoData(1) != null && avSyncData.getVideoData(1)[1] == 400000L);
        decoder.stop();
        decoder.release();
    }
}
