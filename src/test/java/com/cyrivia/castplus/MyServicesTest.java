/*
 * Robolectric checks of how MyServices reacts to connectivity broadcasts, and of its delayed usage
 * upload. network() sets or clears the active Wi-Fi network, broadcasts CONNECTIVITY_ACTION and
 * idles the main looper. MyServices has handled the change before the checks read which services
 * were started or stopped. Each test talks to a StubServer whose address is published in the
 * cyrivia.server property. tearDown stops the server, clears the property and stops the shared
 * renderer, so the next test starts from IDLE.
 */
package com.cyrivia.castplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cyrivia.stub.StubServer;
import com.cyrivia.util.SharePreferenceUtils;
import com.cyrivia.wiredprojection.PlayerActivity;
import com.hzy.platinum.media.instance.ServerInstance;
import com.hzy.platinum.media.service.DLNAService;
import com.plutinosoft.platinum.ServerParams;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MyServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0, new File("stubs/www"));
        System.setProperty("cyrivia.server", server.address());
        // Created with no start command; the tests drive it only through broadcasts.
        Robolectric.buildService(MyServices.class).create();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("cyrivia.server");
        ServerInstance.INSTANCE.stop();
    }

    private void network(boolean up) {
        // A null active network is what offline means here.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStarted() {
        Intent intent = shadowApp.getNextStartedService();
        // Consumes the next started-service intent, so successive calls walk the start order.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void networkUpStartsDlnaAndSinkUnderAStableName_downStopsDlna() {
        network(true);
        // Peeked before being consumed, so its extras can be read below.
        Intent dlna = shadowApp.peekNextStartedService();
        assertEquals(DLNAService.class.getName(), nextStarted());
        assertEquals(SinkTesterService.class.getName(), nextStarted());
        ServerParams params = (ServerParams) dlna.getSerializableExtra(DLNAService.EXTRA_SERVER_PARAMS);
        String mac = Utils.getMac();
        // The name is CastPlus plus MAC characters 12-13 and 15 onward, or 0001 without a MAC:
        // AA:BB:CC:DD:EE:FF gives CastPlusEEFF.
        assertEquals("CastPlus" + (mac == null ? "0001" : mac.substring(12, 14) + mac.substring(15)),
                params.getFriendlyName());

        // DLNAService really runs here, so the renderer is RUNNING. A second network-up then
        // restarts only the sink, not DLNA.
        ServiceController<DLNAService> running = Robolectric.buildService(DLNAService.class, dlna).create().startCommand(0, 1);
        network(true);
        assertEquals(SinkTesterService.class.getName(), nextStarted());
        assertNull(nextStarted());

        // Network down stops DLNAService, and destroy completes what the system would then do.
        network(false);
        assertEquals(DLNAService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        running.destroy();

        // A restart keeps the friendly name and UUID, so controllers see the same device.
        network(true);
        ServerParams again = (ServerParams) shadowApp.getNextStartedService().getSerializableExtra(DLNAService.EXTRA_SERVER_PARAMS);
        assertEquals(params.getFriendlyName(), again.getFriendlyName());
        assertEquals(params.getUuid(), again.getUuid());
    }

    @Test
    public void uploadAfterDelaySendsCountersAndZeroesThem_notOffline() throws Exception {
        // Each created PlayerActivity counts one wired screen session, both in memory and in
        // preferences.
        Robolectric.buildActivity(PlayerActivity.class).create();
        Robolectric.buildActivity(PlayerActivity.class).create();
        assertEquals(2, Utils.mWiredScreenNum);
        assertEquals(2, SharePreferenceUtils.getInt(app, "wiredscreennum", 0));

        // Up then down before the delay: after 15 s, no upload has been sent while offline.
        network(true);
        network(false);
        // idleFor moves the looper clock past the upload delay, and the sleep gives any background
        // sender time to act.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Thread.sleep(1000);
        assertTrue(server.uploads().isEmpty());

        network(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // The upload runs off the main thread, so this polls up to 20 s for the counter to reach
        // zero.
        for (int i = 0; i < 400 && Utils.mWiredScreenNum != 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(server.uploads().get(0).contains("\"wired_same_screen\":2"));
        assertEquals(0, Utils.mWiredScreenNum);
        // The default of -1 shows the key was written as 0, not removed.
        assertEquals(0, SharePreferenceUtils.getInt(app, "wiredscreennum", -1));
    }
}
