/*
 * Permission fragment without a view that asks for phone-state access when it starts. Once the
 * system answers, it calls its callback a single time, whatever the user chose.
 */
package com.fentavo.androidnativecom;

import android.Manifest;
import android.app.Fragment;
import android.util.Log;

import java.util.concurrent.Callable;

public class SetHardwareIdFragment extends Fragment {
    Callable<Void> callback = null;

    @Override
    public void onStart()
    {
        super.onStart();
        // Without a callback no request is made, so a restart after the callback has run asks
        // nothing.
        if (callback == null) return;

        String[] perms = { Manifest.permission.READ_PHONE_STATE };
        Log.i("SetHardwareIdFragment", "permission request started");
        requestPermissions(perms, 0);
    }

    public void setCallback(Callable<Void> callback) { this.callback = callback; }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        try {
            if (callback != null) callback.call();
            // Cleared only after a call that does not throw, so a failing callback stays set and a
            // later start asks again.
            callback = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
