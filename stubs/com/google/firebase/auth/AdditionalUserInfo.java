// Stand-in for Firebase Auth's extra sign-in facts: whether the account was just made.
package com.google.firebase.auth;

public class AdditionalUserInfo {
    private final boolean isNewUser;

    AdditionalUserInfo(boolean isNewUser) {
        this.isNewUser = isNewUser;
    }

    public boolean isNewUser() {
        return isNewUser;
    }
}
