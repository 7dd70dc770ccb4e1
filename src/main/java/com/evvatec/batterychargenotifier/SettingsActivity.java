/*
 * Builds the app's settings screen from the preferences XML and adjusts it at runtime. On Android
 * 8 and later the sound, vibration and LED entries are removed, and entries that open the system
 * settings of single notification channels are added in their place. On Android 6 and later a
 * battery optimization warning is shown only while the app is still optimized. Listeners check the
 * battery level thresholds and call Util.restartMonitoring when thresholds or repeat settings
 * change. onResume refreshes the warning and the sound summaries and registers the activity for
 * stored-value changes, which onPause undoes, so onSharedPreferenceChanged only runs while the
 * screen is in front.
 */
package com.evvatec.batterychargenotifier;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;

/**
 * The activity is itself both listeners: onPreferenceChange serves the two ringtone entries and
 * onSharedPreferenceChanged reacts to stored values.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Keys passed to findPreference and SharedPreferences; each must equal an android:key in the
     * preferences XML, otherwise findPreference returns null for it.
     */
    public static final String KEY_PREF_SCREEN_NOTIFICATION_SETTINGS              = "pref_screen_notification_settings";
    public static final String KEY_PREF_CATEGORY_NOTIFICATION_SOUND_SETTINGS      = "pref_category_notification_sound_settings";
    public static final String KEY_PREF_CATEGORY_MISC_SETTINGS                    = "pref_category_misc_settings";
    public static final String KEY_PREF_BATTERY_LEVEL_HIGH                        = "pref_battery_level_high";
    public static final String KEY_PREF_NOTIFICATION_SOUND                        = "pref_notification_sound";
    public static final String KEY_PREF_HIGH_BATTERY_NOTIFICATION_SOUND           = "pref_high_battery_notification_sound";
    public static final String KEY_PREF_BATTERY_LEVEL_LOW                         = "pref_battery_level_low";
    public static final String KEY_PREF_LOW_BATTERY_NOTIFICATION_SOUND            = "pref_low_battery_notification_sound";
    public static final String KEY_PREF_ENABLE_SOUND                              = "pref_enable_sound";
    public static final String KEY_PREF_ENABLE_VIBRATE                            = "pref_enable_vibrate";
    public static final String KEY_PREF_ENABLE_LED                                = "pref_enable_led";
    public static final String KEY_PREF_LED_COLOR                                 = "pref_led_color";
    public static final String KEY_PREF_DISPLAY_IN_CELSIUS                        = "pref_display_in_celsius";
    public static final String KEY_PREF_ENABLE_TOAST                              = "pref_enable_toast";
    public static final String KEY_PREF_START_AT_BOOT                             = "pref_start_at_boot";
    public static final String KEY_PREF_BATTERY_OPTIMIZATION_WARNING              = "pref_battery_optimization_warning";
    public static final String KEY_PREF_REPEAT_NOTIFICATIONS                      = "pref_repeat_notifications";
    public static final String KEY_PREF_REPEAT_NOTIFICATIONS_HIGH_PERIOD          = "pref_repeat_notifications_high_period";
    public static final String KEY_PREF_REPEAT_NOTIFICATIONS_LOW_PERIOD           = "pref_repeat_notifications_low_period";
    public static final String KEY_PREF_ENABLE_REPEAT_NOTIFICATIONS_HIGH          = "pref_enable_repeat_notifications_high";
    public static final String KEY_PREF_ENABLE_REPEAT_NOTIFICATIONS_LOW           = "pref_enable_repeat_notifications_low";
    public static final String KEY_PREF_SILENT_AT_NIGHT                           = "pref_silent_at_night";
    public static final String KEY_PREF_ENABLE_DOWNTIME                           = "pref_enable_downtime";
    public static final String KEY_PREF_DOWNTIME_START                            = "pref_downtime_start";
    public static final String KEY_PREF_DOWNTIME_END                              = "pref_downtime_end";
    public static final String DEFAULT_PREF_NOTIFICATION_SOUND                    = "";
    /**
     * Summary text shown when no sound is stored or the stored URI resolves to no Ringtone.
     */
    public static final String DEFAULT_PREF_NOTIFICATION_SOUND_SUMMARY            = "Default notification sound";
    /**
     * Numeric defaults are strings because the values are handled as text: the level listeners
     * parse newValue.toString() with Integer.parseInt, and the repeat periods and LED color are
     * read as ListPreference string values.
     */
    public static final String DEFAULT_PREF_BATTERY_LEVEL_HIGH                    = "80";
    public static final String DEFAULT_PREF_LED_COLOR                             = "FFFFFF";
    public static final String DEFAULT_PREF_BATTERY_LEVEL_LOW                     = "40";
    public static final String DEFAULT_PREF_REPEAT_NOTIFICATIONS_HIGH_PERIOD      = "60";
    public static final String DEFAULT_PREF_REPEAT_NOTIFICATIONS_LOW_PERIOD       = "300";
    /**
     * Times are hour:minute text in 24-hour form, the form SimpleTime parses, so "22:00" is hour
     * 22 and "8:00" is hour 8.
     */
    public static final String DEFAULT_PREF_DOWNTIME_START                        = "22:00";
    public static final String DEFAULT_PREF_DOWNTIME_END                          = "8:00";
    public static final boolean DEFAULT_PREF_ENABLE_SOUND                         = true;
    public static final boolean DEFAULT_PREF_ENABLE_VIBRATE                       = true;
    public static final boolean DEFAULT_PREF_ENABLE_LED                           = true;
    public static final boolean DEFAULT_PREF_DISPLAY_IN_CELSIUS                   = true;
    public static final boolean DEFAULT_PREF_ENABLE_TOAST                         = true;
    public static final boolean DEFAULT_PREF_START_AT_BOOT                        = true;
    public static final boolean DEFAULT_PREF_REPEAT_NOTIFICATIONS                 = false;
    public static final boolean DEFAULT_PREF_ENABLE_REPEAT_NOTIFICATIONS_HIGH     = false;
    public static final boolean DEFAULT_PREF_ENABLE_REPEAT_NOTIFICATIONS_LOW      = false;
    public static final boolean DEFAULT_PREF_SILENT_AT_NIGHT                      = false;
    public static final boolean DEFAULT_PREF_ENABLE_DOWNTIME                      = false;

    /**
     * Looked up once in onCreate and kept here, because after it is removed from the screen
     * findPreference can no longer find it, and onResume needs it to add the warning back.
     */
    Preference batteryOptimizationWarningPref_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add preferences from resource
        addPreferencesFromResource(R.xml.preferences);

        // Modify the preferences screens depending on the Android API level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Get the notification settings screen
            PreferenceScreen prefScreen = (PreferenceScreen)findPreference(KEY_PREF_SCREEN_NOTIFICATION_SETTINGS);
            // The screen is only checked as a guard; the categories below are looked up through
            // the activity's whole hierarchy, not through prefScreen.
            if (prefScreen != null) {
                // Modify the notification settings category
                PreferenceCategory category = (PreferenceCategory)findPreference(KEY_PREF_CATEGORY_NOTIFICATION_SOUND_SETTINGS);
                if (category != null) {
                    // Remove the "enable sounds" and any per-channel sound settings
                    Preference pref;
                    // Once removed, these keys are no longer found by findPreference, which is why
                    // onResume skips the ringtone summaries on Android 8 and later.
                    pref = findPreference(KEY_PREF_ENABLE_SOUND);
                    if (pref != null) category.removePreference(pref);
                    pref = findPreference(KEY_PREF_HIGH_BATTERY_NOTIFICATION_SOUND);
                    if (pref != null) category.removePreference(pref);
                    pref = findPreference(KEY_PREF_LOW_BATTERY_NOTIFICATION_SOUND);
                    if (pref != null) category.removePreference(pref);

                    // Modify the category title
                    category.setTitle(R.string.pref_notification_channel_settings_title);

                    // Create a preference to open the high battery level notification channel settings
                    Preference prefHighBatteryLevelChannel = new Preference(this);
                    // These entries store no value; they act only through their click listener.
                    prefHighBatteryLevelChannel.setTitle(R.string.pref_notification_channel_high_battery_level);
                    prefHighBatteryLevelChannel.setSummary(R.string.pref_notification_channel_high_battery_level_summ);
                    prefHighBatteryLevelChannel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Opens the system screen for one channel of this package; the ID
                            // string must match the ID of one of the app's notification channels
                            // for that screen to show it.
                            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "notification_channel_high_battery_level");
                            startActivity(intent);
                            // Returning true marks the click as handled.
                            return true;
                        }
                    });
                    // Added at the end of the category, after the entries the XML left in it.
                    category.addPreference(prefHighBatteryLevelChannel);

                    // Create a preference to open the low battery level notification channel settings
                    Preference prefLowBatteryLevelChannel = new Preference(this);
                    // Built the same way as the entry above; only the texts and the channel ID
                    // differ.
                    prefLowBatteryLevelChannel.setTitle(R.string.pref_notification_channel_low_battery_level);
                    prefLowBatteryLevelChannel.setSummary(R.string.pref_notification_channel_low_battery_level_summ);
                    prefLowBatteryLevelChannel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "notification_channel_low_battery_level");
                            startActivity(intent);
                            return true;
                        }
                    });
                    category.addPreference(prefLowBatteryLevelChannel);

                    // Create a preference to open the down-time notification channel settings
                    Preference prefDowntimeChannel = new Preference(this);
                    // Same pattern, for the down-time channel.
                    prefDowntimeChannel.setTitle(R.string.pref_notification_channel_downtime);
                    prefDowntimeChannel.setSummary(R.string.pref_notification_channel_downtime_summ);
                    prefDowntimeChannel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "notification_channel_downtime");
                            startActivity(intent);
                            return true;
                        }
                    });
                    category.addPreference(prefDowntimeChannel);

                    // Create a preference to open the foreground service notification channel settings
                    Preference prefForegroundServiceChannel = new Preference(this);
                    // Same pattern, for the channel of the foreground service notification.
                    prefForegroundServiceChannel.setTitle(R.string.pref_notification_channel_foreground_service);
                    prefForegroundServiceChannel.setSummary(R.string.pref_notification_channel_foreground_service_summ);
                    prefForegroundServiceChannel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "notification_channel_foreground_service");
                            startActivity(intent);
                            return true;
                        }
                    });
                    category.addPreference(prefForegroundServiceChannel);
                }

                // Modify the miscellaneous settings category
                category = (PreferenceCategory)findPreference(KEY_PREF_CATEGORY_MISC_SETTINGS);
                // On Android 8 and later vibration and lights are set per channel, so these
                // app-level switches are taken off the screen.
                if (category != null) {
                    // Remove the "enable vibration" and the "notification LED" settings
                    Preference pref;
                    pref = findPreference(KEY_PREF_ENABLE_VIBRATE);
                    if (pref != null) category.removePreference(pref);
                    pref = findPreference(KEY_PREF_ENABLE_LED);
                    if (pref != null) category.removePreference(pref);
                    pref = findPreference(KEY_PREF_LED_COLOR);
                    if (pref != null) category.removePreference(pref);
                }
            }
        }

        // Check for Android 6+ battery fixes
        batteryOptimizationWarningPref_ = findPreference(KEY_PREF_BATTERY_OPTIMIZATION_WARNING);
        // isIgnoringBatteryOptimizations exists from API 23 on, so older versions take the else
        // branch and only drop the warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = getApplicationContext();
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PreferenceScreen preferenceScreen = getPreferenceScreen();

            // The same check runs again in onResume, because the user can change the exemption in
            // system settings while this activity is in the background.
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                // Remove the warning if it exists
                preferenceScreen.removePreference(batteryOptimizationWarningPref_);
            } else {
                // Add the warning if it doesn't exist
                preferenceScreen.addPreference(batteryOptimizationWarningPref_);
                // The click listener is only needed while the warning is on screen, so it is set
                // where the warning is added.
                registerBatteryOptimizationWarningOnClickListener();
            }
        } else if (batteryOptimizationWarningPref_ != null) {
            // Remove the warning if it exists
            getPreferenceScreen().removePreference(batteryOptimizationWarningPref_);
        }

        // Validate the "high battery level" setting when it's changed
        Preference pref = findPreference(KEY_PREF_BATTERY_LEVEL_HIGH);
        // Battery levels arrive as text, and only whole numbers from 0 to 100 are accepted. For
        // "150" the range check fails and "abc" throws in parseInt; both show the same dialog and
        // return false, so the old value stays stored. "80" restarts monitoring and returns true.
        // The listener runs before the preference writes the new value.
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Any exception in this block ends in the catch with the same error dialog,
                // including NumberFormatException from parseInt and a NullPointerException on a
                // null newValue.
                try {
                    // Make sure the new setting is a valid integer between 0 and 100
                    int battLevel = Integer.parseInt(newValue.toString());
                    // Both ends are inclusive, so 0 and 100 pass.
                    if (battLevel < 0 || battLevel > 100) {
                        // Display an error dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(preference.getContext());
                        builder.setTitle(R.string.error_invalid_battery_level_dialog_title);
                        builder.setMessage(R.string.error_invalid_battery_level_dialog_message);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();
                        // false rejects the change, so the preference keeps its stored value.
                        return false;
                    }

                    // Restart battery level monitoring
                    Util.restartMonitoring(getApplicationContext());

                    // true lets the preference store newValue.
                    return true;
                } catch (Exception e) {
                    // Display an error dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(preference.getContext());
                    builder.setTitle(R.string.error_invalid_battery_level_dialog_title);
                    builder.setMessage(R.string.error_invalid_battery_level_dialog_message);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                    return false;
                }
            }
        });

        // Validate the "low battery level" setting when it's changed
        pref = findPreference(KEY_PREF_BATTERY_LEVEL_LOW);
        // Same checks as for the high level. The two levels are validated separately, so nothing
        // here compares low against high.
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // Make sure the new setting is a valid integer between 0 and 100
                    int battLevel = Integer.parseInt(newValue.toString());
                    if (battLevel < 0 || battLevel > 100) {
                        // Display an error dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(preference.getContext());
                        builder.setTitle(R.string.error_invalid_battery_level_dialog_title);
                        builder.setMessage(R.string.error_invalid_battery_level_dialog_message);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();
                        return false;
                    }

                    // Restart battery level monitoring
                    Util.restartMonitoring(getApplicationContext());

                    return true;
                } catch (Exception e) {
                    // Display an error dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(preference.getContext());
                    builder.setTitle(R.string.error_invalid_battery_level_dialog_title);
                    builder.setMessage(R.string.error_invalid_battery_level_dialog_message);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                    return false;
                }
            }
        });

        // Handle repeat notifications settings changes
        pref = findPreference(KEY_PREF_ENABLE_REPEAT_NOTIFICATIONS_HIGH);
        // Toggling repeats for either level only restarts monitoring and always accepts the new
        // value.
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Restart battery level monitoring
                Util.restartMonitoring(getApplicationContext());
                return true;
            }
        });
        pref = findPreference(KEY_PREF_ENABLE_REPEAT_NOTIFICATIONS_LOW);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Restart battery level monitoring
                Util.restartMonitoring(getApplicationContext());
                return true;
            }
        });
        // Changing a repeat period also restarts monitoring; the value comes from a list, so it is
        // not checked here.
        pref = findPreference(KEY_PREF_REPEAT_NOTIFICATIONS_HIGH_PERIOD);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Restart battery level monitoring
                Util.restartMonitoring(getApplicationContext());
                return true;
            }
        });
        pref = findPreference(KEY_PREF_REPEAT_NOTIFICATIONS_LOW_PERIOD);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Restart battery level monitoring
                Util.restartMonitoring(getApplicationContext());
                return true;
            }
        });
    }

    /**
     * Does nothing when the XML has no warning entry.
     */
    private void registerBatteryOptimizationWarningOnClickListener() {
        if (batteryOptimizationWarningPref_ == null)
            return;

        // Open the battery optimization system settings screen on Android 6+ when the user clicks the preference
        batteryOptimizationWarningPref_.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the system list of apps and their battery optimization state, where the
                // user picks this app.
                Intent intent = new Intent();
                Context context = preference.getContext();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                context.startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Runs after onCreate and each time the screen comes back, so anything that depends on state
     * changed outside this activity is redone here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Listen for preference changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Check for Android 6+ battery fixes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = getApplicationContext();
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PreferenceScreen preferenceScreen = getPreferenceScreen();

            // Same check as in onCreate, but null-guarded; returning from the system battery
            // optimization screen is how a changed exemption reaches this point.
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                // Remove the warning if it exists
                if (batteryOptimizationWarningPref_ != null) {
                    preferenceScreen.removePreference(batteryOptimizationWarningPref_);
                }
            } else {
                // Add the warning if it doesn't exist
                if (batteryOptimizationWarningPref_ != null) {
                    preferenceScreen.addPreference(batteryOptimizationWarningPref_);
                    // Setting the listener again replaces the earlier one with an equal listener.
                    registerBatteryOptimizationWarningOnClickListener();
                }
            }
        } else if (batteryOptimizationWarningPref_ != null) {
            // Remove the warning if it exists
            getPreferenceScreen().removePreference(batteryOptimizationWarningPref_);
        }

        // On Android 8 and later both ringtone entries were removed in onCreate, so findPreference
        // returns null and these blocks are skipped.
        RingtonePreference notificationSoundPref;

        // Set the summary for the high battery notification sound preference
        notificationSoundPref = (RingtonePreference)findPreference(KEY_PREF_HIGH_BATTERY_NOTIFICATION_SOUND);
        if (notificationSoundPref != null) {
            // Registers this activity so onPreferenceChange refreshes the summary when a new sound
            // is picked; the code below only reflects the value stored at resume time.
            notificationSoundPref.setOnPreferenceChangeListener(this);
            String notificationSoundSetting = getPreferenceScreen().getSharedPreferences().getString(SettingsActivity.KEY_PREF_HIGH_BATTERY_NOTIFICATION_SOUND, "");

            if (notificationSoundSetting.length() > 0) {
                // getRingtone returns null when the stored URI cannot be resolved, and the summary
                // then falls back to the default text.
                Ringtone notificationSound = RingtoneManager.getRingtone(this, Uri.parse(notificationSoundSetting));
                if (notificationSound != null) {
                    notificationSoundPref.setSummary(notificationSound.getTitle(this));
                } else {
                    notificationSoundPref.setSummary(DEFAULT_PREF_NOTIFICATION_SOUND_SUMMARY);
                }
            } else {
                // Default sound
                notificationSoundPref.setSummary(DEFAULT_PREF_NOTIFICATION_SOUND_SUMMARY);
            }
        }

        // Set the summary for the low battery notification sound preference
        notificationSoundPref = (RingtonePreference)findPreference(KEY_PREF_LOW_BATTERY_NOTIFICATION_SOUND);
        // Same steps as for the high battery sound.
        if (notificationSoundPref != null) {
            notificationSoundPref.setOnPreferenceChangeListener(this);
            String notificationSoundSetting = getPreferenceScreen().getSharedPreferences().getString(SettingsActivity.KEY_PREF_LOW_BATTERY_NOTIFICATION_SOUND, "");

            if (notificationSoundSetting.length() > 0) {
                Ringtone notificationSound = RingtoneManager.getRingtone(this, Uri.parse(notificationSoundSetting));
                if (notificationSound != null) {
                    notificationSoundPref.setSummary(notificationSound.getTitle(this));
                } else {
                    notificationSoundPref.setSummary(DEFAULT_PREF_NOTIFICATION_SOUND_SUMMARY);
                }
            } else {
                // Default sound
                notificationSoundPref.setSummary(DEFAULT_PREF_NOTIFICATION_SOUND_SUMMARY);
            }
        }

        // Below KitKat each list's summary is set to the label of its stored value. The key itself
        // is passed as the fallback when nothing is stored. When no entry matches,
        // findIndexOfValue returns -1 and the summary is left as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            final ListPreference ledColorPref = (ListPreference) findPreference(KEY_PREF_LED_COLOR);
            String stored_led_color = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_PREF_LED_COLOR, KEY_PREF_LED_COLOR);
            final int index = ledColorPref.findIndexOfValue(stored_led_color);
            // Entries and values share indexes, so the index of the stored value picks its label.
            if (index >= 0)
                ledColorPref.setSummary(ledColorPref.getEntries()[index]);

            final ListPreference highRepeatPeriodPref = (ListPreference) findPreference(KEY_PREF_REPEAT_NOTIFICATIONS_HIGH_PERIOD);
            String stored_repeat_period_high = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_PREF_REPEAT_NOTIFICATIONS_HIGH_PERIOD, KEY_PREF_REPEAT_NOTIFICATIONS_HIGH_PERIOD);
            final int highIndex = highRepeatPeriodPref.findIndexOfValue(stored_repeat_period_high);
            if (highIndex >= 0)
                highRepeatPeriodPref.setSummary(highRepeatPeriodPref.getEntries()[highIndex]);

            final ListPreference lowRepeatPeriodPref = (ListPreference) findPreference(KEY_PREF_REPEAT_NOTIFICATIONS_LOW_PERIOD);
            String stored_repeat_period_low = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_PREF_REPEAT_NOTIFICATIONS_LOW_PERIOD, KEY_PREF_REPEAT_NOTIFICATIONS_LOW_PERIOD);
            final int lowIndex = lowRepeatPeriodPref.findIndexOfValue(stored_repeat_period_low);
            if (lowIndex >= 0)
                lowRepeatPeriodPref.setSummary(lowRepeatPeriodPref.getEntries()[lowIndex]);
        }
    }

    /**
     * Paired with the registration in onResume, so the listener is active only while the activity
     * is in front.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Stop listening for preference changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Only reached for the two ringtone entries, the ones onResume gives this listener. Always
     * returns true, so the chosen sound is stored whatever the title lookup gives.
     */
    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        if (pref != null) {
            if (pref instanceof RingtonePreference) {
                // newValue is the chosen ringtone URI as a String; a URI that resolves to no
                // Ringtone gets the default summary.
                Ringtone notificationSound = RingtoneManager.getRingtone(this, Uri.parse((String)newValue));
                if (notificationSound != null) {
                    pref.setSummary(notificationSound.getTitle(this));
                } else {
                    pref.setSummary(DEFAULT_PREF_NOTIFICATION_SOUND_SUMMARY);
                }
            }
        }
        return true;
    }

    /**
     * Fires for each stored change while registered, including changes that the listeners above
     * accept by returning true.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(SettingsActivity.KEY_PREF_START_AT_BOOT)) {
            // Enable or disable the boot-complete receiver
            boolean enableAtBoot = sharedPreferences.getBoolean(key, true);
            PackageManager pm = getPackageManager();
            if (enableAtBoot) {
                // A disabled receiver component gets no broadcasts at all, including the boot
                // broadcast. DONT_KILL_APP keeps the running app process alive through the change.
                pm.setComponentEnabledSetting(new ComponentName(this, BootCompleteReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            } else {
                pm.setComponentEnabledSetting(new ComponentName(this, BootCompleteReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT &&
                (key.equals(KEY_PREF_LED_COLOR) ||
                        key.equals(KEY_PREF_REPEAT_NOTIFICATIONS_HIGH_PERIOD) ||
                        key.equals(KEY_PREF_REPEAT_NOTIFICATIONS_LOW_PERIOD))) {
            // Only reached below KitKat, where the LED color entry was never removed, so
            // findPreference can find all three keys.
            ListPreference preference = (ListPreference)findPreference(key);
            // Same label lookup as in onResume, so a value picked from the list shows at once.
            String stored_value = sharedPreferences.getString(key, key);
            final int index = preference.findIndexOfValue(stored_value);
            if (index >= 0)
                preference.setSummary(preference.getEntries()[index]);
        }
    }
}
