/*
 * Links providers to the signed-in user. Email linking fails while nobody is signed in. With an
 * email user, a phone verification in linking mode adds the number. After sign-out, a phone user
 * adds an email. Provider counts come from the latest user change sent to the init listener.
 */
package com.zalmevio.unity.android.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseLinkingTest extends FirebaseFlow {
    private JSONArray providers() throws Exception {
        return reply("onNativeFirebaseUserChange", true, initReplies.last()).getJSONArray("providerData");
    }

    @Test
    public void phoneAndEmailAreLinkedToTheSignedInUser() throws Exception {
        init(initReplies);
        AndroidFirebaseHandler.linkWithEmail(activity, replies, LINK);
        assertEquals("user is null", reply("linkWithEmail", false, last()).getString("errorMessage"));

        signInByEmail("ann@example.com");
        // Cleared so that the indexes below count only the phone verification's replies.
        replies.all.clear();
        codeSentFor("+15550001234", 30, true);
        // The phone verification yields three replies; only the second and third are checked here.
        assertEquals(3, replies.all.size());
        reply("linkWithPhone", true, replies.all.get(1));
        reply("verifyPhoneNumber.onVerificationCompleted", true, replies.all.get(2));
        assertEquals(2, providers().length());

        AndroidFirebaseHandler.signOut(activity, replies);
        codeSentFor("+15550009876", 0, false);
        AndroidFirebaseHandler.signInWithPhone(activity, replies, "009876");
        reply("signInWithPhone", true, last());
        // FirebaseAuth accepts a link only for an address it was sent to, so this send must come
        // before linkWithEmail.
        AndroidFirebaseHandler.sendSignInLinkToEmail(activity, replies, "bob@example.com", true);
        reply("sendSignInLinkToEmail", true, last());
        AndroidFirebaseHandler.linkWithEmail(activity, replies, LINK);
        assertEquals("bob@example.com", reply("linkWithEmail", true, last()).getString("email"));
        assertEquals(2, providers().length());
        assertTrue(providers().toString().contains("\"email\":\"bob@example.com\""));
    }
}
