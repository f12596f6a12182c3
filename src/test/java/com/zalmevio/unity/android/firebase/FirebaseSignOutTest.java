/*
 * A phone user verified with timeout 30 is signed in without entering a code. reload then answers
 * the user's id. After sign-out, the init listener gets an empty user and reload fails.
 */
package com.zalmevio.unity.android.firebase;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseSignOutTest extends FirebaseFlow {
    @Test
    public void reloadAndSignOut() throws Exception {
        init(initReplies);
        codeSentFor("+15550001234", 30, false);
        assertEquals("phone", reply("onNativeFirebaseUserChange", true, initReplies.last())
                .getJSONArray("providerData").getJSONObject(0).getString("providerId"));

        AndroidFirebaseHandler.reload(activity, replies);
        // FirebaseUser's uid is a random UUID string: 32 hex digits plus 4 dashes make 36.
        assertEquals(36, reply("reload", true, last()).getString("userId").length());

        AndroidFirebaseHandler.signOut(activity, replies);
        reply("signOut", true, last());
        assertEquals("onNativeFirebaseUserChange|true|{}", initReplies.last());

        AndroidFirebaseHandler.reload(activity, replies);
        assertEquals("user is null", reply("reload", false, last()).getString("errorMessage"));
    }
}
