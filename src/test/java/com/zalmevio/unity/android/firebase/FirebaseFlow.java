/*
 * Shared fixture for the AndroidFirebaseHandler tests. Before each test it starts a
 * UnityPlayerActivity, and it reads each handler answer only after the main looper has run.
 * Replies are strings of the form method|success|json, which reply() checks and parses. Per-call
 * answers go to replies, and user changes go to the listener passed to init.
 */
package com.zalmevio.unity.android.firebase;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;

import testsupport.Replies;

/**
 * Unity's side of AndroidFirebaseHandler. The handler keeps its state in static fields, so each
 * flow is a test class of its own, and each test class runs in a JVM of its own.
 */
abstract class FirebaseFlow {
    /**
     * Passes FirebaseAuth.isSignInWithEmailLink because mode is signIn and oobCode is not empty.
     */
    static final String LINK = "https://bingobloon.page.link/finish?mode=signIn&oobCode=c0de";
    Activity activity;
    final Replies replies = new Replies();
    final Replies initReplies = new Replies();

    @Before
    public void startUnity() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    SharedPreferences prefs() {
        return activity.getSharedPreferences("AndroidFirebaseHandlerPrefs", 0);
    }

    String init(Replies listener) {
        AndroidFirebaseHandler.init(activity, listener, "game", "pt", "bingobloon.page.link",
                "https://bingobloon.example/finish", "com.fentavo.ios", "com.fentavo.bingobloon");
        return last(listener);
    }

    static String last(Replies listener) {
        // Runs what is queued on the main looper, so that replies posted there are in the list
        // before it is read.
        shadowOf(getMainLooper()).idle();
        return listener.last();
    }

    String last() {
        return last(replies);
    }

    static JSONObject body(String reply) throws Exception {
        // The split limit of 3 keeps any '|' inside the JSON: 'init|true|{"a":"x|y"}' gives the
        // body {"a":"x|y"}.
        return new JSONObject(reply.split("\\|", 3)[2]);
    }

    /** Asserts a reply's method and success, and answers its JSON. */
    static JSONObject reply(String methodName, boolean success, String reply) throws Exception {
        // The second '|' is searched for from just past the method name, so a dotted name still
        // works: 'reload|true|{}' with 'reload' gives 'reload|true'.
        assertEquals(methodName + "|" + success, reply.substring(0, reply.indexOf('|', methodName.length() + 1)));
        return body(reply);
    }

    void signInByEmail(String email) throws Exception {
        AndroidFirebaseHandler.sendSignInLinkToEmail(activity, replies, email, false);
        reply("sendSignInLinkToEmail", true, last());
        AndroidFirebaseHandler.signInWithEmail(activity, replies, LINK);
        reply("signInWithEmail", true, last());
    }

    String codeSentFor(String phoneNumber, int timeout, boolean linking) throws Exception {
        AndroidFirebaseHandler.verifyPhoneNumber(activity, replies, phoneNumber, timeout, linking);
        shadowOf(getMainLooper()).idle();
        for (String sent : replies.all) {
            // Only the verification id from onCodeSent is kept; the call's other replies stay in
            // replies.all for the caller to check.
            if (sent.startsWith("verifyPhoneNumber.onCodeSent|true|")) return body(sent).getString("verificationId");
        }
        return null;
    }
}
