/*
 * Keeps each alert it is given, and when simulateLocation receives a fix it sends the alerts whose
 * radius that fix crosses.
 */
package com.melneria.auto_silent;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Stand-in for the device's proximity-alert service, which Robolectric drops without a word. It
 * keeps each alert, and a location fix given to simulateLocation sends the PendingIntent of each
 * alert whose radius the fix enters or leaves, with the "entering" extra true or false.
 */
@Implements(LocationManager.class)
public class ShadowProximityLocationManager extends ShadowLocationManager {
    static class Alert {
        double latitude;
        double longitude;
        float radius;
        long deadline;
        PendingIntent intent;
        boolean inside;
    }

    private final List<Alert> alerts = new ArrayList<>();

    @Implementation
    protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
        Alert alert = new Alert();
        alert.latitude = latitude;
        alert.longitude = longitude;
        alert.radius = radius;
        alert.deadline = expiration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + expiration;
        alert.intent = intent;
        this.alerts.add(alert);
    }

    @Implementation
    protected void removeProximityAlert(PendingIntent intent) {
        this.alerts.removeIf(alert -> alert.intent.equals(intent));
    }

    public List<Alert> getProximityAlerts() {
        return new ArrayList<>(this.alerts);
    }

    @Override
    public void simulateLocation(Location location) {
        super.simulateLocation(location);
        float[] distance = new float[1];
        for (Iterator<Alert> it = this.alerts.iterator(); it.hasNext(); ) {
            Alert alert = it.next();
            if (SystemClock.elapsedRealtime() > alert.deadline) {
                it.remove();
                continue;
            }
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), alert.latitude, alert.longitude, distance);
            boolean inside = distance[0] <= alert.radius;
            // An alert starts outside, so a first fix outside the radius crosses nothing.
            if (inside == alert.inside) {
                continue;
            }
            alert.inside = inside;
            try {
                alert.intent.send(RuntimeEnvironment.getApplication(), 0,
                        new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, inside));
            } catch (PendingIntent.CanceledException e) {
                it.remove();
            }
        }
    }
}
