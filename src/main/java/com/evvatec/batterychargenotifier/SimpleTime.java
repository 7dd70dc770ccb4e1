/*
 * Holds an hour of day and a minute, read from and written as "H:MM" 24-hour text and also printed
 * in 12-hour AM/PM form; an instance made without a string is 0:00.
 */
package com.evvatec.batterychargenotifier;

import java.util.Locale;

// A self-contained time object
public class SimpleTime {
    private int hourOfDay = 0;
    private int minute = 0;

    public SimpleTime() {
    }
    public SimpleTime(String timeString) {
        fromString(timeString);
    }

    /**
     * "8:00" sets 8 and 0. A string without a colon throws ArrayIndexOutOfBoundsException, and
     * non-digits throw NumberFormatException; values are not range-checked.
     */
    public void fromString(String timeString) {
        // Parse out the hour and minute
        String[] numbers = timeString.split(":");
        hourOfDay = Integer.parseInt(numbers[0]);
        minute = Integer.parseInt(numbers[1]);
    }

    public int getHourOfDay() { return hourOfDay; }
    public int getMinute() { return minute; }

    public void setHourOfDay(int hourOfDay) { this.hourOfDay = hourOfDay; }
    public void setMinute(int minute) { this.minute = minute; }

    // Generate a string like "2:32 PM" or "12:27 AM"
    public String toFriendlyString() {
        boolean isAM = hourOfDay < 12;
        // 0 gives "12 AM", 12 gives "12 PM", 13 gives "1 PM".
        int hour12 = hourOfDay == 0 ? 12 : (hourOfDay > 12 ? hourOfDay - 12 : hourOfDay);
        return String.format(Locale.US, "%d:%02d %s", hour12, minute, isAM ? "AM" : "PM");
    }

    @Override
    public String toString() {
        // Generate a string like "22:11" or "1:05"
        return String.format(Locale.US, "%d:%02d", hourOfDay, minute);
    }
}
