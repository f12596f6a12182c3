package com.fentavo.androidnativecom.services;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class DeeplinkActivity extends Activity {
    private static String TAG = "DeeplinkActivity";
    public static String listenToDeeplinkData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forwards to the app's launcher activity; finishing below means this activity never shows
        // its own screen.
        startActivity(new Intent(this, getMainActivityClass()));
        String link = getIntent().getDataString();
        Log.d(TAG,"onCreate - link: "+link);
        // Stored statically so other code can read the link later; it keeps the value until the
        // next deep link replaces it.
        listenToDeeplinkData = link;
        finish();
    }

    /**
     * Finds the launcher activity declared for this package; returns null if that class cannot be
     * loaded.
     */
    private Class<?> getMainActivityClass() {
        // Uses the Package Manager to find the launch intent of this package
        String packageName = getPackageName();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);

        // Get the name of the activity
        String className = launchIntent.getComponent().getClassName();

        // Resolve the name to a class via reflection
        Class<?> mainActivityClass = null;
        try {
            mainActivityClass = Class.forName(className);
        } catch (Exception ex) {
            Log.e(TAG, "Unable to find Main Activity Class", ex);
        }

        return mainActivityClass;
    }
}
