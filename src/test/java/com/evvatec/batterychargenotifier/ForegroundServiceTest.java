/*
 * Checks ForegroundService end to end. Starting it posts a foreground status notification built
 * from the battery broadcast and registers its power and screen receivers. A power-disconnect
 * broadcast rewrites that notification's text, and destroy shuts the update thread and unregisters
 * both receivers. Screen off and on broadcasts stop the thread and then replace it. The thread is
 * a static field of ForegroundService, so @After stops it and keeps it from carrying into the next
 * test.
 */
package com.evvatec.batterychargenotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopUpdates() {
        ForegroundService.stopPeriodNotificationUpdate();
    }

    /**
     * Lists receivers registered on the application context, where the service's registrations are
     * expected to land.
     */
    private List<BroadcastReceiver> registeredReceivers() {
        List<BroadcastReceiver> receivers = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
            receivers.add(wrapper.getBroadcastReceiver());
        return receivers;
    }

    /**
     * Throws a NullPointerException if the notification has no EXTRA_TEXT.
     */
    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void postsStatusAndListensForPowerAndScreenWhileRunning() {
        // With the short Battery.set, 85 on AC gives "Charging, 85%, 31.5℃": 315 tenths of a
        // degree is 31.5.
        Battery.set(app, 85, BatteryManager.BATTERY_PLUGGED_AC);
        // create() followed by one startCommand is what a startService call does.
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class,
                new Intent(app, ForegroundService.class)).create().startCommand(0, 1);

        Notification status = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(Util.NOTIFICATION_CHANNEL_FOREGROUND_SERVICE_CHANNEL_ID, status.getChannelId());
        assertEquals("Charging, 85%, 31.5\u2103", text(status));
        List<BroadcastReceiver> own = List.of(service.get().powerConnectionReceiver, service.get().screenOnOffReceiver);
        assertTrue(registeredReceivers().containsAll(own));

        // The battery is changed before the disconnect so the refresh has new values to show: 86
        // unplugged becomes "Discharging, 86%".
        Battery.set(app, 86, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // Broadcasts are queued on the main looper; idle() delivers them.
        shadowOf(Looper.getMainLooper()).idle();
        // Read back through NotificationManager under the service's notification id, which the
        // refresh replaces.
        assertEquals("Discharging, 86%, 31.5\u2103",
                text(shadowOf(app.getSystemService(NotificationManager.class))
                        .getNotification(ForegroundService.FOREGROUND_SERVICE_NOTIFICATION_ID)));

        service.destroy();
        assertTrue(ForegroundService.notificationUpdateThread.shutdown);
        assertFalse(registeredReceivers().contains(own.get(0)));
        assertFalse(registeredReceivers().contains(own.get(1)));
    }

    @Test
    public void screenOffStopsPeriodicUpdateAndScreenOnStartsIt() {
        Battery.set(app, 85, 0);
        // Only create(), with no start command: the update thread is already running after
        // onCreate.
        Robolectric.buildService(ForegroundService.class).create();
        // The reference is kept to tell the old thread from the one made after screen on.
        NotificationUpdateThread running = ForegroundService.notificationUpdateThread;
        assertTrue(running.isAlive());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen off sets shutdown on that same thread object.
        assertTrue(running.shutdown);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen on starts a new thread object instead of reusing the stopped one, since a Java
        // Thread cannot be started twice.
        assertNotSame(running, ForegroundService.notificationUpdateThread);
        assertTrue(ForegroundService.notificationUpdateThread.isAlive());
    }
}
