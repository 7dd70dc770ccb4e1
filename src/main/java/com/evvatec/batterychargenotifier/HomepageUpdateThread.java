/*
 * Background loop that asks HomepageActivity to redraw itself on the UI thread about every three
 * seconds until shutdown is called. shutdown also clears the activity reference, and both the loop
 * and each posted runnable check that reference before they touch the activity.
 */
package com.evvatec.batterychargenotifier;

import android.util.Log;

public class HomepageUpdateThread extends Thread {
    HomepageActivity activity = null;

    boolean shutdown = false;
    final static String LOG_TAG = "HomepageUpdateThread" ;

    // =============================================================================================
    public HomepageUpdateThread(HomepageActivity activity) {
        this.activity = activity;
    }

    // =============================================================================================
    public void run() {
        while (false == shutdown) {
            // Local copy, since shutdown() may clear the field at any time
            HomepageActivity activity = this.activity;
            if (null == activity)
                break;
            try {
                // Views may only change on the UI thread; the runnable reads the field again
                // because shutdown may clear it before the runnable runs.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (null != HomepageUpdateThread.this.activity) {
                            Log.d(HomepageUpdateThread.LOG_TAG, "Updating homepage info");
                            HomepageUpdateThread.this.activity.updateHomepage();
                        }
                    }
                });
                // An interrupt ends the sleep early, and the loop then checks the flag again.
                sleep(3000);

            } catch (InterruptedException e) {
            }
        } // while

        Log.d (HomepageUpdateThread.LOG_TAG, "Exiting thread");
    } // end run

    // =============================================================================================
    public void shutdown() {
        shutdown = true;
        // Clearing the reference stops any runnable already in the queue from redrawing, and ends
        // the loop at its next null check.
        activity = null;
    }
} // HomepageUpdateThread
