/*
 * Exercises Util's monitoring and notification paths through Robolectric's alarm and notification
 * shadows. The MyReceiver check either posts a high or low notification at its thresholds or
 * schedules itself again. Util.notify posts the level text, shows a toast and, as the preferences
 * allow, schedules a NotificationAlarmReceiver repeat. Quiet hours route posts to the downtime
 * channel, dismissal cancels the repeat, and a power disconnect records a state change and
 * restarts monitoring. Channels are created before each test, and the default time zone is
 * restored after each one because setLocalTime changes it for the whole process.
 */
package com.evvatec.batterychargenotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Monitoring alarm, battery notification, repeat reminder, dismissal and plug events. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    private static final int AC = BatteryManager.BATTERY_PLUGGED_AC;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a fresh instance per test, so these shadows and the captured zone belong to
     * that test.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Captured before any test moves the default zone.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    @Before
    public void createChannels() {
        Util.createNotificationChannels(app);
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    /** Sets the local time of day to hour:minute by moving the default time zone. */
    private static void setLocalTime(int hour, int minute) {
        long day = 24 * 60 * 60 * 1000L;
        // This is the target time of day minus the current UTC time of day, wrapped into [0, day).
        // For example, at 10:00 UTC a target of 23:30 gives 13.5 h.
        long offset = Math.floorMod((hour * 60 + minute) * 60 * 1000L - System.currentTimeMillis() % day, day);
        // Offsets past half a day are turned negative to stay within ±12 h, so 13.5 h becomes
        // -10.5 h. Twelve hours is 43,200,000 ms, which fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "local"));
    }

    /** Delivers the only scheduled alarm as Android would, and returns the receiver it went to. */
    private String fireAlarm() throws PendingIntent.CanceledException {
        // getNextScheduledAlarm takes the earliest alarm off the shadow's list, so the same alarm
        // is not fired twice.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // send() fires the PendingIntent, and idle() lets the target receiver run on the main
        // looper.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
    }

    private void assertNextCheckIn(int seconds) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(MyReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Exact equality needs elapsedRealtime to be unchanged between scheduling and this check.
        // The null check that follows proves no second alarm was left.
        assertEquals(SystemClock.elapsedRealtime() + seconds * 1000L, alarm.triggerAtTime);
        assertNull(alarms.getNextScheduledAlarm());
    }

    private Notification posted() {
        // The notification id is R.string.app_name; null when nothing is posted.
        return notifications.getNotification(R.string.app_name);
    }

    @Test
    public void monitoringNotifiesAtThresholdsElseChecksAgain() throws Exception {
        // 80% on AC reaches the high threshold: a notification is posted and no further check is
        // scheduled.
        Battery.set(app, 80, AC);
        Util.startMonitoring(app, 5);
        assertEquals(MyReceiver.class.getName(), fireAlarm());
        assertEquals(Util.NOTIFICATION_CHANNEL_HIGH_BATTERY_LEVEL_ID, posted().getChannelId());
        assertNull(alarms.getNextScheduledAlarm());

        // Cleared so the null checks below reflect only the runs that follow.
        app.getSystemService(NotificationManager.class).cancelAll();
        Battery.set(app, 79, AC);
        Util.startMonitoring(app, 5);
        fireAlarm();
        assertNull(posted());
        // At 79% while charging there is no notification, and the next check comes 5 s later.
        assertNextCheckIn(5);

        Battery.set(app, 41, 0);
        Util.startMonitoring(app, 5);
        fireAlarm();
        assertNull(posted());
        // At 41% while discharging there is no notification, and the next check comes 390 s later
        // rather than 5 s.
        assertNextCheckIn(390);

        Battery.set(app, 40, 0);
        Util.startMonitoring(app, 5);
        fireAlarm();
        // 40% unplugged reaches the low threshold.
        assertEquals(Util.NOTIFICATION_CHANNEL_LOW_BATTERY_LEVEL_ID, posted().getChannelId());
    }

    @Test
    public void notificationShowsLevelOpensHomeToastsAndSchedulesRepeat() throws Exception {
        // A period of "600" puts the repeat alarm 600,000 ms after now.
        prefs.edit().putBoolean("pref_enable_repeat_notifications_high", true)
                .putString("pref_repeat_notifications_high_period", "600").commit();
        Battery.set(app, 85, AC);
        Util.notify(app);

        Notification notification = posted();
        // The toast carries the same text as the notification.
        assertEquals("Battery level: 85%", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Battery level: 85%", ShadowToast.getTextOfLatestToast());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomepageActivity.class.getName(), opens.getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm repeat = alarms.getNextScheduledAlarm();
        assertEquals(NotificationAlarmReceiver.class.getName(), shadowOf(repeat.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(SystemClock.elapsedRealtime() + 600_000L, repeat.triggerAtTime);
    }

    @Test
    public void noToastNorRepeatWhenTurnedOff() {
        // At 20% unplugged the low path applies, so the enabled high repeat schedules nothing and
        // the low one is off.
        prefs.edit().putBoolean("pref_enable_toast", false)
                .putBoolean("pref_enable_repeat_notifications_high", true)
                .putBoolean("pref_enable_repeat_notifications_low", false).commit();
        Battery.set(app, 20, 0);
        Util.notify(app);

        assertEquals(Util.NOTIFICATION_CHANNEL_LOW_BATTERY_LEVEL_ID, posted().getChannelId());
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void quietHoursUseDowntimeChannelOnlyInsideWindow() {
        prefs.edit().putBoolean("pref_enable_downtime", true).commit();
        Battery.set(app, 85, AC);

        // The default quiet window includes 23:30 but not 12:00.
        setLocalTime(23, 30);
        Util.notify(app);
        assertEquals(Util.NOTIFICATION_CHANNEL_DOWNTIME_ID, posted().getChannelId());

        setLocalTime(12, 0);
        Util.notify(app);
        assertEquals(Util.NOTIFICATION_CHANNEL_HIGH_BATTERY_LEVEL_ID, posted().getChannelId());

        // Times are "H:mm" strings. A 9:30–17:45 window shows a window need not cross midnight to
        // apply.
        prefs.edit().putString("pref_downtime_start", "9:30").putString("pref_downtime_end", "17:45").commit();
        setLocalTime(12, 0);
        Util.notify(app);
        assertEquals(Util.NOTIFICATION_CHANNEL_DOWNTIME_ID, posted().getChannelId());
    }

    @Test
    public void repeatAlarmPostsAgainAndDismissalCancelsIt() throws Exception {
        prefs.edit().putBoolean("pref_enable_repeat_notifications_low", true).commit();
        Battery.set(app, 30, 0);
        Util.notify(app);
        // Cleared so that posted() afterwards shows what the repeat alarm posts.
        app.getSystemService(NotificationManager.class).cancelAll();

        // The pending alarm after notify is the repeat, delivered to NotificationAlarmReceiver.
        assertEquals(NotificationAlarmReceiver.class.getName(), fireAlarm());
        Notification again = posted();
        assertEquals("Battery level: 30%", again.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // deleteIntent is what the system sends on dismissal. It cancels the repeat alarm and the
        // notification.
        again.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.getNextScheduledAlarm());
        assertNull(posted());
    }

    @Test
    public void plugEventRecordsStateCancelsReminderAndRestartsMonitoring() {
        prefs.edit().putBoolean("pref_enable_repeat_notifications_high", true).commit();
        Battery.set(app, 90, AC);
        Util.notify(app);

        // The battery still reports 90% on AC here, so the recorded level is 90%.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences shared = app.getSharedPreferences(HomepageActivity.SHARED_SETTINGS, Context.MODE_PRIVATE);
        assertTrue(System.currentTimeMillis() - shared.getLong(HomepageActivity.LAST_STATE_CHANGE_TIME, 0) < 10_000);
        assertEquals("90%", shared.getString(HomepageActivity.LAST_STATE_CHANGE_BATTERY_LEVEL, null));
        // The notification is removed, and the repeat alarm is replaced by exactly one MyReceiver
        // check 5 s away.
        assertNull(posted());
        assertNextCheckIn(5);
    }
}
