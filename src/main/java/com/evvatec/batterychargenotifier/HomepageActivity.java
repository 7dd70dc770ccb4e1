/*
 * Shows the battery detail screen and the time since the last plug or unplug of the charger. On
 * first launch it records the app version and the current time and level, creates notification
 * channels and starts monitoring; every onCreate also starts the foreground service.
 * updateHomepage inflates the layout again and fills it from Util.getBatteryInfo and the
 * "sharedSettings" file. HomepageUpdateThread calls it about every three seconds while the
 * activity is resumed. The "do not remind again" button is shown only while the repeating
 * notification alarm exists, and pressing it cancels that alarm.
 */
package com.evvatec.batterychargenotifier;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class HomepageActivity extends AppCompatActivity {
    /**
     * The two flag keys live in the "sharedSettings" file and are removed by
     * PackageManagementReceiver on upgrades from a version code below 39.
     */
    public static final String NOTIFICATION_SENT_FLAG      = "com.evvatec.batterychargenotifier.NOTIFICATION_SENT_FLAG";
    public static final boolean DEFAULT_NOTIFICATION_SENT_FLAG      = false;
    public static final String DO_NOT_REMIND_AGAIN_FLAG      = "com.evvatec.batterychargenotifier.DO_NOT_REMIND_AGAIN_FLAG";
    public static final boolean DEFAULT_DO_NOT_REMIND_AGAIN_FLAG      = false;
    /**
     * Written on first launch and by PowerConnectionReceiver on each plug or unplug;
     * updateHomepage reads both to show the elapsed time and the level at that moment.
     */
    public static final String LAST_STATE_CHANGE_TIME  = "com.evvatec.batterychargenotifier.LAST_STATE_CHANGE_TIME";
    public static final String LAST_STATE_CHANGE_BATTERY_LEVEL  = "com.evvatec.batterychargenotifier.LAST_STATE_CHANGE_BATTERY_LEVEL";

    public static final String SHARED_SETTINGS = "sharedSettings";

    /**
     * Created in onResume and shut down in onPause, so the homepage refreshes only while the
     * activity is in the foreground.
     */
    private HomepageUpdateThread updateThread = null;
    // =============================================================================================
    protected boolean firstTimeLaunch ()
    {
        // No stored package version code means this is the first launch: store the app version
        // and the initial state change time and battery level.

        SharedPreferences sharedPreferences      = getSharedPreferences(SHARED_SETTINGS, MODE_PRIVATE);
        int currentPackageVersionCode = sharedPreferences.getInt (PackageManagementReceiver.CURRENT_PACKAGE_VERSION_CODE_KEY, 0);

        if (0 == currentPackageVersionCode) {
            Context mContext = this.getApplicationContext();
            // Returning false skips first-launch setup; nothing has been stored yet, so the check
            // runs again on the next launch.
            if (null == mContext)
                return false;

            Util.updateAppVersion(mContext);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Milliseconds since the epoch; updateHomepage subtracts this from the current time to
            // get the elapsed duration.
            long currentTime = new java.util.Date().getTime();
            editor.putLong(HomepageActivity.LAST_STATE_CHANGE_TIME, currentTime);
            // Stored as text with a percent sign, e.g. level 57 becomes "57%", and shown in the
            // status message unchanged.
            String batteryLevelStr = Util.getBatteryLevel(mContext) + "%";
            editor.putString(HomepageActivity.LAST_STATE_CHANGE_BATTERY_LEVEL, batteryLevelStr);
            // apply writes to disk in the background, but updateHomepage already sees the new
            // values in memory.
            editor.apply();
            return true;
        } else {
            return false;
        }
    } // end firstTimeLaunch

    // =============================================================================================
    public void newSettingsActivity ()
    {
        Intent intent = new Intent (this, SettingsActivity.class);
        startActivity(intent);
    } // newSettingsActivity


    // =============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Apply startup preference settings the first startup of the app
        if (true == firstTimeLaunch()) {
            // Notification channels must exist before notifications can post on Android O and
            // later.
            Util.createNotificationChannels(this.getApplicationContext());
            Util.startMonitoring(this, Util.DEFAULT_SHORT_NOTIFICATION_PERIOD_SECONDS);
        }

        // Called on every creation, not only on first launch, so the service is started whenever
        // the homepage opens.
        Util.startForegroundService(this);
        // First fill of the layout; onResume starts the thread that refreshes it later.
        updateHomepage();
    } // onCreate


    // =============================================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }


    // =============================================================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            newSettingsActivity ();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    // =============================================================================================
    @Override
    protected void onPause()
    {
        super.onPause();

        // The thread may still be sleeping; shutdown clears its activity reference so a runnable
        // already posted does not redraw a paused activity.
        if (null != updateThread) {
            updateThread.shutdown();
            updateThread = null;
        }
    } // onPause


    // =============================================================================================
    @Override
    protected void onResume()
    {
        super.onResume();

        // A new thread is needed on each resume because a Thread cannot be started again once run
        // has returned.
        updateThread = new HomepageUpdateThread(this);
        updateThread.start();
    } // onResume


    // =============================================================================================
    public void setDoNotRemindAgain (View v)
    {
        Context mContext = this.getApplicationContext();
        if (null != mContext) {
            Intent notificationIntent = new Intent(mContext, NotificationAlarmReceiver.class);
            // The request code and the NotificationAlarmReceiver target must match those of
            // the scheduled alarm, or the lookup returns null.
            PendingIntent sender = PendingIntent.getBroadcast(mContext,
                    Util.NOTIFICATION_ALARM_REQUEST_CODE,
                    notificationIntent,
                    PendingIntent.FLAG_NO_CREATE);

            // Null means no alarm is pending. Otherwise both the alarm and the PendingIntent are
            // cancelled, so the next FLAG_NO_CREATE lookup in updateHomepage returns null and
            // hides this button.
            if (null != sender) {
                AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                am.cancel(sender);
                sender.cancel();
            }
        }

        // Disable button since it does nothing anymore
        v.setEnabled(false);

        return;
    } // setDoNotRemindAgain

    // =============================================================================================
    public void toggleTemperatureDisplay (View view)
    {
        // Default preferences, separate from the "sharedSettings" file; a missing value counts as
        // Celsius.
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        boolean currentPreference = preference.getBoolean("pref_display_in_celsius", true);

        SharedPreferences.Editor editor = preference.edit();
        // Flips the stored flag, e.g. true becomes false, and then the page is redrawn at once.
        editor.putBoolean("pref_display_in_celsius", !currentPreference);
        editor.apply();

        updateHomepage();
    } // toggleTemperatureDisplay


    public void updateHomepage ()
    {
        // Inflating the layout again on every call resets all views, including the button, before
        // they are filled.
        setContentView(R.layout.homepage);

        Map<String, String> currentStatus = Util.getBatteryInfo(this);

        SharedPreferences sharedPreferences      = getSharedPreferences(SHARED_SETTINGS, MODE_PRIVATE);

        long lastStateChangeTime = sharedPreferences.getLong(HomepageActivity.LAST_STATE_CHANGE_TIME, 0);
        // 0 is the default when nothing is stored; in that case the elapsed-time row keeps its
        // text from the layout.
        if (0 != lastStateChangeTime) {
            Time last_state_change_time  = new Time ();
            last_state_change_time.set(lastStateChangeTime);
            // A time of 09:05 PM formats as "09:05PM", becomes "09:05pm" here and "9:05pm" once
            // the leading zero is cut; Locale.ENGLISH makes the lowercasing independent of the
            // device locale.
            String lastStateChangeTimeStr = last_state_change_time.format("%I:%M%p").toLowerCase(Locale.ENGLISH);
            if (lastStateChangeTimeStr.startsWith("0"))
                lastStateChangeTimeStr = lastStateChangeTimeStr.substring(1);
            // %e is the day of the month; any leading zero is cut the same way as for the hour,
            // and the result reads hour, then month abbreviation and day.
            String lastStateChangeDay = last_state_change_time.format("%e");
            if (lastStateChangeDay.startsWith("0"))
                lastStateChangeDay = lastStateChangeDay.substring(1);
            String lastStateChangeDateStr = lastStateChangeTimeStr + ", " + last_state_change_time.format("%b") + " " + lastStateChangeDay;
            String timeInCurrentStateStr = "";
            long currentTime = new Date().getTime();
            // Example: 93,780,000 ms is 93,780 s, 1,563 min and 26 h, giving days 1, hours 26 % 24
            // = 2 and min 1,563 % 60 = 3, shown as "1d 2h 3m". The day part is left out when it is
            // 0; hours and minutes always appear.
            long timeInCurrentStateMs = currentTime - lastStateChangeTime;
            long timeInCurrentStateSec = timeInCurrentStateMs / 1000;
            long timeInCurrentStateMin = timeInCurrentStateSec / 60;
            long timeInCurrentStateHours = timeInCurrentStateMin / 60;
            long days = timeInCurrentStateSec / 24 / 60 / 60;
            long hours = timeInCurrentStateHours % 24;
            long min = timeInCurrentStateMin % 60;
            if (days != 0)
                timeInCurrentStateStr += Long.toString(days) + "d ";

            timeInCurrentStateStr += Long.toString(hours) + "h ";
            timeInCurrentStateStr += Long.toString(min) + "m";

            TextView currentInfoTV = findViewById(R.id.lastStateChangeTimeInfo);
            // The format takes the current status, the level stored at the last plug change and
            // the elapsed-time text.
            String message = String.format(getResources().getString(R.string.homepage_status_info),
                    currentStatus.get("status"),
                    sharedPreferences.getString(HomepageActivity.LAST_STATE_CHANGE_BATTERY_LEVEL, "N/A"),
                    timeInCurrentStateStr);
            currentInfoTV.setText(message);
        }
        ((TextView) findViewById (R.id.levelValue)).        setText (currentStatus.get ("level"));
        ((TextView) findViewById (R.id.voltageValue)).      setText (currentStatus.get ("voltage"));
        ((TextView) findViewById (R.id.temperatureValue)).  setText (currentStatus.get ("temperature"));
        ((TextView) findViewById (R.id.healthValue)).       setText (currentStatus.get ("health"));
        ((TextView) findViewById (R.id.technologyValue)).   setText (currentStatus.get ("technology"));
        String status = currentStatus.get("status");
        // The plug type from getBatteryInfo is added in parentheses only while the device is
        // plugged in.
        if (Util.isPluggedIn(this))
            status += " (" + currentStatus.get("plugged") + ")";
        ((TextView) findViewById (R.id.statusValue)).       setText (status);

        Context mContext = this.getApplicationContext();
        if (null == mContext) {
            return;
        }

        Intent notificationIntent = new Intent(mContext, NotificationAlarmReceiver.class);
        // Same lookup as setDoNotRemindAgain; it only tests whether the repeating alarm exists and
        // creates nothing.
        PendingIntent sender = PendingIntent.getBroadcast(mContext,
                                                          Util.NOTIFICATION_ALARM_REQUEST_CODE,
                                                          notificationIntent,
                                                          PendingIntent.FLAG_NO_CREATE);

        Button button = findViewById(R.id.doNotRemindAgainButton);
        // Weight 1 gives the button room in its row; when there is no alarm, weight 0, INVISIBLE
        // and disabled collapse it.
        if (null != sender) {
            button.setVisibility(View.VISIBLE);
            TableRow.LayoutParams param = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 0, 1.0f);
            button.setLayoutParams(param);
            button.setEnabled(true);
        }
        else {
            button.setVisibility(View.INVISIBLE);
            TableRow.LayoutParams param = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 0, 0.0f);
            button.setLayoutParams(param);
            button.setEnabled(false);
        }
    } // updateHomepage
} // HomepageActivity
