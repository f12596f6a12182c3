// Stand-in for Firebase Auth (Google's sign-in service, not served): one per app, with its
// accounts in memory. Email links go only to addresses with "@", and signing in with a link needs
// one sent to that address first.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FirebaseAuth {
    private static final Map<FirebaseApp, FirebaseAuth> INSTANCES = new HashMap<>();

    /** Accounts by provider and the email or number it proves, e.g. "phone:+15550001". */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final Set<String> emailLinksSent = new HashSet<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        return INSTANCES.computeIfAbsent(app, key -> new FirebaseAuth());
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The language of the mails and SMS the service sends; none leave this machine. */
    public void setLanguageCode(String languageCode) {
    }

    public Task<Void> sendSignInLinkToEmail(String email, ActionCodeSettings actionCodeSettings) {
        if (email == null || !email.contains("@")) {
            return new Task<>(null, new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        }
        emailLinksSent.add(email);
        return new Task<>(null, null);
    }

    public boolean isSignInWithEmailLink(String link) {
        Uri uri = link != null ? Uri.parse(link) : null;
        if (uri == null || !uri.isHierarchical()) return false;
        String oobCode = uri.getQueryParameter("oobCode");
        return "signIn".equals(uri.getQueryParameter("mode")) && oobCode != null && !oobCode.isEmpty();
    }

    public Task<AuthResult> signInWithEmailLink(String email, String link) {
        return signInWithCredential(EmailAuthProvider.getCredentialWithLink(email, link));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            String identifier = credential.verify(this);
            FirebaseUser user = accounts.get(accountKey(credential.providerId, identifier));
            boolean isNewUser = user == null;
            if (isNewUser) {
                user = new FirebaseUser(this);
                user.addProvider(credential.providerId, identifier);
            }
            currentUser = user;
            return new Task<>(new AuthResult(user, isNewUser), null);
        } catch (FirebaseAuthException e) {
            return new Task<>(null, e);
        }
    }

    public void signOut() {
        currentUser = null;
    }

    void useEmailLink(String email, String link) throws FirebaseAuthException {
        if (!isSignInWithEmailLink(link) || !emailLinksSent.contains(email)) {
            throw new FirebaseAuthException("ERROR_INVALID_ACTION_CODE", "No sign-in link was sent to " + email);
        }
    }

    void addAccount(String providerId, String identifier, FirebaseUser user) {
        accounts.put(accountKey(providerId, identifier), user);
    }

    private static String accountKey(String providerId, String identifier) {
        return providerId + ":" + identifier;
    }
}
