/*
 * Handles two custom broadcast actions: a battery level check and a notification dismissal. The
 * check compares the current level with the high and low threshold preferences. It then either
 * posts the notification through Util.notify or schedules another check through
 * Util.startMonitoring, with the short period while plugged in and the long one on battery. A
 * dismissal cancels the repeating notification alarm and the notification whose id is
 * R.string.app_name. Both paths end by refreshing the foreground service notification.
 */
package com.evvatec.batterychargenotifier;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class MyReceiver extends BroadcastReceiver {
    public MyReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        // Any other action returns here, before the final notification refresh.
        if ((false == "com.evvatec.batterychargenotifier.action.ACTION_MONITOR_BATTERY_LEVEL".equals(intent.getAction())) &&
                (false == "com.evvatec.batterychargenotifier.action.ACTION_NOTIFICATION_DELETED".equals(intent.getAction())) ) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        if (null == applicationContext)
            return;

        if ("com.evvatec.batterychargenotifier.action.ACTION_MONITOR_BATTERY_LEVEL".equals(intent.getAction())) {
            Log.d("MyReceiver", "ACTION_MONITOR_BATTERY_LEVEL received.");
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(applicationContext);

            // The thresholds are stored as strings, e.g. "80" and "40"; a value that is not a
            // decimal integer makes parseInt throw NumberFormatException.
            int batteryLevelHigh = Integer.parseInt(preference.getString("pref_battery_level_high", "80"));
            int batteryLevelLow  = Integer.parseInt(preference.getString("pref_battery_level_low", "40"));

            int batteryLevelCurrent =  Util.getBatteryLevel(applicationContext);
            Log.d ("MyReceiver", "min level setting=" + batteryLevelLow + "; max level setting=" + batteryLevelHigh);
            Log.d ("MyReceiver", "current level=" + batteryLevelCurrent );
            // ============================================================================================================================
            if (Util.isPluggedIn(applicationContext)) {
                // While plugged in, notify at or above the high threshold; otherwise check again
                // with the short delay.
                if (batteryLevelCurrent >= batteryLevelHigh) {
                    // No further check is scheduled in this branch once the notification is
                    // posted.
                    Util.notify(applicationContext);
                }
                else {
                    // Still charging below the high threshold: check again shortly.
                    Util.startMonitoring(applicationContext, Util.DEFAULT_SHORT_NOTIFICATION_PERIOD_SECONDS);
                }
            } // end isPluggedIn
            // ============================================================================================================================
            else {
                // Example with the defaults: on battery at 35% with a low threshold of 40 this
                // notifies; at 60% it schedules a check with the long period.
                if (batteryLevelCurrent <= batteryLevelLow) {
                    // Current battery level at or below the low threshold. Notify user.
                    Util.notify(applicationContext);
                }
                else {
                    // On battery above the low threshold: check again later.
                    Util.startMonitoring(applicationContext, Util.DEFAULT_LONG_NOTIFICATION_PERIOD_SECONDS);
                }
            } // end on battery
        } // ACTION_MONITOR_BATTERY_LEVEL received
        else if ("com.evvatec.batterychargenotifier.action.ACTION_NOTIFICATION_DELETED".equals(intent.getAction())) {
            // The user dismissed the notification: cancel the repeating alarm and the notification.
            Log.d("MyReceiver", "ACTION_NOTIFICATION_DELETED received.");
            // Same target and request code as the alarm, so FLAG_NO_CREATE finds the existing
            // PendingIntent; null means no alarm is pending.
            Intent notificationIntent = new Intent(applicationContext, NotificationAlarmReceiver.class);
            PendingIntent sender = PendingIntent.getBroadcast(applicationContext,
                    Util.NOTIFICATION_ALARM_REQUEST_CODE,
                    notificationIntent,
                    PendingIntent.FLAG_NO_CREATE);

            if (null != sender) {
                AlarmManager am = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
                am.cancel(sender);
                sender.cancel();
            }

            NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The R.string.app_name resource id serves as the notification id, the same one
            // PowerConnectionReceiver cancels.
            notificationManager.cancel(R.string.app_name);
        } // Intent.ACTION_DELETE

        // Refresh the foreground service notification info.
        ForegroundService.updateNotificationInfo();
    } // onReceive

} // MyReceiver
