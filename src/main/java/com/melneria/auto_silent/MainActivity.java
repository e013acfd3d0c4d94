/*
 * The intent carries no extras, and finish runs inside onCreate, so the launch shows no window of
 * its own.
 */
package com.melneria.auto_silent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The launcher's entry: starts Ser, which arms an alert for each stored place, and closes. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, Ser.class));
        finish();
    }
}
