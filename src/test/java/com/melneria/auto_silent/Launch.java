/*
 * Runs as a JUnit test under Robolectric but asserts nothing: it prints each step for a person to
 * read. It stores the places from -Dplaces, builds MainActivity from a launcher intent and runs
 * the Ser it started. Then it delivers each fix from -Dat in order. Last, it clicks the button of
 * the latest dialog whose label equals -Dpress and runs Ser again. An unset property reads as an
 * empty string, so with nothing set it only launches and prints the alerts.
 */
package com.melneria.auto_silent;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.Button;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start example: plays the phone's part around the app. Stores the places of -Dplaces
 * (latitude,longitude,feature,address,message;...), launches the app as a launcher does, delivers
 * the location fixes of -Dat (latitude,longitude;...) and presses the dialog button named by -Dpress.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() {
        Places.alarmSound(app);
        for (String place : System.getProperty("places", "").split(";")) {
            if (!place.isBlank()) {
                // A limit of 5 keeps any commas after the fourth inside the message, so
                // "1,2,Alarm,Home,a,b" stores the message "a,b".
                Places.store(app, place.split(",", 5));
            }
        }
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        System.out.println("launched the app");
        runService();
        for (String fix : System.getProperty("at", "").split(";")) {
            if (!fix.isBlank()) {
                deliver(fix.split(","));
            }
        }
        String press = System.getProperty("press");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no -Dpress or no dialog shown, nothing is clicked and Ser is not run a second time.
        if (press != null && dialog != null) {
            for (int which : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                // The label must match exactly, including case. If neither button matches, nothing
                // is clicked, but Ser still runs below.
                if (press.contentEquals(button.getText())) {
                    System.out.println("pressed \"" + press + "\"");
                    button.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            runService();
        }
    }

    /** Runs the service the app started and prints its toast and the alerts then armed. */
    private void runService() {
        // Cleared first, so any toast printed belongs to this run and not an earlier one.
        ShadowToast.reset();
        Places.runStartedService(app);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<ShadowProximityLocationManager.Alert> alerts = Places.proximity(app).getProximityAlerts();
        System.out.println("alerts armed: " + alerts.size());
        for (ShadowProximityLocationManager.Alert alert : alerts) {
            Intent opens = shadowOf(alert.intent).getSavedIntent();
            System.out.println("  " + alert.latitude + "," + alert.longitude + " radius " + alert.radius + " m: "
                    + opens.getStringExtra("feature") + " at " + opens.getStringExtra("address"));
        }
    }

    /** Delivers one location fix and launches each activity that an alert opened. */
    private void deliver(String[] fix) {
        double latitude = Double.parseDouble(fix[0].trim());
        double longitude = Double.parseDouble(fix[1].trim());
        System.out.println("location fix " + latitude + "," + longitude);
        Places.fixAt(app, latitude, longitude);
        // Drains every recorded activity start, because one fix can cross several alerts.
        for (Intent opened; (opened = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Defaults to false, so an intent without the extra prints as "left".
            boolean entering = opened.getBooleanExtra("entering", false);
            System.out.println("  " + (entering ? "entered " : "left ") + opened.getStringExtra("address")
                    + " (" + opened.getStringExtra("feature") + ")");
            // Reset so that a dialog from an earlier fix is not taken for this activity's dialog.
            ShadowAlertDialog.reset();
            Robolectric.buildActivity(SecondActivity.class, opened).setup();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) {
                System.out.println("  dialog \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage());
            } else if ("Auto-Silent".equals(opened.getStringExtra("feature"))) {
                int mode = ((AudioManager) app.getSystemService("audio")).getRingerMode();
                System.out.println("  ringer mode: " + (mode == AudioManager.RINGER_MODE_VIBRATE ? "vibrate" : "normal") + " (" + mode + ")");
            }
        }
    }
}
