/*
 * Runs the DLNA renderer service in process and acts as a UPnP controller against it. SOAP
 * AVTransport requests go over HTTP to /AVTransport/control, and the tests check the AudioActivity
 * built from the intent the app starts. startRenderer passes a free port through the platinum.port
 * system property and resets Utils.mWireLessScreenNum. push sets the URI and plays.
 * ShadowMediaPlayer supplies the duration and preparation delay, and time moves only as idle steps
 * the main looper. tearDown stops ServerInstance after each test.
 */
package com.hzy.platinum.media.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.cyrivia.castplus.Utils;
import com.cyrivia.util.SharePreferenceUtils;
import com.hzy.platinum.media.instance.ServerInstance;
import com.hzy.platinum.media.service.DLNAService;
import com.plutinosoft.platinum.ServerParams;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {

    /**
     * The song is played by ShadowMediaPlayer from the media info registered for this data source.
     */
    private static final String SONG = "http://127.0.0.1:9/song.mp3";
    private int port;

    @After
    public void tearDown() {
        ServerInstance.INSTANCE.stop();
    }

    private void soap(String action, String args) throws Exception {
        // Requires HTTP 200, then runs 100 ms of main-looper time so that work posted by the
        // request happens before the next step.
        assertEquals(200, post(action, args).getResponseCode());
        idle(100);
    }

    private HttpURLConnection post(String action, String args) throws Exception {
        // The response is not read here, so callers can check an error status and body themselves.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/AVTransport/control").openConnection();
        c.setDoOutput(true);
        // The header names the AVTransport service type and, after '#', the action, in quotes as
        // UPnP control requests carry it.
        c.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:AVTransport:1#" + action + "\"");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action
                    + " xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"><InstanceID>0</InstanceID>" + args
                    + "</u:" + action + "></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private void startRenderer() throws Exception {
        // Port 0 yields a free port, which is closed again so the renderer can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Set only around the service start, so this start picks up the port and later code does
        // not inherit it.
        System.setProperty("platinum.port", String.valueOf(port));
        Robolectric.buildService(DLNAService.class, new Intent()
                .putExtra(DLNAService.EXTRA_SERVER_PARAMS, new ServerParams("TV", true, "u-1"))).create().startCommand(0, 1);
        System.clearProperty("platinum.port");
        // Reset so each test counts pushed screens from zero.
        Utils.mWireLessScreenNum = 0;
    }

    /** A controller's push and Play; builds the player screen the app opened. */
    private ActivityController<AudioActivity> push(String song) throws Exception {
        soap("SetAVTransportURI", "<CurrentURI>" + song + "</CurrentURI>");
        soap("Play", "");
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(song, opened.getStringExtra(AudioActivity.EXTRA_URI));
        // 180000 ms long with a 1000 ms preparation delay, so the player shows 03:00 once
        // prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(180000, 1000));
        return Robolectric.buildActivity(AudioActivity.class, opened).setup();
    }

    /** Moves the clock in 100 ms steps, running what falls due at each. */
    private static void idle(long millis) {
        // Rounds up to whole steps: idle(600) runs six 100 ms steps, and idle(50) runs one.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void pushedUriPlaysWithPauseSeekAndStopFromTheController() throws Exception {
        // Frames (the turning disk) run as the clock moves, not all at once.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        startRenderer();
        soap("SetAVTransportURI", "<CurrentURI>" + SONG + "</CurrentURI><CurrentURIMetaData>&lt;DIDL-Lite&gt;&lt;item&gt;"
                + "&lt;dc:title&gt;Song&lt;/dc:title&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;</CurrentURIMetaData>");
        soap("Play", "<Speed>1</Speed>");
        // One pushed Play raises the counter and stores it under "wirelessscreennum".
        assertEquals(1, Utils.mWireLessScreenNum);
        assertEquals(1, SharePreferenceUtils.getInt(app, "wirelessscreennum", 0));

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SONG, opened.getStringExtra(AudioActivity.EXTRA_URI));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(180000, 1000));
        AudioActivity activity = Robolectric.buildActivity(AudioActivity.class, opened).setup().get();
        assertEquals(View.VISIBLE, activity.mAudioPlayerLoading.getVisibility());
        // Six seconds of clock cover the 1000 ms preparation and leave about 5 s of play, hence
        // progress above 3000.
        idle(6000);
        SeekBar seek = activity.mAudioPlayerSeek;
        assertEquals(View.GONE, activity.mAudioPlayerLoading.getVisibility());
        assertEquals("03:00", activity.mAudioPlayerDuration.getText().toString());
        assertTrue(seek.getProgress() > 3000);
        assertNotEquals("00:00", activity.mAudioPlayerPosition.getText().toString());
        assertNotEquals(0f, activity.mAudioPlayerImage.getRotation());

        activity.mAudioPlayerPlayPause.performClick();
        // 600 ms lets the pause settle before the progress and disc rotation are sampled; neither
        // may move over the next 2 s.
        idle(600);
        int paused = seek.getProgress();
        float rotation = activity.mAudioPlayerImage.getRotation();
        idle(2000);
        assertEquals(paused, seek.getProgress());
        assertEquals(rotation, activity.mAudioPlayerImage.getRotation(), 0f);
        activity.mAudioPlayerPlayPause.performClick();
        idle(2000);
        assertTrue(seek.getProgress() > paused + 1000);
        assertNotEquals(rotation, activity.mAudioPlayerImage.getRotation());

        int before = seek.getProgress();
        // A right key moves a SeekBar by its key increment, by default a twentieth of its max; the
        // test expects at least 9000.
        seek.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(600);
        assertTrue(seek.getProgress() >= before + 9000);

        soap("Stop", "");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSecondPushClosesThePlayingSongAndPlaysTheNewOne() throws Exception {
        startRenderer();
        ActivityController<AudioActivity> first = push(SONG);
        idle(2000);
        ActivityController<AudioActivity> second = push("http://127.0.0.1:9/second.mp3");
        // The first screen is finishing as soon as the second push is played.
        assertTrue(first.get().isFinishing());
        first.destroy(); // as the system does with a finished screen: its player is released
        idle(2000);
        // push already took both started intents, so no further activity may have been started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(second.get().mAudioPlayerSeek.getProgress() > 1000);
    }

    @Test
    public void aPushWithoutCurrentUriIsAFaultAndCountsNothing() throws Exception {
        startRenderer();
        // Metadata but no CurrentURI: the renderer answers HTTP 500 with error code 402 in the
        // body.
        HttpURLConnection c = post("SetAVTransportURI", "<CurrentURIMetaData></CurrentURIMetaData>");
        assertEquals(500, c.getResponseCode());
        assertTrue(new String(c.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("<errorCode>402<"));
        // Play after the failed push must start no screen and leave the counter at 0.
        soap("Play", "");
        assertEquals(0, Utils.mWireLessScreenNum);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
