/*
 * Robolectric checks of the screen-cast sink. A StubPhone casts to SinkTesterService, which must
 * open CastPlayerActivity, count the session, and decode the phone's H.264 through a shadow
 * MediaCodec decoder. It must forward size, touch and keys only under remote control, and close or
 * hand over the session when either side ends it. Each test opens the screen through openScreen,
 * which also supplies the surface the decoding starts on. The After step ends any session still
 * open on the player side.
 */
package com.cyrivia.castplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cyrivia.stub.StubPhone;
import com.cyrivia.util.SharePreferenceUtils;
import com.huawei.castpluskit.PlayerClient;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class CastSinkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The decoder thread fills this list while the test thread polls it, so it must be
     * thread-safe.
     */
    private final List<byte[]> decoded = new CopyOnWriteArrayList<>();
    private final StubPhone phone = new StubPhone();
    private CastPlayerActivity screen;

    @Before
    public void startSink() {
        // Registers a video/avc decoder that copies each input buffer into decoded and echoes it
        // to the output, so the checks see exactly the access units handed to the codec.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> {
                    byte[] frame = new byte[in.remaining()];
                    in.get(frame);
                    decoded.add(frame);
                    out.put(frame);
                }));
        // The service is only created; the phone's cast then reaches it without any start command.
        Robolectric.buildService(SinkTesterService.class).create();
    }

    @After
    public void endSession() {
        // Runs after every test, including one that failed before calling phone.end.
        PlayerClient.getInstance().onSessionEnd();
    }

    /** The phone's session opens the player screen; its view's surface starts the decoding. */
    private NLTextureView openScreen(boolean remoteCtrl) throws Exception {
        return openScreen(remoteCtrl, false);
    }

    private NLTextureView openScreen(boolean remoteCtrl, boolean vtp) throws Exception {
        // cast returns whether the sink accepted the session. Acceptance must then start
        // CastPlayerActivity.
        assertTrue(phone.cast(remoteCtrl, vtp));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CastPlayerActivity.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(CastPlayerActivity.class, next).setup().get();
        NLTextureView view = screen.findViewById(R.id.cast_view);
        // Robolectric never makes the texture available by itself, so the listener is called by
        // hand with a 16x16 size; that call starts the decoding.
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 16, 16);
        return view;
    }

    @Test
    public void sessionOpensScreenCountsDecodesAndItsEndClosesIt() throws Exception {
        // The counter is static and outlives single tests, so the check is relative to its value
        // before.
        int before = Utils.mCastPlusScreenNum;
        openScreen(true);
        assertEquals(before + 1, Utils.mCastPlusScreenNum);
        // The preference copy must move with the in-memory counter.
        assertEquals(before + 1, SharePreferenceUtils.getInt(app, "castplusscreennum", 0));
        assertPhoneScreenDecoded();

        assertTrue("sink closed the stream", phone.end());
        // The session end reaches the activity through the main looper, which must be idled before
        // finishing shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    private void assertPhoneScreenDecoded() throws InterruptedException {
        // Polls up to 400 x 50 ms = 20 s for at least five frames, because decoding runs on other
        // threads.
        for (int i = 0; i < 400 && decoded.size() < 5; i++) {
            Thread.sleep(50);
        }
        assertTrue("frames decoded: " + decoded.size(), decoded.size() >= 5);
        // decrypted and depacketized: the access unit starts with the phone's SPS
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67}, Arrays.copyOf(decoded.get(0), 5));
    }

    @Test
    public void vtpSessionIsDecodedLikeTcp() throws Exception {
        openScreen(false, true);
        assertPhoneScreenDecoded();
        // end returns true once the sink has closed its side.
        assertTrue("sink closed its VTP port", phone.end());
    }

    @Test
    public void surfaceAgainLeavesOneAudioDecoderThread() throws Exception {
        // Threads are counted before the session, so ones left by earlier tests don't skew the
        // check.
        long before = audioDecoderThreads();
        NLTextureView view = openScreen(false);
        // A second surface-available call for the same view must not start another audio decoder:
        // the count rises by exactly one.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 16, 16);
        assertEquals(before + 1, audioDecoderThreads());
        phone.end();
    }

    private static long audioDecoderThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("HiSightAudioDecoder")).count();
    }

    @Test
    public void backEndsTheSessionAndTheNextPhoneIsTaken() throws Exception {
        openScreen(false);
        // Without remote control, Back is not consumed and finishes the screen.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        StubPhone next = new StubPhone();
        // After Back the sink accepts a new phone, and the first phone still sees that it was hung
        // up.
        assertTrue("next phone taken", next.cast(false));
        next.end();
        assertTrue("sink hung up on the first phone", phone.end());
    }

    @Test
    public void remoteCtrlSendsTouchKeysAndSizeAndConsumesBack() throws Exception {
        NLTextureView view = openScreen(true);
        // The size change must reach the phone as the first event, a 16x9 Rect.
        view.getSurfaceTextureListener().onSurfaceTextureSizeChanged(view.getSurfaceTexture(), 16, 9);
        assertTrue(screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        // Under remote control, Back is sent to the phone and consumed, so the screen stays open.
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse("Back consumed", screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();

        // Events keep their order: size, touch at x = 5, Back down, Back up.
        List<Object> events = phone.events();
        assertEquals(new Rect(0, 0, 16, 9), events.get(0));
        assertEquals(5f, ((MotionEvent) events.get(1)).getX(), 0f);
        assertEquals(KeyEvent.KEYCODE_BACK, ((KeyEvent) events.get(2)).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, ((KeyEvent) events.get(3)).getAction());
        phone.end();
        // Once the session has ended, setting player parameters reports failure.
        assertFalse(PlayerClient.getInstance().setSinkPlayerParameters(16, 9, 0, 0));
    }

    @Test
    public void withoutRemoteCtrlNothingIsSent() throws Exception {
        openScreen(false);
        // Without remote control the touch is not handled, and no event of any kind reaches the
        // phone.
        assertFalse(screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(phone.events().isEmpty());
        phone.end();
    }
}
