// Stand-in for Firebase Auth's email provider: a credential from an email and its sign-in link.
package com.google.firebase.auth;

public class EmailAuthProvider {
    static final String PROVIDER_ID = "password";

    public static AuthCredential getCredentialWithLink(final String email, final String emailLink) {
        return new AuthCredential(PROVIDER_ID) {
            @Override
            String verify(FirebaseAuth auth) throws FirebaseAuthException {
                auth.useEmailLink(email, emailLink);
                return email;
            }
        };
    }
}
