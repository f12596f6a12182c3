/*
 * Phone sign-in. Signing in before any verification fails for lack of a verification id, and a
 * number in another form fails verification. Once a code is sent, a wrong code is refused and the
 * right one signs in and reports the number to the init listener.
 */
package com.zalmevio.unity.android.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebasePhoneTest extends FirebaseFlow {
    @Test
    public void smsCodeSignsInOnlyWhenRight() throws Exception {
        init(initReplies);
        AndroidFirebaseHandler.signInWithPhone(activity, replies, "001234");
        assertEquals("verificationId is null", reply("signInWithPhone", false, last()).getString("errorMessage"));

        AndroidFirebaseHandler.verifyPhoneNumber(activity, replies, "5550001234", 0, false);
        assertEquals("ERROR_INVALID_PHONE_NUMBER",
                reply("verifyPhoneNumber.onVerificationFailed", false, last()).getString("errorCode"));

        assertNotNull(codeSentFor("+15550001234", 0, false));
        AndroidFirebaseHandler.signInWithPhone(activity, replies, "999999");
        // A refused code leaves the verification open, so the right code still succeeds on the
        // next call.
        assertEquals("ERROR_INVALID_VERIFICATION_CODE", reply("signInWithPhone", false, last()).getString("errorCode"));
        AndroidFirebaseHandler.signInWithPhone(activity, replies, "001234");
        reply("signInWithPhone", true, last());
        assertEquals("+15550001234", reply("onNativeFirebaseUserChange", true, initReplies.last()).getString("phoneNumber"));
    }
}
