/*
 * Builds a SettingsActivity for each test, since JUnit makes a new instance per test and the field
 * initialisers run each time. It drives the preferences through their listeners. It covers the
 * channel links that replace the sound, vibrate and LED settings, the battery optimisation warning
 * and the 0–100 checks on the high and low levels. It also covers repeat changes that cancel the
 * repeat alarm and restart monitoring, ringtone summaries, the start-at-boot switch over
 * BootCompleteReceiver, and the TimePreference dialog for downtime start.
 */
package com.evvatec.batterychargenotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * setup() runs at construction, so each test starts with a resumed activity.
     */
    private final ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
    private final SettingsActivity activity = controller.get();

    /** What a preference's editor does with a new value: asks the change listener. */
    private static boolean change(Preference preference, Object value) {
        // Calls the listener directly without the editor dialog. A true result only permits the
        // change, so tests that need the value stored write it themselves.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    /**
     * Exactly one alarm must remain: MyReceiver, 5000 ms ahead. Any repeat alarm is gone, and
     * monitoring restarted with a 5 s first check.
     */
    private void assertMonitoringRestarted() {
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(MyReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarm.triggerAtTime);
    }

    @Test
    public void channelLinksReplaceSoundVibrateAndLedSettingsAndOpenChannelSettings() {
        PreferenceCategory category = (PreferenceCategory) activity.findPreference(SettingsActivity.KEY_PREF_CATEGORY_NOTIFICATION_SOUND_SETTINGS);
        assertEquals(4, category.getPreferenceCount());
        // None of these per-notification keys may still appear as preferences.
        for (String key : new String[] {"pref_enable_sound", "pref_high_battery_notification_sound",
                "pref_low_battery_notification_sound", "pref_enable_vibrate", "pref_enable_led", "pref_led_color"})
            assertNull(key, activity.findPreference(key));

        // Link order in the category must match this order of channel ids.
        String[] channels = {Util.NOTIFICATION_CHANNEL_HIGH_BATTERY_LEVEL_ID, Util.NOTIFICATION_CHANNEL_LOW_BATTERY_LEVEL_ID,
                Util.NOTIFICATION_CHANNEL_DOWNTIME_ID, Util.NOTIFICATION_CHANNEL_FOREGROUND_SERVICE_CHANNEL_ID};
        for (int i = 0; i < 4; i++) {
            Preference link = category.getPreference(i);
            link.getOnPreferenceClickListener().onPreferenceClick(link);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            // Each link opens the system's per-channel notification settings for this package and
            // that channel.
            assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.getAction());
            assertEquals(app.getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
            assertEquals(channels[i], opened.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        }
    }

    @Test
    public void batteryOptimizationWarningShownUntilExemptAndOpensSystemList() {
        Preference warning = activity.findPreference(SettingsActivity.KEY_PREF_BATTERY_OPTIMIZATION_WARNING);
        assertNotNull(warning);
        warning.getOnPreferenceClickListener().onPreferenceClick(warning);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Once the app is exempt, pause and resume re-check the state and remove the warning.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        controller.pause().resume();
        assertNull(activity.findPreference(SettingsActivity.KEY_PREF_BATTERY_OPTIMIZATION_WARNING));
    }

    @Test
    public void batteryLevelsOutsideZeroToHundredAreRefusedWithDialog() {
        EditTextPreference high = (EditTextPreference) activity.findPreference(SettingsActivity.KEY_PREF_BATTERY_LEVEL_HIGH);
        EditTextPreference low = (EditTextPreference) activity.findPreference(SettingsActivity.KEY_PREF_BATTERY_LEVEL_LOW);
        for (String refused : new String[] {"150", "abc"}) {
            // Reset so the latest dialog comes from this change only.
            ShadowAlertDialog.reset();
            // Out-of-range and non-numeric values are both refused with the same dialog.
            assertFalse(refused, change(high, refused));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Invalid battery level", shadowOf(dialog).getTitle().toString());
        }
        assertFalse(change(low, "-1"));
        assertFalse(change(low, "x"));
        // Refused changes do not restart monitoring, so no alarm is set.
        assertNull(alarms.getNextScheduledAlarm());

        assertTrue(change(high, "90"));
        // change() does not store the value, so the test does it as the editor would after a true
        // result.
        high.setText("90");
        assertEquals("90", prefs.getString(SettingsActivity.KEY_PREF_BATTERY_LEVEL_HIGH, null));
        assertMonitoringRestarted();
    }

    @Test
    public void repeatSettingChangesCancelRepeatAlarmAndRestartMonitoring() {
        for (String key : new String[] {SettingsActivity.KEY_PREF_ENABLE_REPEAT_NOTIFICATIONS_HIGH,
                SettingsActivity.KEY_PREF_ENABLE_REPEAT_NOTIFICATIONS_LOW,
                SettingsActivity.KEY_PREF_REPEAT_NOTIFICATIONS_HIGH_PERIOD,
                SettingsActivity.KEY_PREF_REPEAT_NOTIFICATIONS_LOW_PERIOD}) {
            // A pending repeat alarm is set before each change. assertMonitoringRestarted then
            // proves the change cancelled it and left only the monitoring alarm.
            Util.startNotificationAlarm(app, 600);
            assertTrue(key, change(activity.findPreference(key), "600"));
            assertMonitoringRestarted();
        }
    }

    @Test
    public void ringtoneSummaryShowsDefaultTextForUnknownSound() {
        // A URI that resolves to no ringtone still counts as accepted, and the summary falls back
        // to the default text.
        RingtonePreference sound = new RingtonePreference(activity);
        assertTrue(activity.onPreferenceChange(sound, "content://nowhere/1"));
        assertEquals(SettingsActivity.DEFAULT_PREF_NOTIFICATION_SOUND_SUMMARY, sound.getSummary());
    }

    @Test
    public void startAtBootSwitchesBootReceiver() {
        ComponentName boot = new ComponentName(app, BootCompleteReceiver.class);
        TwoStatePreference startAtBoot = (TwoStatePreference) activity.findPreference(SettingsActivity.KEY_PREF_START_AT_BOOT);
        startAtBoot.setChecked(false);
        // Toggling the switch sets BootCompleteReceiver explicitly to DISABLED or ENABLED, not
        // back to its default state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(boot));
        startAtBoot.setChecked(true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));
    }

    @Test
    public void downtimeTimePreferenceStoresOnOkAndKeepsValueOnCancel() {
        TimePreference start = (TimePreference) activity.findPreference(SettingsActivity.KEY_PREF_DOWNTIME_START);
        // The stored value is a 24-hour "H:mm" string, while the summary uses a 12-hour clock: the
        // default shows as 10:00 PM.
        assertEquals("10:00 PM", start.getSummary());

        // OK stores "7:05", with no leading zero on the hour and a padded minute, and the summary
        // becomes "7:05 AM".
        pickTime(start, 7, 5, AlertDialog.BUTTON_POSITIVE);
        assertEquals("7:05", prefs.getString(SettingsActivity.KEY_PREF_DOWNTIME_START, null));
        assertEquals("7:05 AM", start.getSummary());

        // Cancel leaves both the stored value and the summary as they were.
        pickTime(start, 23, 30, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("7:05", prefs.getString(SettingsActivity.KEY_PREF_DOWNTIME_START, null));
        assertEquals("7:05 AM", start.getSummary());
    }

    private static void pickTime(TimePreference preference, int hour, int minute, int button) {
        // DialogPreference.onClick is protected, hence the reflective call. It opens the dialog
        // whose view is a TimePicker.
        ReflectionHelpers.callInstanceMethod(preference, "onClick");
        AlertDialog dialog = (AlertDialog) preference.getDialog();
        TimePicker picker = (TimePicker) shadowOf(dialog).getView();
        // setHour takes 24-hour values, so 23 means 11 PM.
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.getButton(button).performClick();
        // idle() runs the dialog's dismissal callbacks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
