// Stand-in for Firebase Auth's sign-in result.
package com.google.firebase.auth;

/**
 * Pairs the signed-in user with its new-account flag; in this stub AuthResult is a class, unlike
 * Firebase, where it is an interface.
 */
public class AuthResult {
    private final FirebaseUser user;
    private final AdditionalUserInfo additionalUserInfo;

    AuthResult(FirebaseUser user, boolean isNewUser) {
        this.user = user;
        this.additionalUserInfo = new AdditionalUserInfo(isNewUser);
    }

    public FirebaseUser getUser() {
        return user;
    }

    public AdditionalUserInfo getAdditionalUserInfo() {
        return additionalUserInfo;
    }
}
