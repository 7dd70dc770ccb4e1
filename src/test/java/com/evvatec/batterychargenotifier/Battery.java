/*
 * Builds a full ACTION_BATTERY_CHANGED intent from the given values and sends it as a sticky
 * broadcast. Each call replaces the previously held battery state, so code that reads or registers
 * for that action afterwards sees the newest values.
 */
package com.evvatec.batterychargenotifier;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * The phone's battery stand-in: Robolectric has no battery, so the tests and the launcher send the
 * sticky ACTION_BATTERY_CHANGED broadcast that a phone always holds.
 */
final class Battery {
    /**
     * Only static helpers; never instantiated.
     */
    private Battery() {
    }

    /**
     * Short form: scale 100, health good, 4123 mV, 315 tenths of a degree and Li-ion. Status
     * follows the plug value, with 0 meaning discharging and anything else charging: set(ctx, 85,
     * BATTERY_PLUGGED_AC) reads as 85 of 100, charging.
     */
    static void set(Context context, int level, int plugged) {
        set(context, level, 100, plugged,
                plugged == 0 ? BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryManager.BATTERY_STATUS_CHARGING,
                BatteryManager.BATTERY_HEALTH_GOOD, 4123, 315, "Li-ion");
    }

    static void set(Context context, int level, int scale, int plugged, int status, int health,
                    int voltage, int temperature, String technology) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_HEALTH, health)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, technology);
        // Sticky, so a receiver registered later is handed this intent at once.
        context.sendStickyBroadcast(battery);
    }
}
