package com.fentavo.androidnativecom;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;
import com.zalmevio.unity.android.firebase.NativeListener;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.Replies;

/**
 * Unity's side of setHardwareId. AndroidNativeHandler binds to the activity when it loads, so each
 * flow is a test class of its own, and each test class runs in a JVM of its own.
 */
abstract class HardwareIdFlow {
    static final String ANDROID_ID = "a1b2c3d4e5f6";
    Activity activity;
    GameServer server;
    final Replies replies = new Replies();
    NativeListener listener = replies;

    @Before
    public void startUnity() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    void grantPhoneState() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    void setHardwareId(String postUrl) {
        AndroidNativeHandler.setHardwareId(activity, listener, "defaultHid", postUrl,
                "Phone", "May we read the phone state?", "Allow", "Deny",
                "Offline", "Try again?", "Retry");
        shadowOf(getMainLooper()).idle();
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** A rerun from a dialog or the permission result goes on off the UI thread: waits for it. */
    void awaitReplies(int count) throws InterruptedException {
        for (int i = 0; i < 200 && replies.all.size() < count; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
