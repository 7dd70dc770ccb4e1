/*
 * Reads battery data from the sticky battery-changed broadcast, turns it into notifications and
 * toasts, and schedules the alarms behind repeated checks, all as static helpers that work on the
 * application context. On Android O and later, notify posts to the channel ids declared here, so
 * createNotificationChannels needs to have run first; there the channels hold sound, lights and
 * vibration, while on older versions notify sets these on the notification itself. notify reads
 * the default shared preferences to choose the downtime, high-battery or low-battery form and may
 * re-arm a repeat alarm through startNotificationAlarm. startMonitoring and restartMonitoring
 * schedule the battery-level alarm that MyReceiver handles, and each alarm kind keeps a fixed
 * request code so that a new schedule replaces the pending one.
 */
package com.evvatec.batterychargenotifier;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class Util {

    static final String LOG_TAG = "Util";

    /**
     * Channel ids used both when channels are registered and when notify builds a notification, so
     * each pair of uses has to match exactly or the notification targets a channel that was never
     * created.
     */
    public static final String NOTIFICATION_CHANNEL_HIGH_BATTERY_LEVEL_ID = "notification_channel_high_battery_level";
    public static final String NOTIFICATION_CHANNEL_LOW_BATTERY_LEVEL_ID = "notification_channel_low_battery_level";
    public static final String NOTIFICATION_CHANNEL_DOWNTIME_ID = "notification_channel_downtime";
    public static final String NOTIFICATION_CHANNEL_FOREGROUND_SERVICE_CHANNEL_ID = "notification_channel_foreground_service";

    public static final String NOTIFICATION_TITLE = "Battery Charge Notifier";

    /**
     * Keys of the map returned by getBatteryInfo; the values are display strings, not raw
     * readings.
     */
    public static final String BATTERY_LEVEL_KEY = "level";
    public static final String BATTERY_STATUS_KEY = "status";
    public static final String BATTERY_HEALTH_KEY = "health";
    public static final String BATTERY_PLUGGED_KEY = "plugged";
    public static final String BATTERY_TECHNOLOGY_KEY = "technology";
    public static final String BATTERY_VOLTAGE_KEY = "voltage";
    public static final String BATTERY_TEMPERATURE_KEY = "temperature";

    /**
     * Delays in seconds for the alarm helpers; restartMonitoring passes the short one to
     * startMonitoring, which turns it into milliseconds by multiplying by 1000.
     */
    public static final int DEFAULT_SHORT_NOTIFICATION_PERIOD_SECONDS = 5;
    public static final int DEFAULT_LONG_NOTIFICATION_PERIOD_SECONDS = 390;
    public static final int DEFAULT_REPEAT_NOTIFICATION_PERIOD_SECONDS = 60;
    /**
     * Fixed request codes keep the battery-level and notification PendingIntents apart and let
     * later calls find or replace the same PendingIntent, as restartMonitoring does with
     * FLAG_NO_CREATE.
     */
    public static final int BATTERY_LEVEL_ALARM_REQUEST_CODE = 234324243;
    public static final int NOTIFICATION_ALARM_REQUEST_CODE = 129873875;

    /**
     * Broadcast actions that MyReceiver gets: the first when a monitoring alarm fires, the second
     * when the user dismisses a posted notification.
     */
    public static final String ACTION_MONITOR_BATTERY_LEVEL = "com.evvatec.batterychargenotifier.action.ACTION_MONITOR_BATTERY_LEVEL";
    public static final String ACTION_NOTIFICATION_DELETED = "com.evvatec.batterychargenotifier.action.ACTION_NOTIFICATION_DELETED";
    public static final String ACTION_START_FOREGROUND_SERVICE = "com.evvatec.batterychargenotifier.ForegroundService";

    /**
     * Create notification channels for Android O
     *
     * @param context Context instance
     */
    public static void createNotificationChannels(Context context) {
        // A null context ends the call early with only a log entry, so no channel exists
        // afterwards and the later notify calls on O would target missing channels.
        if (context == null) {
            Log.e(Util.LOG_TAG, "Context is null.");
            return;
        }

        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            Log.w(Util.LOG_TAG, "Failed to get application context.");
            return;
        }

        String channelId;
        String channelName;
        String channelDescription;

        // Declared outside the version check so the values stay null on versions before O, where
        // no channel is built.
        Boolean ledEnabled = null;
        String ledColor = null;
        Boolean vibrateEnabled = null;
        String soundLocation = null;
        Uri sound = null;

        // Channels for sound notification is only applicable on Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels
            // Channel for high battery level notifications
            channelId = Util.NOTIFICATION_CHANNEL_HIGH_BATTERY_LEVEL_ID;
            channelName = applicationContext.getString(R.string.notification_channel_high_battery_level);
            channelDescription = applicationContext.getString(R.string.notification_channel_high_battery_level_description);

            // The channel settings come from the user's preferences at the moment of creation;
            // re-creating a channel id that already exists does not apply new sound, light or
            // vibration settings, so these values count mainly the first time.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            ledEnabled = sharedPreferences.getBoolean("pref_enable_led", true);
            ledColor = sharedPreferences.getString("pref_led_color", "FFFFFF");
            vibrateEnabled = sharedPreferences.getBoolean("pref_enable_vibrate", true);
            soundLocation = sharedPreferences.getString("pref_high_battery_notification_sound", "");
            // An empty stored sound path falls back to the system default notification sound, so
            // the channel always gets a sound Uri.
            if (soundLocation != null && soundLocation.length() > 0) {
                sound = Uri.parse(soundLocation);
            } else {
                sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            // IMPORTANCE_DEFAULT lets the channel make sound, which the high and low battery
            // channels need; the foreground-service channel below uses IMPORTANCE_LOW instead.
            NotificationChannel highBatteryChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            highBatteryChannel.setDescription(channelDescription);
            highBatteryChannel.enableLights(ledEnabled);
            // The preference holds six hex digits without alpha; adding 0xFF000000 makes the
            // colour fully opaque, e.g. "FFFFFF" becomes 0x00FFFFFF + 0xFF000000 = 0xFFFFFFFF,
            // opaque white.
            highBatteryChannel.setLightColor(Integer.parseInt(ledColor, 16) + 0xFF000000);
            highBatteryChannel.enableVibration(vibrateEnabled);
            // The pattern alternates off and on times in milliseconds starting with off: 0 ms
            // delay, then three 200 ms pulses separated by 500 ms pauses.
            highBatteryChannel.setVibrationPattern(new long[]{0, 200, 500, 200, 500, 200});
            // The same audio attributes object is reused for the low-battery channel further down.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            highBatteryChannel.setSound(sound, audioAttributes);

            // Another channel for low battery level notifications
            channelId = Util.NOTIFICATION_CHANNEL_LOW_BATTERY_LEVEL_ID;
            channelName = applicationContext.getString(R.string.notification_channel_low_battery_level);
            channelDescription = applicationContext.getString(R.string.notification_channel_low_battery_level_description);

            // Only the sound differs between the high and low battery channels; lights and
            // vibration reuse the values read for the high channel.
            soundLocation = sharedPreferences.getString("pref_low_battery_notification_sound", "");
            if (soundLocation != null && soundLocation.length() > 0) {
                sound = Uri.parse(soundLocation);
            } else {
                sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            NotificationChannel lowBatteryChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            lowBatteryChannel.setDescription(channelDescription);
            lowBatteryChannel.enableLights(ledEnabled);
            lowBatteryChannel.setLightColor(Integer.parseInt(ledColor, 16) + 0xFF000000);
            lowBatteryChannel.enableVibration(vibrateEnabled);
            lowBatteryChannel.setVibrationPattern(new long[]{0, 200, 500, 200, 500, 200});
            lowBatteryChannel.setSound(sound, audioAttributes);

            // Create another channel for downtime notifications
            channelId = Util.NOTIFICATION_CHANNEL_DOWNTIME_ID;
            channelName = applicationContext.getString(R.string.notification_channel_downtime);
            channelDescription = applicationContext.getString(R.string.notification_channel_downtime_description);

            // Downtime notifications keep the LED preference but never vibrate or play sound, so
            // alerts during quiet hours stay silent.
            NotificationChannel downtimeChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            downtimeChannel.setDescription(channelDescription);
            downtimeChannel.enableLights(ledEnabled);
            downtimeChannel.setLightColor(Integer.parseInt(ledColor, 16) + 0xFF000000);
            downtimeChannel.enableVibration(false);
            downtimeChannel.setSound(null, null);

            // Create another channel for foreground service notifications
            channelId = Util.NOTIFICATION_CHANNEL_FOREGROUND_SERVICE_CHANNEL_ID;
            channelName = applicationContext.getString(R.string.notification_channel_foreground_service);
            channelDescription = applicationContext.getString(R.string.notification_channel_foreground_service_description);

            // IMPORTANCE_LOW with no lights, vibration or sound keeps the persistent
            // foreground-service notification quiet.
            NotificationChannel foregroundServiceChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            foregroundServiceChannel.setDescription(channelDescription);
            foregroundServiceChannel.enableLights(false);
            foregroundServiceChannel.enableVibration(false);
            foregroundServiceChannel.setSound(null, null);

            // Register the channels with the system.
            NotificationManager notificationManager = applicationContext.getSystemService(NotificationManager.class);
            // All four channels are registered together in one call sequence, so after this method
            // returns on O every id used by notify exists.
            notificationManager.createNotificationChannel(highBatteryChannel);
            notificationManager.createNotificationChannel(lowBatteryChannel);
            notificationManager.createNotificationChannel(downtimeChannel);
            notificationManager.createNotificationChannel(foregroundServiceChannel);
        }
    }

    /**
     * Builds a map of display strings for level, voltage, temperature, health, technology, status
     * and plug type; a null context or application context yields an empty map rather than null.
     */
    public static Map<String, String> getBatteryInfo(Context context) {
        Map<String, String> batteryInfo = new HashMap<>();

        if (context == null) {
            return batteryInfo;
        }

        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            return batteryInfo;
        }

        // The level comes from getBatteryLevel, which reads the battery broadcast on its own, so
        // the percentage here may come from a slightly different reading than the other fields.
        batteryInfo.put(Util.BATTERY_LEVEL_KEY, Integer.toString(getBatteryLevel(applicationContext)));

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything, so nothing has to be unregistered later.
        Intent batteryStatus = applicationContext.registerReceiver(null, intentFilter);
        // The broadcast reports millivolts, so dividing by 1000.0 gives volts, e.g. 4123 becomes
        // "4.123V".
        int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        batteryInfo.put(Util.BATTERY_VOLTAGE_KEY, (voltage / 1000.0) + "V");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        boolean temperatureInCelsius = sharedPreferences.getBoolean("pref_display_in_celsius", true);
        // The temperature extra is in tenths of a degree Celsius, so 305 becomes 30.5.
        float temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0f;
        if (temperatureInCelsius) {
            batteryInfo.put(Util.BATTERY_TEMPERATURE_KEY, temperature + "\u2103");
        } else {
            // Celsius to Fahrenheit with one decimal place, e.g. 30.5 × 9 / 5 + 32 = 86.9, shown
            // as "86.9" followed by the Fahrenheit sign.
            double temperatureFahrenheit = temperature * 9.0 / 5.0 + 32.0;
            String temperatureFormatted = String.format("%.1f", temperatureFahrenheit);
            batteryInfo.put(Util.BATTERY_TEMPERATURE_KEY, temperatureFormatted + "\u2109");
        }

        // A missing extra defaults to 0, and 0 or any code not listed below leaves the "unknown"
        // string in place.
        int healthIndex = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        String health = applicationContext.getResources().getString(R.string.util_info_battery_health_unknown);
        switch (healthIndex) {
            case BatteryManager.BATTERY_HEALTH_COLD:
                health = applicationContext.getResources().getString(R.string.util_info_battery_health_cold);
                break;

            case BatteryManager.BATTERY_HEALTH_DEAD:
                health = applicationContext.getResources().getString(R.string.util_info_battery_health_dead);
                break;

            case BatteryManager.BATTERY_HEALTH_GOOD:
                health = applicationContext.getResources().getString(R.string.util_info_battery_health_good);
                break;

            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                health = applicationContext.getResources().getString(R.string.util_info_battery_health_overheat);
                break;

            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                health = applicationContext.getResources().getString(R.string.util_info_battery_health_over_voltage);
                break;

            default:
                break;
        }

        batteryInfo.put(Util.BATTERY_HEALTH_KEY, health);

        // The technology string is stored exactly as the broadcast gives it, without a resource
        // lookup.
        String technology = batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        batteryInfo.put(Util.BATTERY_TECHNOLOGY_KEY, technology);

        // Same pattern as health: the "unknown" text is the starting value and only the four
        // listed status codes replace it.
        int statusIndex = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        String status = applicationContext.getResources().getString(R.string.util_info_battery_status_unknown);
        switch (statusIndex) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                status = applicationContext.getResources().getString(R.string.util_info_battery_status_charging);
                break;

            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                status = applicationContext.getResources().getString(R.string.util_info_battery_status_discharging);
                break;

            case BatteryManager.BATTERY_STATUS_FULL:
                status = applicationContext.getResources().getString(R.string.util_info_battery_status_full);
                break;

            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                status = applicationContext.getResources().getString(R.string.util_info_battery_status_not_charging);
                break;

            default:
                break;
        }

        batteryInfo.put(Util.BATTERY_STATUS_KEY, status);

        // A value of 0 (running on battery) or a missing extra (-1) matches no case and is shown
        // with the "unknown" plug text.
        int pluggedIndex = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        String plugged = applicationContext.getResources().getString(R.string.util_info_battery_plugged_unknown);
        switch (pluggedIndex) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                plugged = applicationContext.getResources().getString(R.string.util_info_battery_plugged_ac);
                break;

            case BatteryManager.BATTERY_PLUGGED_USB:
                plugged = applicationContext.getResources().getString(R.string.util_info_battery_plugged_usb);
                break;

            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                plugged = applicationContext.getResources().getString(R.string.util_info_battery_plugged_wireless);
                break;

            default:
                break;
        }
        batteryInfo.put(Util.BATTERY_PLUGGED_KEY, plugged);

        return batteryInfo;
    }

    /**
     * Returns the charge as a whole percentage from 0 to 100, or -1 when there is no context or
     * the broadcast lacks the level or scale extra.
     */
    public static int getBatteryLevel(Context context) {
        if (context == null) {
            return -1;
        }

        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            return -1;
        }

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = applicationContext.registerReceiver(null, intentFilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level == -1 || scale == -1) {
            return -1;
        }

        // Scaling the raw level by the broadcast's own scale handles devices whose scale is not
        // 100; integer division rounds down, e.g. level 3 on scale 7 gives 300 / 7 = 42.
        return level * 100 / scale;
    }

    /**
     * Returns true only for the AC, USB and wireless plug types, so a value of 0 (on battery) or a
     * missing extra (-1) counts as not plugged in.
     */
    public static boolean isPluggedIn(Context context) {
        if (context == null) {
            return false;
        }

        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            return false;
        }

        // Get charge status
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = applicationContext.registerReceiver(null, intentFilter);
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return (plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);
    }

    /**
     * Posts the battery-level notification, shows an optional toast and, when enabled for the
     * current charging state, re-arms the repeat alarm; whether the device is plugged in decides
     * between the high-battery and low-battery sound, channel and repeat settings.
     */
    public static void notify(Context context) {
        if (context == null) {
            return;
        }

        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);

        // Check if down time is enabled
        NotificationCompat.Builder notificationBuilder;
        // Plug state is read once here and reused below for the channel choice, the sound choice
        // and the repeat alarm, so all three agree within one call.
        boolean downtimeEnabled = sharedPreferences.getBoolean("pref_enable_downtime", false);
        boolean pluggedIn = isPluggedIn(applicationContext);

        // Create pending intent for navigating to homepage activity
        Intent homepageIntent = new Intent(applicationContext, HomepageActivity.class);

        // The task stack adds the parents of HomepageActivity declared in the manifest, so
        // pressing back after tapping the notification walks up that chain.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(applicationContext);
        stackBuilder.addParentStack(HomepageActivity.class);
        stackBuilder.addNextIntent(homepageIntent);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent across posts and
        // replaces its extras each time.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        boolean isDowntimeNow = false;

        // With downtime off, isDowntimeNow stays false and the normal high or low battery form is
        // used.
        if (downtimeEnabled) {
            // Check if currently it is down time
            String downtimeStartStr = sharedPreferences.getString("pref_downtime_start", "22:00");
            // Times are stored as "H:mm" strings and parsed by SimpleTime; the defaults describe a
            // window that crosses midnight, from 22:00 to 8:00.
            String downtimeEndStr = sharedPreferences.getString("pref_downtime_end", "8:00");

            SimpleTime startTime = new SimpleTime(downtimeStartStr);
            SimpleTime endTime = new SimpleTime(downtimeEndStr);
            // Only hour and minute are compared, so the window repeats every day with no date
            // involved.
            SimpleTime currentTime = new SimpleTime();
            Calendar calendar = new GregorianCalendar();
            currentTime.setHourOfDay(calendar.get(Calendar.HOUR_OF_DAY));
            currentTime.setMinute(calendar.get(Calendar.MINUTE));

            // Start before end means the downtime lies within a single day
            boolean startsBeforeEnd = startTime.getHourOfDay() < endTime.getHourOfDay() ||
                    ((startTime.getHourOfDay() == endTime.getHourOfDay()) && startTime.getMinute() < endTime.getMinute());

            // Same-day window, e.g. 13:30 to 15:45: 14:10 falls strictly between the hours; 13:45
            // matches the start hour with minute at or after 30; 15:40 matches the end hour with
            // minute at or before 45; both ends count as inside.
            if (startsBeforeEnd) {
                if (currentTime.getHourOfDay() > startTime.getHourOfDay() &&
                        currentTime.getHourOfDay() < endTime.getHourOfDay()) {
                    isDowntimeNow = true;
                } else if (currentTime.getHourOfDay() == startTime.getHourOfDay() &&
                        currentTime.getMinute() >= startTime.getMinute()) {
                    if (currentTime.getHourOfDay() < endTime.getHourOfDay()) {
                        isDowntimeNow = true;
                    } else if (currentTime.getHourOfDay() == endTime.getHourOfDay() &&
                            currentTime.getMinute() <= endTime.getMinute()) {
                        isDowntimeNow = true;
                    }
                } else if (currentTime.getHourOfDay() > startTime.getHourOfDay() &&
                        currentTime.getHourOfDay() == endTime.getHourOfDay() &&
                        currentTime.getMinute() <= endTime.getMinute()) {
                    isDowntimeNow = true;
                }
            } else {
                if (currentTime.getHourOfDay() > startTime.getHourOfDay() || (currentTime.getHourOfDay() == startTime.getHourOfDay() && currentTime.getMinute() >= startTime.getMinute())) {
                    isDowntimeNow = true;
                } else if (currentTime.getHourOfDay() < endTime.getHourOfDay() || (currentTime.getHourOfDay() == endTime.getHourOfDay() && currentTime.getMinute() <= endTime.getMinute())) {
                    // Window crossing midnight, e.g. 22:00 to 8:00: 23:15 is at or after the
                    // start, 07:59 and 08:00 are at or before the end, while 08:01 is neither and
                    // stays outside.
                    isDowntimeNow = true;
                }
            }
        }

        // The text pairs a localized prefix with a fresh getBatteryLevel reading; the same string
        // is reused for the toast below.
        String notificationContentText = applicationContext.getResources().getString(R.string.util_notification_toast_message_prefix) + " " + getBatteryLevel(applicationContext) + "%";

        // Dismissing the notification sends ACTION_NOTIFICATION_DELETED to MyReceiver, which gives
        // the receiver a hook for when the user clears it.
        Intent deleteIntent = new Intent(applicationContext, MyReceiver.class);
        deleteIntent.setAction(Util.ACTION_NOTIFICATION_DELETED);
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(applicationContext,
                0,
                deleteIntent,
                0);

        // Create appropriate notification for Android O and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the channel chosen here fixes sound, lights and vibration, so
            // downtime selects the silent channel instead of changing settings on the builder.
            if (isDowntimeNow) {
                // Downtime now, display a low priority notification
                notificationBuilder =
                        new NotificationCompat.Builder(applicationContext, Util.NOTIFICATION_CHANNEL_DOWNTIME_ID)
                                .setAutoCancel(true)
                                .setContentIntent(pendingIntent)
                                .setContentText(notificationContentText)
                                .setSmallIcon(R.drawable.ic_stat_notification)
                                .setColor(0xFF2D61F0)
                                .setColorized(true)
                                .setDeleteIntent(deletePendingIntent);
            } else {
                // Downtime OFF. Check if it is plugged_in or not
                if (pluggedIn) { // High battery level notification
                    // Plugged in means the device is charging, so the notification goes to the
                    // high battery level channel with its own sound.
                    notificationBuilder =
                            new NotificationCompat.Builder(applicationContext, Util.NOTIFICATION_CHANNEL_HIGH_BATTERY_LEVEL_ID)
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent)
                                    .setContentText(notificationContentText)
                                    .setSmallIcon(R.drawable.ic_stat_notification)
                                    .setColor(0xFF2D61F0)
                                    .setColorized(true)
                                    .setDeleteIntent(deletePendingIntent);
                } else { // Low battery level notification
                    // Unplugged means discharging, so the notification goes to the low battery
                    // level channel, which carries the low-battery sound.
                    notificationBuilder =
                            new NotificationCompat.Builder(applicationContext, Util.NOTIFICATION_CHANNEL_LOW_BATTERY_LEVEL_ID)
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent)
                                    .setContentText(notificationContentText)
                                    .setSmallIcon(R.drawable.ic_stat_notification)
                                    .setColor(0xFF2D61F0)
                                    .setColorized(true)
                                    .setDeleteIntent(deletePendingIntent);
                }
            }
        } else {
            // Older versions have no channels; this builder sets a title explicitly and gets
            // sound, lights and vibration from the block below.
            notificationBuilder =
                    new NotificationCompat.Builder(applicationContext)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setContentText(notificationContentText)
                            .setContentTitle(Util.NOTIFICATION_TITLE)
                            .setSmallIcon(R.drawable.ic_stat_notification)
                            .setDeleteIntent(deletePendingIntent);
        }

        // These settings apply only to the channel-less builder, mirroring what
        // createNotificationChannels stores in the channels on newer versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            // Set notification sound
            boolean enableSound = sharedPreferences.getBoolean("pref_enable_sound", true);
            // Sound is skipped during downtime even when the sound preference is on, matching the
            // silent downtime channel on O.
            if (!isDowntimeNow && enableSound) {

                // Play sound only when currently is not in down time

                String soundLocation;
                Uri sound = null;
                // The sound path follows the same plug-state split as the channels: high-battery
                // sound when charging, low-battery sound otherwise.
                if (pluggedIn) {
                    soundLocation = sharedPreferences.getString("pref_high_battery_notification_sound", "");
                } else {
                    soundLocation = sharedPreferences.getString("pref_low_battery_notification_sound", "");
                }

                if (soundLocation != null && soundLocation.length() > 0) {
                    sound = Uri.parse(soundLocation);
                } else {
                    sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }

                notificationBuilder.setSound(sound);
                Log.d(LOG_TAG, sound.toString());
            }

            // Enable led flashing
            boolean enableLED = sharedPreferences.getBoolean("pref_enable_led", true);
            if (enableLED) {
                String ledColorValue = sharedPreferences.getString("pref_led_color", "FFFFFF");
                // Same opaque-colour conversion as in createNotificationChannels; the LED is on
                // for 200 ms and off for 3000 ms, and unlike sound and vibration it also runs
                // during downtime.
                notificationBuilder.setLights(Integer.parseInt(ledColorValue, 16) + 0xFF000000, 200, 3000);
            }

            // Vibrate
            boolean vibrateEnabled = sharedPreferences.getBoolean("pref_enable_vibrate", true);
            if (!isDowntimeNow && vibrateEnabled) {
                // Show notification vibration pattern
                long[] vibrationPattern = {0, 200, 500, 200, 500, 200};
                Vibrator vibrator = (Vibrator) applicationContext.getSystemService(Context.VIBRATOR_SERVICE);
                // The vibrator is driven directly rather than through the builder, with the same
                // three-pulse pattern as the channels; -1 means the pattern plays once without
                // repeating.
                vibrator.vibrate(vibrationPattern, -1);
            }
        }

        // Post notification
        NotificationManager notificationManager =
                (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is a fixed resource id, so each call replaces the previous battery
        // notification instead of adding another.
        notificationManager.notify(R.string.app_name, notificationBuilder.build());

        // Show toast
        boolean toastEnabled = sharedPreferences.getBoolean("pref_enable_toast", true);
        // The toast is shown regardless of downtime; only the toast preference controls it.
        if (toastEnabled) {
            Toast.makeText(applicationContext, notificationContentText, Toast.LENGTH_LONG).show();
        }

        // Set up repeat notification alarm if required
        String notificationRepeatPeriodString;
        int notificationRepeatPeriod;

        // The repeat period is stored as a string in seconds, so it is parsed here; the high and
        // low cases have separate switches and defaults of 60 and 300 seconds.
        if (pluggedIn) {
            boolean highNotificationRepeatEnabled = sharedPreferences.getBoolean("pref_enable_repeat_notifications_high", false);
            if (highNotificationRepeatEnabled) {
                notificationRepeatPeriodString = sharedPreferences.getString("pref_repeat_notifications_high_period", "60");
                try {
                    // An unparsable period raises NumberFormatException, which is caught so the
                    // notification already posted stands and no repeat alarm is scheduled.
                    notificationRepeatPeriod = Integer.parseInt(notificationRepeatPeriodString);
                    startNotificationAlarm(applicationContext, notificationRepeatPeriod);
                } catch (NumberFormatException exception) {
                    // Invalid period, no repeat alarm
                }
            }
        } else {
            boolean lowNotificationRepeatEnabled = sharedPreferences.getBoolean("pref_enable_repeat_notifications_low", false);
            if (lowNotificationRepeatEnabled) {
                notificationRepeatPeriodString = sharedPreferences.getString("pref_repeat_notifications_low_period", "300");
                try {
                    notificationRepeatPeriod = Integer.parseInt(notificationRepeatPeriodString);
                    startNotificationAlarm(applicationContext, notificationRepeatPeriod);
                } catch (NumberFormatException exception) {
                    // Invalid period, no repeat alarm
                }
            }
        }
    }

    /**
     * Cancels any pending repeat-notification alarm, then schedules a battery-level check five
     * seconds from now.
     */
    public static void restartMonitoring(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            return;
        }

        // This intent has to equal the one built in startNotificationAlarm, with the same request
        // code, so that FLAG_NO_CREATE finds that PendingIntent.
        Intent notificationIntent = new Intent(applicationContext, NotificationAlarmReceiver.class);
        PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(applicationContext,
                Util.NOTIFICATION_ALARM_REQUEST_CODE,
                notificationIntent,
                PendingIntent.FLAG_NO_CREATE);

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is
        // cancelled when no repeat alarm was set.
        if (notificationPendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(notificationPendingIntent);
            notificationPendingIntent.cancel();
        }

        // Scheduling uses BATTERY_LEVEL_ALARM_REQUEST_CODE, so any pending battery-level alarm is
        // replaced rather than duplicated.
        startMonitoring(applicationContext, Util.DEFAULT_SHORT_NOTIFICATION_PERIOD_SECONDS);
    }

    /**
     * Below O the call only logs and returns, since Context.startForegroundService exists only
     * from O onwards.
     */
    public static void startForegroundService(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.d(Util.LOG_TAG, "Ignore startForegroundService call under Android O");
            return;
        }

        Log.d(Util.LOG_TAG, "Starting foreground service");
        context.startForegroundService(new Intent(context, ForegroundService.class));
    }


    /**
     * Schedules a single battery-level check after the given number of seconds; a new call with
     * the same request code and action replaces the alarm that is still pending.
     */
    public static void startMonitoring(Context context, int seconds) {
        if (context == null) {
            Log.d(LOG_TAG, "Context is null");
            return;
        }

        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            return;
        }

        Intent receiverIntent = new Intent(applicationContext, MyReceiver.class);
        receiverIntent.setAction(Util.ACTION_MONITOR_BATTERY_LEVEL);
        // The action on the intent lets MyReceiver tell a monitoring alarm apart from the
        // notification-deleted broadcast, which goes to the same receiver.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext, Util.BATTERY_LEVEL_ALARM_REQUEST_CODE, receiverIntent, 0);
        AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);

        // The call depends on the version: from M the alarm may fire during idle mode, from KitKat
        // it fires at the exact time, and before that set is already exact, all counted in elapsed
        // time since boot so wall-clock changes do not shift it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + seconds * 1000,
                    pendingIntent);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + seconds * 1000,
                    pendingIntent);
        else {
            alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + seconds * 1000,
                    pendingIntent);
        }

        Log.d(LOG_TAG, "Trigger alarm in " + seconds + " seconds");
    }

    /**
     * Schedules a single repeat-notification alarm for NotificationAlarmReceiver after the given
     * number of seconds, using the same version-dependent calls as startMonitoring.
     */
    public static void startNotificationAlarm(Context context, int seconds) {
        if (context == null) {
            return;
        }

        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            return;
        }

        // No action is set, so the intent matches the one restartMonitoring builds for its
        // FLAG_NO_CREATE lookup; with the shared request code a new alarm replaces the pending
        // one.
        Intent receiverIntent = new Intent(applicationContext, NotificationAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext,
                Util.NOTIFICATION_ALARM_REQUEST_CODE,
                receiverIntent,
                0);
        AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + seconds * 1000,
                    pendingIntent);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + seconds * 1000,
                    pendingIntent);
        else {
            alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + seconds * 1000,
                    pendingIntent);
        }

        Log.d(LOG_TAG, "Notification Alarm in " + seconds + " seconds");
    }

    /**
     * Stores the installed version name and code in the private "sharedSettings" file, apart from
     * the default preferences used elsewhere in this class.
     */
    public static void updateAppVersion(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            return;
        }

        // Update app version code
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            if (packageInfo != null) {
                final String versionName = packageInfo.versionName;
                final int versionCode = packageInfo.versionCode;
                // apply writes in the background and does not report failure, so callers cannot
                // tell whether the values have reached disk yet.
                SharedPreferences sharedPreferences = appContext.getSharedPreferences("sharedSettings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("com.evvatec.batterychargenotifier.PACKAGE_VERSION", versionName);
                editor.putInt("com.evvatec.batterychargenotifier.PACKAGE_VERSION_CODE", versionCode);
                editor.apply();
            }
        } catch (PackageManager.NameNotFoundException exception) {
            // A package that cannot be found is only logged and nothing is written, so any earlier
            // stored version values stay as they were.
            Log.d("PackageManagement", exception.getMessage());
        }
    }
}
