/*
 * Logs its creation and closes itself at once, so launching it shows no screen and leaves only a
 * debug log line.
 */
package com.fentavo.androidnativecom.services;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class CustomSpaceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AndroidNative", "CustomSpaceActivity - onCreate");
        finish();
    }
}
