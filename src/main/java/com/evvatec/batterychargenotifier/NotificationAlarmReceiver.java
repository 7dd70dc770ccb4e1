package com.evvatec.batterychargenotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the repeating alarm looked up elsewhere by request code
 * Util.NOTIFICATION_ALARM_REQUEST_CODE; every firing posts the battery notification again.
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {
    public NotificationAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Fired by the repeating notification alarm.
        Util.notify(context);
    } // onReceive
}
