/*
 * When a charger is connected or disconnected, cancels the repeating notification alarm and any
 * posted battery notification. It records the time and level of the change in "sharedSettings",
 * refreshes the foreground notification and restarts monitoring. HomepageActivity reads the stored
 * time and level to show how long the current state has lasted.
 */
package com.evvatec.batterychargenotifier;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Date;

public class PowerConnectionReceiver extends BroadcastReceiver {
    public PowerConnectionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored; ForegroundService registers this receiver for exactly these
        // two.
        if (false == Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()) && false == Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
            return;
        }

        Context applicationContext = context.getApplicationContext();
        if (null == applicationContext)
            return;

        Intent notificationIntent = new Intent(applicationContext, NotificationAlarmReceiver.class);
        // FLAG_NO_CREATE returns null when no alarm exists, so this lookup never creates a new
        // PendingIntent.
        PendingIntent sender = PendingIntent.getBroadcast(applicationContext,
                                                          Util.NOTIFICATION_ALARM_REQUEST_CODE,
                                                          notificationIntent,
                                                          PendingIntent.FLAG_NO_CREATE);

        if (null != sender) {
            AlarmManager am = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
            sender.cancel();
        }

        NotificationManager notificationManager = (NotificationManager)applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.string.app_name);

        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(HomepageActivity.SHARED_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor     = sharedPreferences.edit();

        long currentTime = new Date().getTime();
        // The level is stored as text, e.g. 57 becomes "57%", and is shown on the homepage with
        // the time elapsed since this moment.
        editor.putLong(HomepageActivity.LAST_STATE_CHANGE_TIME, currentTime);
        String batteryLevelStr = Util.getBatteryLevel(applicationContext) + "%";
        editor.putString(HomepageActivity.LAST_STATE_CHANGE_BATTERY_LEVEL, batteryLevelStr);
        editor.apply();
        ForegroundService.updateNotificationInfo();
        // Called after the new state is stored and the old alarm is cancelled.
        Util.restartMonitoring(applicationContext);
    } // onReceive

} // PowerConnectionReceiver
