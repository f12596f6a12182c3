// Stand-in for Firebase Auth's credential: a provider and the email or phone number it proves.
package com.google.firebase.auth;

public abstract class AuthCredential {
    final String providerId;

    AuthCredential(String providerId) {
        this.providerId = providerId;
    }

    /** Checks the credential with the service and answers the email or number it proves. */
    abstract String verify(FirebaseAuth auth) throws FirebaseAuthException;
}
