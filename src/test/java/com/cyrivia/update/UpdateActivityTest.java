/*
 * Robolectric tests for the self-update flow. A stub server serves a version file and an APK, and
 * MainFraActivity is launched; launchUpdate catches any intent it starts for UpdateActivity and
 * builds that screen from it. Tests then click the screen's buttons and pump the main looper with
 * await while the download runs on another thread. A test that needs other server content writes
 * its version file into the TemporaryFolder.
 */
package com.cyrivia.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrivia.castplus.MainFraActivity;
import com.cyrivia.castplus.R;
import com.cyrivia.stub.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    /**
     * The served APK; the downloaded copy must match it byte for byte.
     */
    private static final String APK = "stubs/www/file/zyftp/ZYUpdate/NewLinkApp/BirdCastPlus.apk";

    @Rule
    public TemporaryFolder www = new TemporaryFolder();

    private StubServer server;

    /**
     * Each test calls this before launching, so the server field is set by the time tearDown stops
     * it.
     */
    private void serve(File root) throws Exception {
        server = StubServer.start(0, root);
        System.setProperty("cyrivia.server", server.address());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until done holds (the server answers on another thread). */
    private static boolean await(BooleanSupplier done) throws Exception {
        // Up to 500 rounds of 20 ms, about 10 s. It returns the final check instead of asserting,
        // so launchUpdate can report a missing screen as null.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    /** Launches the app and returns the update screen it opens, or null. */
    private UpdateActivity launchUpdate() throws Exception {
        MainFraActivity main = Robolectric.buildActivity(MainFraActivity.class).setup().get();
        // A one-element array, because the lambda can only capture effectively final locals.
        Intent[] update = new Intent[1];
        await(() -> {
            // Drains every started intent and keeps the last one aimed at UpdateActivity.
            for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (new ComponentName(main, UpdateActivity.class).equals(i.getComponent())) update[0] = i;
            }
            return update[0] != null;
        });
        // The screen is built from the captured intent, so it gets whatever MainFraActivity put
        // into that intent.
        return update[0] == null ? null : Robolectric.buildActivity(UpdateActivity.class, update[0]).setup().get();
    }

    @Test
    public void newerVersionOpensUpdateWhichDownloadsAndInstalls() throws Exception {
        serve(new File("stubs/www"));
        UpdateActivity activity = launchUpdate();
        assertNotNull(activity);
        View install = activity.findViewById(R.id.install);
        // The install button stays hidden until a download completes.
        assertEquals(View.GONE, install.getVisibility());

        activity.findViewById(R.id.positive).performClick();
        assertTrue(await(() -> install.getVisibility() == View.VISIBLE));
        File saved = activity.mFile;
        assertEquals(activity.getFilesDir(), saved.getParentFile()); // not shared storage that other apps write
        assertArrayEquals(Files.readAllBytes(new File(APK).toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals(activity.getString(R.string.download_success), ((TextView) activity.findViewById(R.id.message)).getText().toString());

        install.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The APK is offered as a content URI through the app's file provider, not as a file path.
        assertEquals("content://com.cyrivia.castplus.fileprovider/files/BirdCastPlus.apk", intent.getData().toString());
    }

    @Test
    public void sameVersionStaysOnMainScreen() throws Exception {
        Files.write(www.newFolder("file", "zyftp", "ZYUpdate", "NewLinkApp").toPath().resolve("BirdCastPlus.json"),
                "{\"versionCode\": 1}".getBytes());
        serve(www.getRoot());
        // A served versionCode of 1 opens no update screen; await runs its full 10 s or so before
        // null comes back.
        assertNull(launchUpdate());
    }

    @Test
    public void refusedOrFailedDownloadToastsAndCancelCloses() throws Exception {
        Files.write(www.newFolder("file", "zyftp", "ZYUpdate", "NewLinkApp").toPath().resolve("BirdCastPlus.json"),
                "{\"versionCode\": 2}".getBytes());
        serve(www.getRoot()); // no APK: the download is answered 404
        UpdateActivity activity = launchUpdate();
        View positive = activity.findViewById(R.id.positive);
        positive.performClick();
        assertTrue(await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(activity.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
        // After a failure the positive button is enabled again and cancel is shown, so the user
        // can retry.
        assertTrue(positive.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.negtive).getVisibility());

        // Clears the first toast, so the await below only sees the one from the retry. With the
        // server stopped, the retry fails by a refused connection instead of a 404.
        ShadowToast.reset();
        server.stop();
        positive.performClick();
        assertTrue(await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(activity.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.negtive).performClick();
        assertTrue(activity.isFinishing());
    }
}
