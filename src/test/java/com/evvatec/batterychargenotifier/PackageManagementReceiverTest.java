/*
 * Sends ACTION_MY_PACKAGE_REPLACED and ACTION_BOOT_COMPLETED to the app's manifest receivers and
 * checks the outcome. An upgrade from stored version code 30 rewrites old setting keys into newer
 * ones and records the new version, while one from the current code leaves settings alone. Both
 * upgrade tests and the boot test end with the foreground service queued and a MyReceiver
 * monitoring alarm set. User settings live in the default preferences, and version data in
 * SHARED_SETTINGS.
 */
package com.evvatec.batterychargenotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageManagementReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final SharedPreferences shared = app.getSharedPreferences(HomepageActivity.SHARED_SETTINGS, Context.MODE_PRIVATE);

    private void broadcast(String action) {
        // A battery level is set before each broadcast so that monitoring started by the receiver
        // has a state to read. idle() then delivers the broadcast.
        Battery.set(app, 50, 0);
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the first queued service and the first scheduled alarm are inspected.
     */
    private void assertServiceAndMonitoringStarted() {
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MyReceiver.class.getName(), shadowOf(shadowOf(app.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void upgradeFromVersion30MigratesOldSettingsAndStoresNewVersion() {
        // Setting code 30 makes the receiver run its migration.
        shared.edit().putInt(PackageManagementReceiver.CURRENT_PACKAGE_VERSION_CODE_KEY, 30).commit();
        prefs.edit().putString("pref_notification_sound", "content://settings/system/notification_sound")
                .putBoolean("pref_silent_at_night", true)
                .putBoolean("pref_repeat_notifications", true).commit();

        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);

        // The single old sound is copied to both the high and low keys, and the old key is
        // removed.
        assertEquals("content://settings/system/notification_sound", prefs.getString("pref_high_battery_notification_sound", null));
        assertEquals("content://settings/system/notification_sound", prefs.getString("pref_low_battery_notification_sound", null));
        assertFalse(prefs.contains("pref_notification_sound"));
        // The old night-silence switch becomes the downtime switch, with a 22:00 to 8:00 window
        // written out.
        assertTrue(prefs.getBoolean("pref_enable_downtime", false));
        assertFalse(prefs.contains("pref_silent_at_night"));
        assertEquals("22:00", prefs.getString("pref_downtime_start", null));
        assertEquals("8:00", prefs.getString("pref_downtime_end", null));
        // The old repeat switch turns on both the high and low repeats, and the low period is set
        // to "60".
        assertTrue(prefs.getBoolean("pref_enable_repeat_notifications_high", false));
        assertTrue(prefs.getBoolean("pref_enable_repeat_notifications_low", false));
        assertEquals("60", prefs.getString("pref_repeat_notifications_low_period", null));
        assertFalse(prefs.contains("pref_repeat_notifications"));
        // Both the version code and the version name are recorded.
        assertEquals(68, shared.getInt(PackageManagementReceiver.CURRENT_PACKAGE_VERSION_CODE_KEY, 0));
        assertEquals("3.0.17", shared.getString(PackageManagementReceiver.CURRENT_PACKAGE_VERSION_KEY, null));
        assertServiceAndMonitoringStarted();
    }

    @Test
    public void upgradeFromCurrentVersionKeepsSettings() {
        // With code 68 nothing is migrated: the old repeat key and the custom start time both
        // survive.
        shared.edit().putInt(PackageManagementReceiver.CURRENT_PACKAGE_VERSION_CODE_KEY, 68).commit();
        prefs.edit().putString("pref_downtime_start", "23:15").putBoolean("pref_repeat_notifications", true).commit();

        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);

        assertEquals("23:15", prefs.getString("pref_downtime_start", null));
        assertTrue(prefs.contains("pref_repeat_notifications"));
        assertServiceAndMonitoringStarted();
    }

    @Test
    public void bootStartsServiceAndMonitoring() {
        // BOOT_COMPLETED reaches BootCompleteReceiver, which is enabled by default.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertServiceAndMonitoringStarted();
        // Boot does not write the version key; only the upgrade path stores it.
        assertFalse(shared.contains(PackageManagementReceiver.CURRENT_PACKAGE_VERSION_CODE_KEY));
    }
}
