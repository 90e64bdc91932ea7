package com.cyrivia.castplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrivia.stub.StubServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host: the stand-in server on this machine (the cyrivia.server setting
 * points at it), then the LAUNCHER activity and the services the app starts, keeping the main looper going for -Drun.seconds=N
 * seconds; prints what the screen shows and writes a PNG of it. Not part of the test run:
 * `mvn -Prun test -Drun.seconds=N`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class AppRunner {

    @Test
    public void run() throws Exception {
        int seconds = Integer.getInteger("run.seconds", 10);
        StubServer server = StubServer.start(0, new File("stubs/www"));
        System.setProperty("cyrivia.server", server.address());
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("[run] server " + server.address() + "; launching " + cls.getName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        Activity activity = controller.get();
        // The box's network is up: the system keeps that broadcast sticky for each new receiver.
        ctx.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (System.nanoTime() < end && !activity.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // The host creates each service the app starts.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                System.out.println("[run] starting service " + service.getComponent().getClassName());
                Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                        .asSubclass(Service.class), service).create().startCommand(0, 1);
            }
            Thread.sleep(16);
        }
        Intent next = shadowOf(activity).peekNextStartedActivity();
        System.out.println("[run] screen shows:");
        print(activity.getWindow().getDecorView(), "  ");
        System.out.println("[run] next started activity: " + (next == null ? "none" : next.getComponent()));
        System.out.println("[run] usage uploads recorded: " + server.uploads());
        File shot = new File(System.getProperty("run.screenshot", "target/run-screen.png"));
        Screens.writePng(activity.getWindow().getDecorView(), shot);
        System.out.println("[run] screenshot " + shot.getAbsolutePath());
        controller.pause().stop().destroy();
        server.stop();
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
