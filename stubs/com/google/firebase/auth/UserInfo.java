// Stand-in for Firebase Auth's provider profile: the provider and the email or number it proves.
package com.google.firebase.auth;

public class UserInfo {
    private final String providerId;
    private final String uid;

    UserInfo(String providerId, String uid) {
        this.providerId = providerId;
        this.uid = uid;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return providerId.equals(EmailAuthProvider.PROVIDER_ID) ? uid : null;
    }

    public String getDisplayName() {
        return null;
    }

    public String getPhotoUrl() {
        return null;
    }
}
