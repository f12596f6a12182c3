/*
 * Walks the email-link sign-in as Unity drives it. A malformed address is refused, and a good one
 * is sent and leaves a pending status in the handler's preferences. A link in another mode is
 * refused. The sign-in link then signs in, clears the status and reports a new password user.
 */
package com.zalmevio.unity.android.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseEmailLinkTest extends FirebaseFlow {
    @Test
    public void emailLinkIsSentThenSignsIn() throws Exception {
        init(initReplies);
        AndroidFirebaseHandler.sendSignInLinkToEmail(activity, replies, "ann.example.com", false);
        // The address has no '@', so FirebaseAuth.sendSignInLinkToEmail fails, and its error code
        // comes back in the reply.
        assertEquals("ERROR_INVALID_EMAIL", reply("sendSignInLinkToEmail", false, last()).getString("errorCode"));

        AndroidFirebaseHandler.sendSignInLinkToEmail(activity, replies, "ann@example.com", false);
        assertEquals("ann@example.com", reply("sendSignInLinkToEmail", true, last()).getString("email"));
        assertEquals("SEND_SIGN_IN_LINK_TO_EMAIL_STATUS", prefs().getString("AndroidFirebaseHandlerPrefs_status", null));

        // mode=resetPassword fails FirebaseAuth.isSignInWithEmailLink even though the oobCode is
        // present, so this link must be refused.
        String notSignIn = "https://bingobloon.page.link/finish?mode=resetPassword&oobCode=c0de";
        AndroidFirebaseHandler.signInWithEmail(activity, replies, notSignIn);
        assertEquals("emailLink is invalid= " + notSignIn, reply("signInWithEmail", false, last()).getString("errorMessage"));

        AndroidFirebaseHandler.signInWithEmail(activity, replies, LINK);
        assertEquals(LINK, reply("signInWithEmail", true, last()).getString("emailLink"));
        assertNull(prefs().getString("AndroidFirebaseHandlerPrefs_status", null));

        // User changes reach the listener given to init, not the per-call replies.
        JSONObject user = reply("onNativeFirebaseUserChange", true, initReplies.last());
        assertTrue(user.getBoolean("isNewUser"));
        JSONObject provider = user.getJSONArray("providerData").getJSONObject(0);
        assertEquals("password", provider.getString("providerId"));
        assertEquals("ann@example.com", provider.getString("email"));
    }
}
