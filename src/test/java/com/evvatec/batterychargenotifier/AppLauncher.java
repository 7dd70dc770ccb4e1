/*
 * Boots the app inside Robolectric with a battery state built from system properties. It launches
 * whichever activity the manifest resolves for MAIN/LAUNCHER and runs every service that startup
 * asked for. It then prints the activity title, the visible text of its content view, and each
 * active notification's channel and text. The battery broadcast goes out first, so it is already
 * held when the activity and services start. The run ends by stopping the periodic notification
 * update, so its thread does not outlive the method.
 */
package com.evvatec.batterychargenotifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The app's start, with Robolectric as the Android host: not part of the plain test run.
 * mvn test -Dtest=AppLauncher -Dlevel=85 -Dplugged=ac (scale, status, health, voltage in mV,
 * temperature in tenths of a degree Celsius and technology may be given too).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The index in this list is the plug value, matching BatteryManager's constants: none 0,
        // ac 1, usb 2, wireless 4. The empty entry only keeps index 3 unused, and an unknown name
        // gives -1.
        int plugged = List.of("none", "ac", "usb", "", "wireless").indexOf(System.getProperty("plugged", "none"));
        // Status constants start at 1 for unknown, hence the added 1: "charging" becomes 2. The
        // default is chosen from plugged, so "none" (0) or an unknown plug name (-1) defaults to
        // discharging.
        int status = 1 + List.of("unknown", "charging", "discharging", "not_charging", "full")
                .indexOf(System.getProperty("status", plugged > 0 ? "charging" : "discharging"));
        // Same offset as status: "good" gives 2 and "cold" gives 7, while an unknown name gives 0.
        int health = 1 + List.of("unknown", "good", "overheat", "dead", "over_voltage", "failure", "cold")
                .indexOf(System.getProperty("health", "good"));
        // Integer.getInteger falls back to the default when the property is absent or not a
        // number. Temperature is in tenths, so 315 prints as 31.5.
        Battery.set(app, Integer.getInteger("level", 85), Integer.getInteger("scale", 100), plugged, status, health,
                Integer.getInteger("voltage", 4123), Integer.getInteger("temperature", 315),
                System.getProperty("technology", "Li-ion"));

        // What the launcher does: start the activity that MAIN/LAUNCHER resolves to.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Fails with a NullPointerException if no activity in the package answers MAIN/LAUNCHER.
        String name = app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views are laid out before printing.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();

        // What Android does with the services the app asks to start.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            // Each getNextStartedService call takes one intent off the queue. The loop therefore
            // ends once the queue is empty, and it also picks up services started by the services
            // it runs.
            Class<? extends Service> serviceClass = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
            // One onStartCommand with flags 0 and startId 1, as for a first startService.
            Robolectric.buildService(serviceClass, service).create().startCommand(0, 1);
        }

        System.out.println("== " + activity.getTitle());
        // android.R.id.content is the parent of the activity's own layout, so window decor text is
        // left out.
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            System.out.println("[notification " + posted.getNotification().getChannelId() + "] "
                    + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        ForegroundService.stopPeriodNotificationUpdate();
    }

    /**
     * Depth-first walk that prints every TextView whose own visibility is VISIBLE, buttons
     * included. The visibility of the containers is not checked.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
