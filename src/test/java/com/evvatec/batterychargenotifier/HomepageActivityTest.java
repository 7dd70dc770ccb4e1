/*
 * Drives HomepageActivity through Robolectric. It covers the values shown for a given battery
 * broadcast and the state-change record kept in SHARED_SETTINGS. It checks first-launch work
 * (version code, channels, monitoring alarm, foreground service) and a later launch that keeps an
 * older stored state change. It also covers redraw by the update thread, the temperature unit
 * toggle, the do-not-remind button and the settings menu item. Each test sends the battery
 * broadcast before launch(), and tearDown ends the activity lifecycle and stops the static
 * notification update thread.
 */
package com.evvatec.batterychargenotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomepageActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until launch() runs; tearDown uses it to pause, stop and destroy the activity.
     */
    private ActivityController<HomepageActivity> controller;

    private HomepageActivity launch() {
        controller = Robolectric.buildActivity(HomepageActivity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        ForegroundService.stopPeriodNotificationUpdate();
    }

    /**
     * Throws a ClassCastException if the id does not belong to a TextView.
     */
    private static String text(HomepageActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstLaunchShowsPluggedBatteryStoresStateAndStartsMonitoringAndService() {
        Battery.set(app, 53, BatteryManager.BATTERY_PLUGGED_AC);
        HomepageActivity activity = launch();

        assertEquals("53", text(activity, R.id.levelValue));
        // The default 4123 mV is shown as volts with three decimals, and 315 tenths as 31.5℃.
        assertEquals("4.123V", text(activity, R.id.voltageValue));
        assertEquals("31.5\u2103", text(activity, R.id.temperatureValue));
        assertEquals("Good", text(activity, R.id.healthValue));
        assertEquals("Li-ion", text(activity, R.id.technologyValue));
        // The plug type appears in parentheses only while plugged; the next test shows plain
        // "Discharging".
        assertEquals("Charging (AC)", text(activity, R.id.statusValue));
        // With nothing stored, the launch itself becomes the state change: it starts from the
        // current 53%, and 0 minutes have passed.
        assertEquals("Charging since 53%, for 0h 0m", text(activity, R.id.lastStateChangeTimeInfo));

        SharedPreferences shared = app.getSharedPreferences(HomepageActivity.SHARED_SETTINGS, Context.MODE_PRIVATE);
        // The key was absent, which makes this a first launch and the code gets written. The next
        // test presets the code and sees no monitoring alarm, so only a first launch schedules
        // one.
        assertEquals(68, shared.getInt(PackageManagementReceiver.CURRENT_PACKAGE_VERSION_CODE_KEY, 0));
        assertEquals("53%", shared.getString(HomepageActivity.LAST_STATE_CHANGE_BATTERY_LEVEL, null));
        // Four channels: high level, low level, downtime and foreground service.
        assertEquals(4, app.getSystemService(NotificationManager.class).getNotificationChannels().size());
        // The alarm's PendingIntent targets MyReceiver, the periodic battery check.
        assertEquals(MyReceiver.class.getName(), shadowOf(shadowOf(app.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void onBatteryShowsStatusWithoutPlugTypeAndLaterLaunchKeepsState() {
        // 93,780,000 ms is 1563 minutes, that is 26 h 3 min, which the activity shows as "1d 2h
        // 3m". The preset code keeps this from counting as a first launch.
        app.getSharedPreferences(HomepageActivity.SHARED_SETTINGS, Context.MODE_PRIVATE).edit()
                .putInt(PackageManagementReceiver.CURRENT_PACKAGE_VERSION_CODE_KEY, 68)
                .putLong(HomepageActivity.LAST_STATE_CHANGE_TIME, System.currentTimeMillis() - 93_780_000L)
                .putString(HomepageActivity.LAST_STATE_CHANGE_BATTERY_LEVEL, "57%").commit();
        Battery.set(app, 42, 0);
        HomepageActivity activity = launch();

        assertEquals("Discharging", text(activity, R.id.statusValue));
        // The stored 57% is shown, not the current 42%, because no new state change was recorded.
        assertEquals("Discharging since 57%, for 1d 2h 3m", text(activity, R.id.lastStateChangeTimeInfo));
        // No monitoring alarm on a later launch, though the foreground service is still started.
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void updateThreadRedrawsWhileResumed() throws InterruptedException {
        Battery.set(app, 85, 0);
        HomepageActivity activity = launch();
        // Changed after launch, so only the activity's update thread can bring 50 onto the screen.
        Battery.set(app, 50, 0);

        // Polls for up to 50 × 100 ms = 5 s. Each round idles the main looper so UI updates posted
        // by the thread get to run.
        for (int i = 0; i < 50 && !"50".equals(text(activity, R.id.levelValue)); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("50", text(activity, R.id.levelValue));
    }

    @Test
    public void temperatureTapSwitchesUnit() {
        Battery.set(app, 85, 0);
        HomepageActivity activity = launch();

        // Each click toggles the unit: 31.5 × 9/5 + 32 = 88.7℉, and a second click returns to ℃.
        activity.findViewById(R.id.temperatureValue).performClick();
        assertEquals("88.7\u2109", text(activity, R.id.temperatureValue));
        activity.findViewById(R.id.temperatureValue).performClick();
        assertEquals("31.5\u2103", text(activity, R.id.temperatureValue));
    }

    @Test
    public void doNotRemindAgainShownWhileRepeatAlarmPendingAndTapCancelsIt() {
        Battery.set(app, 85, BatteryManager.BATTERY_PLUGGED_AC);
        HomepageActivity activity = launch();
        // With no repeat alarm pending, the button is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.doNotRemindAgainButton).getVisibility());

        Util.startNotificationAlarm(app, 60);
        // Button visibility is only re-evaluated by updateHomepage, so it is called directly
        // instead of waiting for the update thread.
        activity.updateHomepage();
        View button = activity.findViewById(R.id.doNotRemindAgainButton);
        assertEquals(View.VISIBLE, button.getVisibility());

        // The click disables the button at once and cancels the repeat alarm. The loop then checks
        // that every alarm left goes to MyReceiver, and it also passes when none is left.
        button.performClick();
        assertFalse(button.isEnabled());
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            assertEquals(MyReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // After the next refresh the button is hidden again, since no repeat alarm is pending.
        activity.updateHomepage();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.doNotRemindAgainButton).getVisibility());
    }

    @Test
    public void settingsMenuItemOpensSettings() {
        Battery.set(app, 85, 0);
        HomepageActivity activity = launch();

        // The menu item opens SettingsActivity.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
