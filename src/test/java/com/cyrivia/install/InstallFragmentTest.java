/*
 * Robolectric tests for the app-center list. setUp starts a stub HTTP server, puts its address in
 * the cyrivia.server property and fakes two installed packages. Each test then opens
 * MainFraActivity on the list page. Because the server answers on another thread, tests pump the
 * main looper with waitFor or step loops until rows, toasts or started intents appear. A download
 * is judged by the ACTION_VIEW intent that started() pulls from the activity's start queue, and a
 * launch by an intent with no action. tearDown stops whichever server the test last started and
 * clears the property.
 */
package com.cyrivia.install;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrivia.castplus.MainFraActivity;
import com.cyrivia.castplus.R;
import com.cyrivia.castplus.Utils;
import com.cyrivia.stub.StubServer;
import com.cyrivia.util.SharePreferenceUtils;
import com.hzy.platinum.media.view.MyProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallFragmentTest {

    private StubServer server;
    private Activity activity;
    private RecyclerView rv;

    @Before
    public void setUp() throws Exception {
        // A fresh server over the stubs/www tree. Tests that need other content stop it and start
        // their own, then store that one in this field so tearDown stops the right server.
        server = StubServer.start(0, new File("stubs/www"));
        System.setProperty("cyrivia.server", server.address());
        Context ctx = RuntimeEnvironment.getApplication();
        SharePreferenceUtils.putString(ctx, "appmallisshow", "appmallshow");
        install(ctx, "com.cyrivia.demo.notes", 1);   // server: 1, current
        install(ctx, "com.cyrivia.demo.weather", 1); // server: 2, older
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("cyrivia.server");
    }

    @Test
    public void listsServedAppsAndDownloadsAnAbsentOneToTheInstaller() throws Exception {
        openAppCenter();
        // Three rows: the two faked packages, plus one that the server lists but the device lacks.
        waitFor(() -> rv.getChildCount() == 3);
        assertEquals("Notes 已安装", item(0));
        assertEquals("Weather 待更新", item(1));
        assertEquals("Video 未安装", item(2));
        // Row 2's icon loads separately from the list, so the test waits for the image before
        // clicking.
        waitFor(() -> ((ImageView) rv.getChildAt(2).findViewById(R.id.item_image)).getDrawable() != null);

        click(2);
        MyProgressBar bar = rv.getChildAt(2).findViewById(R.id.item_progress);
        List<Integer> seen = new ArrayList<>();
        Intent view = null;
        // Runs one main-looper task per step instead of idling, so each posted progress update is
        // seen on its own; idling could apply several at once and jump straight to 100. There are
        // up to 4000 steps of at least 5 ms each, about 20 s, and the loop stops as soon as an
        // ACTION_VIEW intent is found.
        for (int i = 0; i < 4000 && view == null; i++) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).runOneTask();
            // Records a value only while the bar is visible and only when it differs from the last
            // one recorded, so repeats collapse: updates 0, 0, 40, 100 give [0, 40, 100].
            if (bar.getVisibility() == View.VISIBLE && (seen.isEmpty() || seen.get(seen.size() - 1) != bar.getProgress())) {
                seen.add(bar.getProgress());
            }
            view = started(Intent.ACTION_VIEW);
        }
        assertNotNull(view);
        // Needs at least two distinct values ending at 100, and each later value strictly above
        // the one before, so progress never went backwards.
        assertTrue(seen.toString(), seen.size() > 1 && seen.get(seen.size() - 1) == 100);
        for (int i = 1; i < seen.size(); i++) assertTrue(seen.toString(), seen.get(i) > seen.get(i - 1));
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertEquals("application/vnd.android.package-archive", view.getType());
        // The installer intent points at the downloaded file, whose size must equal that of the
        // served APK.
        assertEquals(new File("stubs/www/app/apk/video.apk").length(), new File(view.getData().getPath()).length());
    }

    @Test
    public void clickOnAnAppPastTheFirstScreenDownloadsItToTheInstaller() throws Exception {
        server.stop();
        // Serves its own tree: 23 list entries that all download the same APK and whose packages
        // are not installed.
        File root = Files.createTempDirectory("www").toFile();
        Files.createDirectories(new File(root, "app/apk").toPath());
        Files.copy(new File("stubs/www/app/apk/video.apk").toPath(), new File(root, "app/apk/video.apk").toPath());
        StringBuilder list = new StringBuilder("{\"data\": [");
        for (int i = 0; i < 23; i++) {
            list.append(i == 0 ? "" : ",").append("{\"appName\": \"App").append(i).append("\", \"packageName\": \"com.cyrivia.demo.app")
                    .append(i).append("\", \"appDownload\": \"{server}/app/apk/video.apk\", \"versionCode\": 1}");
        }
        Files.write(new File(root, "app/OurAppUpdateANDIMG").toPath(), list.append("]}").toString().getBytes());
        server = StubServer.start(0, root);
        System.setProperty("cyrivia.server", server.address());
        openAppCenter();
        waitFor(() -> rv.getChildCount() > 0);
        // Position 20 lies past the rows first laid out, so this checks that a row created by
        // scrolling also reacts to a click.
        rv.scrollToPosition(20);
        waitFor(() -> rv.findViewHolderForAdapterPosition(20) != null);
        View v = rv.findViewHolderForAdapterPosition(20).itemView;
        assertTrue(v.requestFocus());
        v.performClick();
        Intent view = null;
        for (int i = 0; i < 4000 && view == null; i++) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).runOneTask();
            view = started(Intent.ACTION_VIEW);
        }
        assertNotNull(view);
    }

    @Test
    public void clickOnInstalledCurrentAppLaunchesIt() throws Exception {
        openAppCenter();
        waitFor(() -> rv.getChildCount() == 3);
        View notes = rv.getChildAt(0).findViewById(R.id.item_linear);
        assertTrue(notes.requestFocus());
        rv.getAdapter().notifyItemChanged(1); // Weather, which needs an update, binds again after Notes took focus
        // Lets the work posted by the rebind run before the click.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        notes.performClick();
        // The launch intent has a component and no action, so started(null) picks it out.
        Intent launch = started(null);
        assertEquals(new ComponentName("com.cyrivia.demo.notes", "com.cyrivia.demo.notes.Main"), launch.getComponent());
    }

    @Test
    public void offlineShowsNoNetworkButtonAndRefusedListToasts() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks every known network disconnected and stops the server, so both the connectivity
        // check and the list request fail.
        for (NetworkInfo info : cm.getAllNetworkInfo()) shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        server.stop();
        openAppCenter();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_no_net).getVisibility());
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(0, rv.getChildCount());
    }

    @Test
    public void errorAnswerToTheListToasts() throws Exception {
        server.stop();
        server = StubServer.start(0, Files.createTempDirectory("www").toFile()); // no list: answered 404
        System.setProperty("cyrivia.server", server.address());
        openAppCenter();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(0, rv.getChildCount());
    }

    private void openAppCenter() {
        // Set before the activity is built, so the value is in place while it is created; the
        // pager is then moved to page 4 by hand.
        Utils.current_fragment = 3;
        activity = Robolectric.setupActivity(MainFraActivity.class);
        ((ViewPager) activity.findViewById(R.id.vp)).setCurrentItem(4);
        rv = activity.findViewById(R.id.recyclerView);
    }

    private String item(int i) {
        View v = rv.getChildAt(i);
        // Returns the row's text as "name status", for example "Notes 已安装".
        return ((TextView) v.findViewById(R.id.item_text)).getText() + " " + ((TextView) v.findViewById(R.id.tv_ins)).getText();
    }

    private void click(int i) {
        View v = rv.getChildAt(i).findViewById(R.id.item_linear);
        assertTrue(v.requestFocus());
        v.performClick();
    }

    /** The next started activity with this action (null: one without), skipping others such as the update screen. */
    private Intent started(String action) {
        // Drains the start queue. Intents that don't match are consumed and lost, so a later call
        // cannot see them, and null comes back once the queue is empty.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (action == null ? i.getAction() == null : action.equals(i.getAction())) return i;
        }
        return null;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1500 rounds, each sleeping 10 ms of real time for the server thread and moving the
        // looper clock 20 ms. The final assert fails the test if done never held.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Registers pkg with versionCode and adds a pkg.Main activity with a MAIN/LAUNCHER filter, so
     * a launch intent for the package resolves to pkg.Main, which the launch test checks.
     */
    private static void install(Context ctx, String pkg, int versionCode) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }
}
