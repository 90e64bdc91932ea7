/*
 * Starts DLNAService with server parameters and checks the ServerInstance singleton runs under an
 * ongoing notification that shows the server name and opens the app's launch intent when tapped.
 * Destroying the service must bring ServerInstance back to IDLE and leave no notification.
 */
package com.hzy.platinum.media.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.hzy.platinum.media.instance.NotificationHelper;
import com.hzy.platinum.media.instance.ServerInstance;
import com.plutinosoft.platinum.ServerParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class DLNAServiceTest {

    @Test
    public void startRunsTheRendererUnderANotification_destroyStopsBoth() {
        // The name passed here is the text the notification must show below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DLNAService.class)
                .putExtra(DLNAService.EXTRA_SERVER_PARAMS, new ServerParams("Living room", true, "u-1"));
        // Creating the service and then delivering one start command follows the order the system
        // uses.
        ServiceController<DLNAService> service = Robolectric.buildService(DLNAService.class, intent).create().startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf(NotificationHelper.INSTANCE.getManager());
        assertEquals(ServerInstance.State.RUNNING, ServerInstance.INSTANCE.getState());
        // Only the first notification is checked; the size check after destroy shows it was
        // removed.
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Living room", notification.extras.getString(Notification.EXTRA_TEXT));
        // Masking with the flag ignores whatever other flags the notification has.
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags & Notification.FLAG_ONGOING_EVENT);
        // A tap brings the running app to the front the way the launcher does.
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().filterEquals(RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())));

        // Destroy alone has to stop the renderer and cancel the notification for both checks below
        // to pass.
        service.destroy();
        assertEquals(ServerInstance.State.IDLE, ServerInstance.INSTANCE.getState());
        assertEquals(0, notifications.size());
    }
}
