/*
 * Keeps a foreground service running with an ongoing notification that shows battery status, level
 * and temperature from Util.getBatteryInfo. onCreate stores the application context in a static
 * field, registers power and screen receivers in code, and starts a NotificationUpdateThread when
 * the screen is interactive. That thread and the receivers call the static updateNotificationInfo,
 * which rebuilds the notification and posts it again under the same id. onStartCommand posts the
 * first notification through startForeground. onDestroy unregisters both receivers and asks the
 * thread to stop.
 */
package com.evvatec.batterychargenotifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Map;

public class ForegroundService extends Service {
    final static String LOG_TAG = "ForegroundService" ;
    /**
     * startForeground and updateNotificationInfo both use this id, so each update replaces the
     * ongoing notification instead of adding a second one.
     */
    final static int FOREGROUND_SERVICE_NOTIFICATION_ID = 654981875;

    PowerConnectionReceiver powerConnectionReceiver;
    ScreenOnOffReceiver        screenOnOffReceiver;

    /**
     * Static, so static callers can start or stop the thread without holding the service instance.
     */
    static NotificationUpdateThread notificationUpdateThread = null;
    /**
     * Set in onCreate; until then updateNotificationInfo returns without posting anything.
     */
    private static Context context = null;

    // =============================================================================================
    public static void startPeriodicNotificationUpdate()
    {
        // Each call creates and starts a new thread and replaces the stored reference;
        // stopPeriodNotificationUpdate can only reach the thread that is referenced here.
        notificationUpdateThread = new NotificationUpdateThread();
        notificationUpdateThread.start();
    }

    // =============================================================================================
    public static void stopPeriodNotificationUpdate()
    {
        if (null == notificationUpdateThread)
            return;
        // Only sets the thread's flag and keeps the reference; the loop leaves after its current
        // sleep of up to 30 seconds ends.
        notificationUpdateThread.shutdown();
    }

    // =============================================================================================
    public static void updateNotificationInfo ()
    {
        if (null == context)
            return;

        // Below API 26 nothing is posted, so periodic updates change the notification only on
        // Android O and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        Intent launchHomepageActivityIntent = new Intent(context, HomepageActivity.class);
        // Tapping the notification opens HomepageActivity.
        PendingIntent launchHomepagePendingIntent  = PendingIntent.getActivity(context, 0,
                launchHomepageActivityIntent, 0);

        Map<String, String> currentStatus = Util.getBatteryInfo(context);
        String messageBody = String.format(context.getResources().getString(R.string.foreground_service_status_info),
                currentStatus.get ("status"),
                currentStatus.get ("level"),
                currentStatus.get ("temperature"));
        // Same text and channel as the notification built in onStartCommand, so only the values
        // change on screen.
        Notification status = new NotificationCompat.Builder(context, "notification_channel_foreground_service")
                .setContentText(messageBody)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentIntent(launchHomepagePendingIntent)
                .setShowWhen(false)
                .build();

        NotificationManager mNotificationManager =  (NotificationManager)(context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Posting under the foreground id replaces the text of the service's existing
        // notification.
        mNotificationManager.notify (FOREGROUND_SERVICE_NOTIFICATION_ID, status);
    } // End updateNotificationInfo


    // =============================================================================================
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(LOG_TAG, "Creating service");

        // The application context outlives this call, so the static updater can use it while the
        // service is alive.
        context = getApplicationContext();

        powerConnectionReceiver = new PowerConnectionReceiver ();
        screenOnOffReceiver       = new ScreenOnOffReceiver ();

        IntentFilter powerFilter = new IntentFilter();
        powerFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // These receivers are registered in code, so they exist only between this service's
        // onCreate and onDestroy.
        registerReceiver(powerConnectionReceiver, powerFilter);

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOnOffReceiver, screenFilter);

        // Only start the periodic notification update while the screen is on.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean powerScreenOn = false;
        // isScreenOn is the only choice before API 20; isInteractive is used from then on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            powerScreenOn = powerManager.isScreenOn();
        }
        else {
            powerScreenOn = powerManager.isInteractive();
        }

        if (powerScreenOn == true)
            startPeriodicNotificationUpdate();

        Util.createNotificationChannels(this);
    } // end onCreate


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // These calls must match the registerReceiver calls in onCreate; unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        unregisterReceiver(screenOnOffReceiver);
        unregisterReceiver(powerConnectionReceiver);
        // The update thread started in onCreate or by screen on stops with the service.
        stopPeriodNotificationUpdate();
        Log.d(LOG_TAG,"Destroying service");
    } // onDestroy


    // =============================================================================================
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(LOG_TAG, "onStartCommand");
        if (intent == null) {
            // Restarted by the system without an intent; stay sticky and do nothing else.
            return START_STICKY;
        }

        Intent launchHomepageActivityIntent = new Intent (this, HomepageActivity.class);
        PendingIntent launchHomepagePendingIntent  = PendingIntent.getActivity(this, 0, launchHomepageActivityIntent, 0);
        // =========================================================================================================================

        Map<String, String> currentStatus = Util.getBatteryInfo(this);
        String messageBody = String.format(getResources().getString(R.string.foreground_service_status_info),
                currentStatus.get ("status"),
                currentStatus.get ("level"),
                currentStatus.get ("temperature"));
        Notification status = new NotificationCompat.Builder(this, "notification_channel_foreground_service")
                .setContentText(messageBody)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentIntent(launchHomepagePendingIntent)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        // =========================================================================================================================

        startForeground(FOREGROUND_SERVICE_NOTIFICATION_ID, status);

        // START_STICKY asks the system to recreate the service after it is killed, and the restart
        // delivers the null intent handled above.
        return START_STICKY;
    } // onStartCommand


    // =============================================================================================
    @Override
    public IBinder onBind(Intent arg0)
    {
        // The service is only started, never bound; returning null refuses binding.
        return null;
    }
}
