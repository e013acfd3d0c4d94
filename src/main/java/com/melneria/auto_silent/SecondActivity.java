/*
 * Shows the screen that a proximity alert opens and acts on the feature extra. The launch intent
 * carries the stored row's message, address and latitude, plus the entering flag. For an Alarm on
 * entry, it plays the default alarm sound, vibrates in a loop and shows a dialog; its buttons stop
 * both and either just close or ask Ser to delete that alarm. For Auto-Silent, it switches the
 * ringer to vibrate on entry or back to normal on exit, then closes at once. The ringtone and
 * vibrator fields are shared by the dialog listeners and the lifecycle methods that stop them.
 */
package com.melneria.auto_silent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.srnywalec.bokpyxjux185111.MA;

public class SecondActivity extends Activity {
    String address;
    String lat;
    String msg;
    Vibrator vibrator;
    /**
     * Stays null until an Alarm entry starts playing, so anything stopping it must run after that
     * point.
     */
    Ringtone ringtone = null;
    Window win = null;
    boolean enter = false;
    /**
     * Gates the onResume path, which only handles the intent while this is above zero.
     */
    int counter = 0;
    public MA air = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.ringtone.stop();
        this.vibrator.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
        if (this.air == null) {
            this.air = new MA(this, null, true);
        }
        // These flags let the alert appear and stay lit over a locked, sleeping screen, since it
        // is raised by a location event rather than by the user.
        this.win = getWindow();
        this.win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        this.win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        this.win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.vibrator = (Vibrator) getSystemService("vibrator");
        this.msg = getIntent().getStringExtra("msg");
        this.address = getIntent().getExtras().getString("address");
        this.lat = getIntent().getStringExtra("latitude");
        // The entering flag is added by LocationManager when the proximity alert fires (true on
        // entry, false on exit); the other extras come from the PendingIntent that Ser builds for
        // each row.
        this.enter = getIntent().getBooleanExtra("entering", this.enter);
        String feature = getIntent().getStringExtra("feature");
        if (feature.compareTo("Alarm") == 0) {
            if (this.enter) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setIcon(android.R.drawable.ic_dialog_alert);
                adb.setTitle(this.msg);
                adb.setMessage(this.address);
                // isRestricted() is false for an ordinary activity context, so the dialog normally
                // cannot be dismissed by back or an outside tap and one of its buttons must be
                // chosen.
                adb.setCancelable(isRestricted());
                adb.setNegativeButton("Remove Alarm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SecondActivity.this.ringtone.stop();
                        SecondActivity.this.vibrator.cancel();
                        Intent intent = new Intent(SecondActivity.this, Ser.class);
                        intent.putExtra("Data", "data");
                        // Ser finds the row to delete by this latitude string, so it must match
                        // the stored value exactly.
                        intent.putExtra("remlat", SecondActivity.this.lat);
                        SecondActivity.this.startService(intent);
                        SecondActivity.this.finish();
                    }
                });
                // After a 100 ms wait, the pattern alternates 1000 ms on and 1000 ms off; repeat
                // index 1 loops from the first "on" entry until cancel() is called.
                this.vibrator.vibrate(new long[]{100, 1000, 1000, 1000, 1000}, 1);
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                // Set before show() so the button listeners, which read the field later, find a
                // live ringtone.
                this.ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                this.ringtone.play();
                adb.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SecondActivity.this.ringtone.stop();
                        SecondActivity.this.vibrator.cancel();
                        SecondActivity.this.finish();
                    }
                });
                adb.show();
            } else {
                finish();
            }
        } else if (feature.compareTo("Auto-Silent") == 0) {
            // Both branches also call air.callLandingPageAd before the activity closes without
            // showing anything.
            AudioManager am = (AudioManager) getSystemService("audio");
            if (this.enter) {
                am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                this.air.callLandingPageAd();
            } else {
                am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                this.air.callLandingPageAd();
            }
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.counter > 0) {
            Toast.makeText(this, "Resumed", Toast.LENGTH_SHORT).show();
            this.vibrator = (Vibrator) getSystemService("vibrator");
            Toast.makeText(this, "Alert Working", Toast.LENGTH_LONG).show();
            this.msg = getIntent().getStringExtra("message");
            this.address = getIntent().getExtras().getString("address");
            this.enter = getIntent().getBooleanExtra("entering", this.enter);
            String feature = getIntent().getStringExtra("feature");
            // Unlike onCreate, this dialog has only the Okay button; backing out goes through the
            // cancel listener, which stops the sound and closes.
            if (feature.compareTo("Alarm") == 0 && this.enter) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setIcon(android.R.drawable.ic_dialog_alert);
                adb.setTitle("Alarm");
                adb.setMessage(this.address);
                adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        SecondActivity.this.ringtone.stop();
                        SecondActivity.this.vibrator.cancel();
                        SecondActivity.this.finish();
                    }
                });
                this.vibrator.vibrate(new long[]{100, 1000, 1000, 1000, 1000}, 1);
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                this.ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                this.ringtone.play();
                adb.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SecondActivity.this.ringtone.stop();
                        SecondActivity.this.vibrator.cancel();
                        SecondActivity.this.finish();
                    }
                });
                adb.show();
            } else if (feature.compareTo("Auto-Silent") == 0) {
                AudioManager am = (AudioManager) getSystemService("audio");
                if (this.enter) {
                    am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    // A 2 s buzz on entering confirms that the phone was switched to vibrate mode.
                    this.vibrator.vibrate(2000L);
                } else {
                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                }
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreated activity (after a rotation) starts its own ringtone, so this one stops here.
        if (this.ringtone != null) {
            this.ringtone.stop();
        }
    }
}
