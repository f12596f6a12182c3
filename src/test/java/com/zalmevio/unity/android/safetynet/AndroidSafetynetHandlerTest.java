/*
 * Runs AndroidSafetynetHandler.attest against a GameServer made fresh for each test and stopped
 * after it, and checks the single reply. With the Play services package installed and an API key,
 * the reply holds the SafetyNet response and the server's verdict. That response carries the
 * Base64 of the nonce, and the verdict echoes the hid and confirms the nonce. Without the package,
 * or with an empty key, the reply is a failure.
 */
package com.zalmevio.unity.android.safetynet;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.unity3d.player.UnityPlayerActivity;

import gameserver.GameServer;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Replies;

@RunWith(RobolectricTestRunner.class)
public class AndroidSafetynetHandlerTest {
    private Activity activity;
    private GameServer server;
    private final Replies replies = new Replies();

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        server = new GameServer(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // GoogleApiAvailability reports services present exactly when this package can be found by
        // the package manager.
        shadowOf(activity.getPackageManager()).installPackage(gms);
    }

    private String attest(String apiKey) throws InterruptedException {
        AndroidSafetynetHandler.attest(activity, replies, apiKey, "hid 7", "n0nce-42", server.url("/attestation"));
        // Polls up to 200 times, 50 ms apart (about 10 seconds in all), running the main looper
        // each time, because the reply waits on the server's answer.
        for (int i = 0; i < 200 && replies.all.isEmpty(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Exactly one reply is expected, whether attestation succeeds or fails.
        assertEquals(1, replies.all.size());
        return replies.last();
    }

    @Test
    public void attestationIsCheckedByTheServer() throws Exception {
        installPlayServices();
        String reply = attest("api-key");
        assertTrue(reply.startsWith("AndroidSafetynetHandler.attest|true|"));
        JSONObject answer = new JSONObject(reply.split("\\|", 3)[2]);
        // java.util.Base64 pads and never wraps lines, which matches the NO_WRAP encoding of the
        // nonce in the JWS payload.
        assertEquals(Base64.getEncoder().encodeToString("n0nce-42".getBytes("UTF-8")),
                answer.getJSONObject("safetyNetResponse").getString("nonce"));
        JSONObject verified = answer.getJSONObject("serverVerifyResponse");
        assertEquals("hid 7", verified.getString("hid"));
        assertTrue(verified.getBoolean("nonceMatches"));
    }

    @Test
    public void withoutPlayServicesItFails() throws Exception {
        String reply = attest("api-key");
        assertTrue(reply.startsWith("AndroidSafetynetHandler.attest|false|"));
        assertTrue(reply.contains("not up to date"));
    }

    @Test
    public void withoutAnApiKeyItFails() throws Exception {
        installPlayServices();
        assertTrue(attest("").startsWith("AndroidSafetynetHandler.attest|false|"));
    }
}
