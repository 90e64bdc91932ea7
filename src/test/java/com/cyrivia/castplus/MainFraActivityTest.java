/*
 * Robolectric checks of MainFraActivity, the tabbed main screen. They cover D-pad paging with tab
 * highlights, and the hidden app-center tab unlocked by a run of center presses and kept for later
 * launches. They also cover the offline route to Wi-Fi settings, repeated storage permission
 * requests, and deletion of the last download when a package is added. setUp points the update
 * server at a refused local port and resets the static page and key-count state, so each launch
 * starts on page 0 with no presses counted.
 */
package com.cyrivia.castplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cyrivia.download.DownloadManager;
import com.cyrivia.download.OnDownloadListener;
import com.cyrivia.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainFraActivityTest {

    private ActivityController<MainFraActivity> controller;
    private MainFraActivity activity;

    @Before
    public void setUp() {
        // No update server: the launch check is refused on this machine.
        System.setProperty("cyrivia.server", "http://127.0.0.1:1");
        Utils.current_fragment = 0;
        Utils.appMallKeyCount = 0;
    }

    private void launch() {
        // setup drives the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(MainFraActivity.class).setup();
        activity = controller.get();
    }

    private void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Idling runs the work posted by the key handling before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        // Drains every started-activity intent in order, so a later call sees only newer starts.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) actions.add(i.getAction());
        return actions;
    }

    private ViewPager pager() {
        return activity.findViewById(R.id.vp);
    }

    private void assertTab(int id, int drawable, boolean focused) {
        TextView tab = activity.findViewById(id);
        // getCreatedFromResId names the drawable the background was loaded from. The focused tab
        // has white text, the others black.
        assertEquals(drawable, shadowOf(tab.getBackground()).getCreatedFromResId());
        assertEquals(focused ? Color.WHITE : Color.BLACK, tab.getCurrentTextColor());
    }

    @Test
    public void startsOnCastTabAndDpadPagesWithHighlight() {
        launch();
        assertEquals(0, pager().getCurrentItem());
        assertTab(R.id.tv_cast, R.drawable.cast2, true);
        assertTab(R.id.tv_wireless, R.drawable.wirelesspalyer, false);
        // The app-center tab stays hidden until unlocked.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_appcenter).getVisibility());

        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Two presses move from page 0 to page 2, and Utils.current_fragment follows the pager.
        assertEquals(2, pager().getCurrentItem());
        assertEquals(2, Utils.current_fragment);
        assertTab(R.id.tv_wired, R.drawable.wiredplayerfous, true);
        // Leaving page 0 swaps the cast tab to cast1, while the wireless tab keeps one drawable
        // either way.
        assertTab(R.id.tv_cast, R.drawable.cast1, false);
        assertTab(R.id.tv_wireless, R.drawable.wirelesspalyer, false);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTab(R.id.tv_nfc, R.drawable.nfcplayerfous, true);
        assertTab(R.id.tv_wired, R.drawable.wiredplayer, false);

        // Back, then the next resume returns to page 0.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A pause and resume alone bring the pager back to page 0 after Back.
        controller.pause().resume();
        assertEquals(0, pager().getCurrentItem());
        assertTab(R.id.tv_cast, R.drawable.cast2, true);
    }

    @Test
    public void fourCenterPressesInARowUnlockAppCenterForLaterLaunches() {
        launch();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_ENTER);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Down breaks the run after three counted presses (ENTER counts like DPAD_CENTER), so
        // counting starts over.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Three presses in the new run are not enough: four pages remain.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_appcenter).getVisibility());
        assertEquals(4, pager().getAdapter().getCount());

        // The fourth press in a row unlocks the tab. The pager grows from 4 to 5 pages and stays
        // on the cast tab.
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_appcenter).getVisibility());
        assertEquals(5, pager().getAdapter().getCount());
        assertTab(R.id.tv_cast, R.drawable.cast2, true);
        // Robolectric's default network is connected, so these center presses must not open Wi-Fi
        // settings.
        assertFalse(startedActions().contains(Settings.ACTION_WIFI_SETTINGS)); // online

        // A full teardown and a fresh launch show that the unlock outlives the activity instance.
        controller.pause().stop().destroy();
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_appcenter).getVisibility());
        assertEquals(5, pager().getAdapter().getCount());
    }

    @Test
    public void centerWhileOfflineOpensWifiSettingsAndReturnsToCastPage() {
        Context app = RuntimeEnvironment.getApplication();
        // Every network known to the shadow ConnectivityManager is marked disconnected before
        // launch, so the activity starts offline.
        for (NetworkInfo info : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_net).getVisibility());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // On page 1, a center press while offline opens Wi-Fi settings and the pager returns to
        // page 0.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(startedActions().contains(Settings.ACTION_WIFI_SETTINGS));
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    public void asksStoragePermissionsAgainWhileWriteIsDeniedUntilNotToBeAskedAgain() {
        // A rationale for WRITE marks the denial as one the system would still let the app ask
        // about.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        launch();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // The first request uses code 0 and lists WRITE, then READ.
        assertEquals(0, first.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(first.requestedPermissions));

        // WRITE denied while its rationale is shown triggers a new request.
        answerPermissions(first.requestedPermissions, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, second);
        // WRITE granted with READ denied brings no new request: only a WRITE denial repeats it.
        answerPermissions(second.requestedPermissions, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertSame(second, shadowOf(activity).getLastRequestedPermission());

        // "Don't ask again", or a system that never asks: a denial ends the requests.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        answerPermissions(second.requestedPermissions, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        assertSame(second, shadowOf(activity).getLastRequestedPermission());
    }

    /** The user's answer to the permission dialog, as the system returns it. */
    private void answerPermissions(String[] names, int... results) {
        // Robolectric delivers permission answers as an activity result under this internal
        // who-string, with names and results as extras. Request code 0 matches the activity's
        // request.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 0, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void packageAddedDeletesTheLastDownload() throws Exception {
        StubServer server = StubServer.start(0, new File("stubs/www"));
        try {
            launch();
            boolean[] saved = new boolean[1];
            DownloadManager.getInstance().startDownload(server.address() + "/file/zyftp/ZYUpdate/NewLinkApp/BirdCastPlus.apk", new OnDownloadListener() {
                public void onProgress(int progress) {}
                public void onException() {}
                public void onSuccess() { saved[0] = true; }
                public void onFailed() {}
                public void onPaused() {}
                public void onCanceled() {}
            });
            // Polls up to 1000 x 20 ms = 20 s, idling the main looper so the download's callbacks,
            // including onSuccess, can run.
            for (int i = 0; i < 1000 && !saved[0]; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            File file = new File(DownloadManager.getInstance().getDownloadFilePath());
            assertTrue(file.exists());
            // The added package is some other app, and the last download is still deleted.
            activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(file.exists());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }
}
