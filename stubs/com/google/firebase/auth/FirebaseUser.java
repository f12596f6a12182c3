// Stand-in for Firebase Auth's user: an id and the providers linked to it.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid = UUID.randomUUID().toString();
    private final List<UserInfo> providerData = new ArrayList<>();

    FirebaseUser(FirebaseAuth auth) {
        this.auth = auth;
    }

    void addProvider(String providerId, String identifier) {
        providerData.add(new UserInfo(providerId, identifier));
        auth.addAccount(providerId, identifier, this);
    }

    private UserInfo provider(String providerId) {
        for (UserInfo info : providerData) {
            if (info.getProviderId().equals(providerId)) return info;
        }
        return null;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Always null in this stub, unlike Firebase, which answers the name set on the account.
     */
    public String getDisplayName() {
        return null;
    }

    public String getPhoneNumber() {
        UserInfo phone = provider(PhoneAuthProvider.PROVIDER_ID);
        return phone != null ? phone.getUid() : null;
    }

    public boolean isEmailVerified() {
        return provider(EmailAuthProvider.PROVIDER_ID) != null;
    }

    public boolean isAnonymous() {
        return providerData.isEmpty();
    }

    public List<UserInfo> getProviderData() {
        return new ArrayList<>(providerData);
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        try {
            String identifier = credential.verify(auth);
            if (provider(credential.providerId) != null) {
                throw new FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED", "User has already been linked to the given provider.");
            }
            addProvider(credential.providerId, identifier);
            return new Task<>(new AuthResult(this, false), null);
        } catch (FirebaseAuthException e) {
            return new Task<>(null, e);
        }
    }

    /**
     * Finishes at once and changes nothing, unlike Firebase, which refreshes the user from the
     * service.
     */
    public Task<Void> reload() {
        return new Task<>(null, null);
    }
}
