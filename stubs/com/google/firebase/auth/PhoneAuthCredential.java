// Stand-in for Firebase Auth's phone credential: a verification id and the SMS code typed for it.
package com.google.firebase.auth;

/**
 * Checks the code in-process against the stored number, unlike Firebase, whose servers verify it
 * at sign-in.
 */
public class PhoneAuthCredential extends AuthCredential {
    private final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        super(PhoneAuthProvider.PROVIDER_ID);
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    @Override
    String verify(FirebaseAuth auth) throws FirebaseAuthException {
        String phoneNumber = PhoneAuthProvider.phoneNumberFor(auth, verificationId);
        if (phoneNumber == null || !PhoneAuthProvider.smsCodeFor(phoneNumber).equals(smsCode)) {
            throw new FirebaseAuthException("ERROR_INVALID_VERIFICATION_CODE", "The SMS verification code is invalid.");
        }
        return phoneNumber;
    }
}
