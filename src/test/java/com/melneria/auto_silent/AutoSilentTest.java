/*
 * Robolectric tests that drive the app through its real entry points. Every test starts from two
 * stored places: Paris as an Alarm and London as Auto-Silent. Under Robolectric, starting a
 * service only records the intent, so the tests run Ser by hand through Places. They then check
 * the proximity alerts in the shadow, the database rows, toasts, the dialog, the vibrator, the
 * ringtone and the ringer mode. fixAt builds the SecondActivity that a fired alert opened, so a
 * test must arm before it.
 */
package com.melneria.auto_silent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoSilentTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers the alarm media so that the ringtone SecondActivity plays has something to
        // play under the shadow media player.
        Places.alarmSound(app);
        // Each test gets a fresh database, so these rows get ids 1 and 2 in this order, which the
        // deletion test relies on.
        Places.store(app, "48.8566", "2.3522", "Alarm", "Paris", "Wake up");
        Places.store(app, "51.5074", "-0.1278", "Auto-Silent", "London", "Quiet");
    }

    /**
     * Returns the Ser that ran, or null when the start recorded nothing.
     */
    private Ser startSer(Intent intent) {
        app.startService(intent);
        return Places.runStartedService(app);
    }

    private List<ShadowProximityLocationManager.Alert> alerts() {
        return Places.proximity(app).getProximityAlerts();
    }

    /**
     * Reads column 1, latitude, in row order; the array is sized from the row count, so each row
     * lands at its cursor position.
     */
    private List<String> storedLatitudes() {
        Adapter adapter = new Adapter(app);
        adapter.open();
        Cursor c = adapter.retrieve();
        String[] latitudes = new String[c.getCount()];
        while (c.moveToNext()) {
            latitudes[c.getPosition()] = c.getString(1);
        }
        c.close();
        adapter.close();
        return Arrays.asList(latitudes);
    }

    /** A location fix at a place, as the device gives it; returns the activity its alert opened. */
    private SecondActivity fixAt(double latitude, double longitude) {
        Places.fixAt(app, latitude, longitude);
        // Takes the next recorded activity start, which is the one the crossed alert opened.
        Intent opened = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(SecondActivity.class, opened).setup().get();
    }

    private void arm() {
        startSer(new Intent(app, Ser.class));
    }

    @Test
    public void launchingStartsSerWhichArmsEveryPlace() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        // MainActivity only records the start of Ser, so Ser is run by hand before its alerts are
        // counted.
        Places.runStartedService(app);
        assertEquals(2, alerts().size());
    }

    @Test
    public void armsOneAlertPerPlaceOpeningSecondActivityWithTheRow() {
        arm();
        List<ShadowProximityLocationManager.Alert> alerts = alerts();
        assertEquals(2, alerts.size());
        ShadowProximityLocationManager.Alert paris = alerts.get(0);
        assertEquals(48.8566, paris.latitude, 0);
        assertEquals(2.3522, paris.longitude, 0);
        // A radius of 1000 m and a deadline of Long.MAX_VALUE mean the alert was armed with a
        // negative expiration, which the shadow stores as never expiring.
        assertEquals(1000f, paris.radius, 0);
        assertEquals(Long.MAX_VALUE, paris.deadline);
        // The saved intent is what the alert would start; its extras carry the whole row, with the
        // message under msg.
        Intent opens = shadowOf(paris.intent).getSavedIntent();
        assertEquals(SecondActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("48.8566", opens.getStringExtra("latitude"));
        assertEquals("2.3522", opens.getStringExtra("longitude"));
        assertEquals("Alarm", opens.getStringExtra("feature"));
        assertEquals("Paris", opens.getStringExtra("address"));
        assertEquals("Wake up", opens.getStringExtra("msg"));
        assertEquals("London", shadowOf(alerts.get(1).intent).getSavedIntent().getStringExtra("address"));
    }

    @Test
    public void armingTwiceKeepsOneAlertPerPlace() {
        arm();
        arm();
        // Two places give two alerts after both runs, so the second run does not add duplicates.
        assertEquals(2, alerts().size());
    }

    @Test
    public void withNoPlaceStoredSerToastsAndStops() {
        Adapter adapter = new Adapter(app);
        adapter.open();
        // Removes the two setUp rows by id, leaving the table empty.
        adapter.delete(1);
        adapter.delete(2);
        adapter.close();
        Ser ser = startSer(new Intent(app, Ser.class));
        assertEquals("No Active Alerts!", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(ser).isStoppedBySelf());
        assertTrue(alerts().isEmpty());
    }

    @Test
    public void removeDeletesThePlaceAndArmsTheRest() {
        arm();
        // The extras Data and remlat ask Ser to delete the row whose latitude text is 48.8566 and
        // to arm what remains.
        startSer(new Intent(app, Ser.class).putExtra("Data", "data").putExtra("remlat", "48.8566"));
        assertEquals("Alarm Removed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("51.5074"), storedLatitudes());
        assertEquals(1, alerts().size());
        assertEquals(51.5074, alerts().get(0).latitude, 0);
    }

    @Test
    public void removeOfAnUnknownLatitudeDeletesNothingAndArmsAll() {
        arm();
        startSer(new Intent(app, Ser.class).putExtra("Data", "data").putExtra("remlat", "10.0"));
        // When no row matches, there is no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("48.8566", "51.5074"), storedLatitudes());
        assertEquals(2, alerts().size());
    }

    @Test
    public void enteringAnAlarmRingsAndOkayStopsIt() {
        arm();
        // A fix on Paris's exact point is 0 m away, inside 1000 m, so the Paris alert fires with
        // entering true. London is far outside and does not fire.
        SecondActivity alarm = fixAt(48.8566, 2.3522);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wake up", shadowOf(dialog).getTitle().toString());
        assertEquals("Paris", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        Vibrator vibrator = (Vibrator) app.getSystemService("vibrator");
        assertTrue(shadowOf(vibrator).isVibrating());
        // The pattern waits 100 ms, then alternates 1000 ms on and 1000 ms off; repeat 1 loops
        // back to the second element, so the vibration runs until it is cancelled.
        assertTrue(Arrays.equals(new long[]{100, 1000, 1000, 1000, 1000}, shadowOf(vibrator).getPattern()));
        assertEquals(1, shadowOf(vibrator).getRepeat());
        assertTrue(alarm.ringtone.isPlaying());

        // Neutral is the OK button; idling the looper lets the click and the dismissal run before
        // the checks.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alarm.ringtone.isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(alarm.isFinishing());
        // OK starts no service, so the place stays stored.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void removeAlarmStopsItAndRemovesThePlace() {
        arm();
        SecondActivity alarm = fixAt(48.8566, 2.3522);
        // Negative is the remove button; it starts Ser with a removal request, which
        // runStartedService then carries out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alarm.ringtone.isPlaying());
        assertFalse(shadowOf((Vibrator) app.getSystemService("vibrator")).isVibrating());
        assertTrue(alarm.isFinishing());
        Places.runStartedService(app);
        assertEquals("Alarm Removed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("51.5074"), storedLatitudes());
        assertEquals(1, alerts().size());
    }

    @Test
    public void leavingAnAlarmShowsNothing() {
        arm();
        fixAt(48.8566, 2.3522);
        // The Paris fix first puts the alert inside; (0,0) is thousands of kilometres away, so the
        // alert fires again with entering false.
        SecondActivity left = fixAt(0, 0);
        assertFalse(left.getIntent().getBooleanExtra("entering", true));
        assertTrue(left.isFinishing());
        // Leaving an Alarm finishes the activity without ever creating the ringtone.
        assertNull(left.ringtone);
    }

    @Test
    public void autoSilentVibratesOnEnteringAndRingsOnLeaving() {
        arm();
        AudioManager audio = (AudioManager) app.getSystemService("audio");
        // Entering London's Auto-Silent alert sets vibrate mode with no dialog. Each crossing logs
        // one ad request through MA, so there are 2 after leaving.
        assertTrue(fixAt(51.5074, -0.1278).isFinishing());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals("landing page ad requested", ShadowLog.getLogsForTag("MA").get(0).msg);
        assertTrue(fixAt(0, 0).isFinishing());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(2, ShadowLog.getLogsForTag("MA").size());
    }
}
