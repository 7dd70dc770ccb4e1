package com.evvatec.batterychargenotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by ForegroundService while it runs: the status notification is refreshed
 * periodically only while the screen is on.
 */
public class ScreenOnOffReceiver extends BroadcastReceiver {
    public ScreenOnOffReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            ForegroundService.startPeriodicNotificationUpdate();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            ForegroundService.stopPeriodNotificationUpdate();
        }
    } // onReceive
} // ScreenOnOffReceiver
