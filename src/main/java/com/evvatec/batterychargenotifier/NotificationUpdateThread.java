package com.evvatec.batterychargenotifier;

import android.util.Log;

/**
 * Refreshes the foreground notification every 30 seconds until shutdown is called; the service
 * starts it only when the screen is on.
 */
public class NotificationUpdateThread extends Thread {
    volatile boolean shutdown = false;
    final static String LOG_TAG = "NotificationUpdateTh" ;

    // =============================================================================================
    public NotificationUpdateThread() {
    }

    // =============================================================================================
    public void run() {
        while (false == shutdown) {
            try {
                Log.d (NotificationUpdateThread.LOG_TAG, "Updating notification info");
                // Does nothing until ForegroundService.onCreate has set its context.
                ForegroundService.updateNotificationInfo();
                sleep (30000);
            } catch (InterruptedException e) {
            }
        } // while

        Log.d (NotificationUpdateThread.LOG_TAG, "Exiting thread");
    } // end run

    // =============================================================================================
    public void shutdown() {
        // The thread exits only after its current sleep ends, up to 30 seconds later.
        shutdown = true;
    }
} // NotificationUpdateThread
