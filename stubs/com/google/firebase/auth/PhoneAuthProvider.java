// Stand-in for Firebase Auth's phone provider (Google's SMS service): one per FirebaseAuth, whose
// verifications only that auth accepts. A number is "+" and digits, its SMS code is its last six
// digits, and with a timeout above 0 the device reads the SMS itself.
package com.google.firebase.auth;

import android.app.Activity;

import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Sends no SMS and ignores the activity and resend token, unlike Firebase, which delivers the code
 * by text message and uses the token to resend it.
 */
public class PhoneAuthProvider {
    static final String PROVIDER_ID = "phone";
    private static final Map<FirebaseAuth, PhoneAuthProvider> INSTANCES = new HashMap<>();
    private final Map<String, String> phoneNumbers = new HashMap<>();

    public static synchronized PhoneAuthProvider getInstance(FirebaseAuth auth) {
        return INSTANCES.computeIfAbsent(auth, key -> new PhoneAuthProvider());
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    static synchronized String phoneNumberFor(FirebaseAuth auth, String verificationId) {
        return getInstance(auth).phoneNumbers.get(verificationId);
    }

    static String smsCodeFor(String phoneNumber) {
        return phoneNumber.substring(Math.max(1, phoneNumber.length() - 6));
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]+")) {
            callbacks.onVerificationFailed(new FirebaseAuthException("ERROR_INVALID_PHONE_NUMBER",
                    "The format of the phone number provided is incorrect."));
            return;
        }
        String verificationId = UUID.randomUUID().toString();
        synchronized (PhoneAuthProvider.class) {
            phoneNumbers.put(verificationId, phoneNumber);
        }
        callbacks.onCodeSent(verificationId, new ForceResendingToken());
        // Firebase completes here only if the device actually receives or instantly verifies the
        // SMS, whereas this stub completes at once without waiting.
        if (timeout > 0) {
            callbacks.onVerificationCompleted(getCredential(verificationId, smsCodeFor(phoneNumber)));
        }
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
