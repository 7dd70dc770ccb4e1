/*
 * When the package is replaced, updates stored settings in steps: the version code saved at the
 * last run is compared with fixed thresholds, and each block runs only for upgrades from older
 * codes. The new version is then recorded. For any action received, it then starts the foreground
 * service and a battery check with the short period. Two stores are involved: the "sharedSettings"
 * file holds version and state keys, and default preferences hold user settings.
 */
package com.evvatec.batterychargenotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class PackageManagementReceiver extends BroadcastReceiver {

    public static final String CURRENT_PACKAGE_VERSION_KEY       = "com.evvatec.batterychargenotifier.PACKAGE_VERSION";
    public static final String CURRENT_PACKAGE_VERSION_CODE_KEY  = "com.evvatec.batterychargenotifier.PACKAGE_VERSION_CODE";

    public PackageManagementReceiver () {
    }

    @Override
    public void onReceive (Context context, Intent intent) {
        // ================================================================================================
        if (intent == null)
            return;

        Context mContext = context.getApplicationContext();
        if (null == mContext)
            return;

        // ================================================================================================
        // Called when package is upgraded
        if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // Migrate settings written by older versions of the package.
            SharedPreferences defaultSharedPreferences = mContext.getSharedPreferences(HomepageActivity.SHARED_SETTINGS, Context.MODE_PRIVATE);
            // Default preferences with user settings, distinct from the "sharedSettings" file held
            // in the variable above despite its name.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Stays 0 if the package lookup fails.
            int currentVersionCode = 0;
            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                if (pinfo != null) {
                    currentVersionCode = pinfo.versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.d ("PackageManagementReceiver", e.getMessage());
            }

            // With no stored code the current code is used, so no block below runs. A stored 30
            // runs the blocks for 32, 34, 36, 39, 43 and 50, but not the one for 24.
            int lastPackageVersionCode = defaultSharedPreferences.getInt(CURRENT_PACKAGE_VERSION_CODE_KEY, currentVersionCode);
            if (lastPackageVersionCode < 24) {
                // Writes true only when the value read is true or missing, so a missing setting
                // becomes an explicit true.
                if (prefs.getBoolean("pref_repeat_notifications", true)) {
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putBoolean("pref_repeat_notifications", true);
                    prefsEditor.apply();
                }
            }

            if (lastPackageVersionCode < 32) {
                String NOTIFICATION_SOUND_KEY = "pref_notification_sound";
                // When the old sound setting is absent, both new keys get "".
                String notificationSound = prefs.getString(NOTIFICATION_SOUND_KEY, "");
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("pref_high_battery_notification_sound", notificationSound );
                prefsEditor.putString("pref_low_battery_notification_sound", notificationSound );
                prefsEditor.remove(NOTIFICATION_SOUND_KEY);
                prefsEditor.apply();
            }

            if (lastPackageVersionCode < 34) {
                final String SILENT_AT_NIGHT_KEY = "pref_silent_at_night";
                boolean SILENT_AT_NIGHT_DEFAULT = false;

                boolean silentAtNight = prefs.getBoolean(SILENT_AT_NIGHT_KEY, SILENT_AT_NIGHT_DEFAULT);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (silentAtNight)
                    prefsEditor.putBoolean("pref_enable_downtime", true);
                else
                    prefsEditor.putBoolean("pref_enable_downtime", false);
                // Milliseconds after midnight: 22 h is 79,200,000 and 8 h is 28,800,000.
                prefsEditor.putLong("pref_downtime_start", 22 * 60 * 60 * 1000);
                prefsEditor.putLong("pref_downtime_end", 8 * 60 * 60 * 1000);
                prefsEditor.remove(SILENT_AT_NIGHT_KEY);
                prefsEditor.apply();
            }

            if (lastPackageVersionCode < 36) {
                // Downtime start and end are now stored as time strings
                SharedPreferences.Editor prefsEditor = prefs.edit();
                // These overwrite the same keys with strings, so an upgrade from below 34 first
                // writes longs and then replaces them here.
                prefsEditor.putString("pref_downtime_start","22:00");
                prefsEditor.putString("pref_downtime_end", "8:00");
                prefsEditor.apply();
            }

            if (lastPackageVersionCode < 39) {
                // Clear instant notification flags
                SharedPreferences.Editor sharedEditor = defaultSharedPreferences.edit();
                sharedEditor.remove(HomepageActivity.NOTIFICATION_SENT_FLAG);
                sharedEditor.remove(HomepageActivity.DO_NOT_REMIND_AGAIN_FLAG);
                sharedEditor.apply();
            }

            if (lastPackageVersionCode < 43) {
                // Split the repeat notifications setting into separate high and low settings
                SharedPreferences.Editor prefsEditor = prefs.edit();
                // The default is false, so a missing setting leaves the new high and low keys
                // unset and only removes the old key.
                if (true == prefs.getBoolean("pref_repeat_notifications", false)) {
                    prefsEditor.putBoolean("pref_enable_repeat_notifications_high", true);
                    prefsEditor.putBoolean("pref_enable_repeat_notifications_low", true);
                    prefsEditor.putString("pref_repeat_notifications_high_period", "60");
                    prefsEditor.putString("pref_repeat_notifications_low_period", "60");
                }
                prefsEditor.remove("pref_repeat_notifications");
                prefsEditor.apply();
            }

            if (lastPackageVersionCode < 50) {
                Util.createNotificationChannels (mContext);
            }

            // Runs after every block, so each migration compares against the previous version
            // code.
            Util.updateAppVersion(mContext);
        } // Intent.ACTION_MY_PACKAGE_REPLACED

        // ================================================================================================
        Util.startForegroundService(mContext);
        Util.startMonitoring(mContext, Util.DEFAULT_SHORT_NOTIFICATION_PERIOD_SECONDS);
    } // end onReceive

} // PackageManagementReceiver
