/*
 * Does the host's part for the tests and Launch. It writes rows straight into the app's database,
 * registers an alarm sound with the shadow media player, runs a started Ser, and sends location
 * fixes to the proximity shadow. store opens an Adapter once before writing so that its helper
 * creates the places table. The insert itself goes through a raw database handle.
 */
package com.melneria.auto_silent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the host does for the tests and the start example: the stored places, the alarm sound, the services. */
class Places {
    /** Stores a place (latitude, longitude, feature, address, message) as the user's data. */
    static void store(Context context, String... place) {
        Adapter adapter = new Adapter(context);
        adapter.open();
        // Opening and closing only makes the helper create the file and the table on first use;
        // without it, the insert would meet a missing table.
        adapter.close();
        SQLiteDatabase db = context.openOrCreateDatabase("places.db", Context.MODE_PRIVATE, null);
        // place supplies the five bind values in column order; AUTOINCREMENT fills the id.
        db.execSQL("INSERT INTO places (latitude, longitude, feature, address, message) VALUES (?, ?, ?, ?, ?)", place);
        db.close();
    }

    /** Gives the host the device's default alarm sound, and a ring volume to play it at. */
    static void alarmSound(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService("audio");
        // Sets the ring stream to its maximum volume; flags 0 show no volume UI.
        audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Runs the service that was last started, as the device would; null when none was. */
    static Ser runStartedService(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1.
        return intent == null ? null : Robolectric.buildService(Ser.class, intent).create().startCommand(0, 1).get();
    }

    /** Gives the device a location fix, which fires the alerts whose radius it enters or leaves. */
    static void fixAt(Context context, double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        proximity(context).simulateLocation(location);
    }

    static ShadowProximityLocationManager proximity(Context context) {
        // The cast holds only while ShadowProximityLocationManager is the shadow configured for
        // LocationManager.
        return (ShadowProximityLocationManager) shadowOf((LocationManager) context.getSystemService("location"));
    }
}
