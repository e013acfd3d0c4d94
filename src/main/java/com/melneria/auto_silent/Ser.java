/*
 * Keeps the system's proximity alerts in step with the stored alert rows. On each start it drops
 * every registered alert and registers one per row again. If the start carries Data="data", it
 * first deletes the row whose marker matches the remlat latitude. Any failure in that path still
 * ends in a full re-registration. The id, lat, lon, feature, address and msg fields are scratch
 * values that hold the last row read.
 */
package com.melneria.auto_silent;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.IBinder;
import android.widget.Toast;

public class Ser extends Service {
    Adapter adapter;
    String address;
    String feature;
    int id;
    String lat;
    LocationManager loc;
    String lon;
    String msg;
    PendingIntent pi;
    String remlat;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.adapter = new Adapter(getApplicationContext());
        this.loc = (LocationManager) getSystemService("location");
        Cursor c = null;
        try {
            // A start without the Data extra makes this comparison throw, which sends control to
            // the catch; there, every stored alert is simply re-registered.
            if (intent.getStringExtra("Data").equalsIgnoreCase("data")) {
                removelocationalerts();
                this.adapter.open();
                this.remlat = intent.getStringExtra("remlat");
                c = this.adapter.MarkerRetrieve(this.remlat);
                c.moveToFirst();
                // Column 0 of the matched row is its id, which delete() uses as the key.
                this.adapter.delete(c.getInt(0));
                this.adapter.close();
                Toast.makeText(this, "Alarm Removed", Toast.LENGTH_SHORT).show();
                // Re-registering after the delete leaves alerts only for the rows that remain.
                locationalert();
            }
        } catch (Exception e) {
            removelocationalerts();
            locationalert();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    void removelocationalerts() {
        Cursor c = null;
        try {
            this.adapter.open();
            c = this.adapter.retrieve();
            c.moveToFirst();
            // Columns: 0 id, 1 latitude, 2 longitude, 3 feature, 4 address, 5 message. An empty
            // cursor throws on getInt, and the adapter and cursor are only closed.
            do {
                this.id = c.getInt(0);
                this.lat = c.getString(1);
                this.lon = c.getString(2);
                this.feature = c.getString(3);
                this.address = c.getString(4);
                this.msg = c.getString(5);
                Intent intent = new Intent(this, SecondActivity.class);
                intent.putExtra("latitude", this.lat);
                intent.putExtra("longitude", this.lon);
                intent.putExtra("feature", this.feature);
                intent.putExtra("address", this.address);
                intent.putExtra("msg", this.msg);
                // The intent is built the same way as in locationalert, with the row id as request
                // code, so each removal targets that row's alert.
                this.pi = PendingIntent.getActivity(this, this.id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                this.loc.removeProximityAlert(this.pi);
            } while (c.moveToNext());
            this.adapter.close();
        } catch (Exception e) {
            this.adapter.close();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    void locationalert() {
        Cursor c = null;
        try {
            this.adapter.open();
            c = this.adapter.retrieve();
            c.moveToFirst();
            do {
                this.id = c.getInt(0);
                this.lat = c.getString(1);
                this.lon = c.getString(2);
                this.feature = c.getString(3);
                this.address = c.getString(4);
                this.msg = c.getString(5);
                Intent i = new Intent(this, SecondActivity.class);
                i.putExtra("latitude", this.lat);
                i.putExtra("longitude", this.lon);
                i.putExtra("feature", this.feature);
                i.putExtra("address", this.address);
                i.putExtra("msg", this.msg);
                this.pi = PendingIntent.getActivity(this, this.id, i, PendingIntent.FLAG_CANCEL_CURRENT);
                // Registers a 1000 m radius alert with expiration -1, meaning it never expires. A
                // non-numeric latitude or longitude throws and stops the loop early.
                this.loc.addProximityAlert(Double.parseDouble(this.lat), Double.parseDouble(this.lon), 1000.0f, -1L, this.pi);
            } while (c.moveToNext());
            this.adapter.close();
        } catch (Exception e) {
            this.adapter.close();
            // An empty table ends here too, since getInt on an empty cursor throws; the service
            // then shows the toast and stops itself.
            Toast.makeText(this, "No Active Alerts!", Toast.LENGTH_SHORT).show();
            stopSelf();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
