/*
 * Connects Firebase Authentication to a Unity listener. Unity calls static methods, each of which
 * runs its request on the UI thread, calls Firebase Auth, and reports the outcome through
 * NativeListener.onAndroidReply as an action name, a success flag and a JSON string. init must
 * come first: it records the listener, opens the preferences file, binds auth to the named
 * FirebaseApp and keeps the action-code settings that email links use later. Email-link and phone
 * flows each span two calls. The first sends the link or code and stores a status plus the email
 * or verification id in SharedPreferences; the second reads them back to finish sign-in or
 * linking, and clears them on success. The cached user and resendingToken are static state shared
 * by all flows, and updateUser pushes a user-change event to the init listener after successful
 * sign-ins, links, reloads and sign-outs.
 */
package com.zalmevio.unity.android.firebase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the process holds one set of auth, cached user and pending-flow
 * state, and every caller and every flow shares it.
 */
public class AndroidFirebaseHandler {

    private static final String TAG = "AndroidFirebaseHandler";

    /**
     * Name of the private preferences file that holds pending-flow data. The data lives beyond the
     * process, so init can report an unfinished flow and the second step can run later.
     */
    private static final String SHARED_PREFERENCES_NAME = "AndroidFirebaseHandlerPrefs";
    /**
     * Key for the address given to sendSignInLinkToEmail. signInWithEmail and linkWithEmail
     * receive only the link, so they read the email back from this key, and both remove it on
     * success.
     */
    private static final String SHARED_PREFERENCES_EMAIL = "AndroidFirebaseHandlerPrefs_email";
    /**
     * Key for which two-step flow is pending. It is written when a link is sent or a code arrives,
     * removed when sign-in or linking succeeds, and returned by init as status.
     */
    private static final String SHARED_PREFERENCES_STATUS = "AndroidFirebaseHandlerPrefs_status";
    /**
     * Key for the verification id received in onCodeSent. The code-taking signInWithPhone and
     * linkWithPhone rebuild the credential from it together with the user's code.
     */
    private static final String SHARED_PREFERENCES_VERIFICATION_ID = "AndroidFirebaseHandlerPrefs_verificationId";

    /**
     * Status values. The FOR_LINKING variants are stored when the linking flag is true, so after
     * init Unity can tell whether to finish the flow by signing in or by linking.
     */
    private static final String SEND_SIGN_IN_LINK_TO_EMAIL_FOR_LINKING_STATUS = "SEND_SIGN_IN_LINK_TO_EMAIL_FOR_LINKING_STATUS";
    private static final String SEND_SIGN_IN_LINK_TO_EMAIL_STATUS = "SEND_SIGN_IN_LINK_TO_EMAIL_STATUS";
    private static final String VERIFY_PHONE_NUMBER_FOR_LINKING_STATUS = "VERIFY_PHONE_NUMBER_FOR_LINKING_STATUS";
    private static final String VERIFY_PHONE_NUMBER_STATUS = "VERIFY_PHONE_NUMBER_STATUS";

    /**
     * Listener from the first init. Being non-null marks the handler as initialized. It alone
     * receives onNativeFirebaseUserChange events from updateUser, while each request's own
     * listener receives the reply for that request.
     */
    private static NativeListener initListener;
    /**
     * Null until initSharedPreferences succeeds. The methods that finish a flow read it only after
     * a null check and fall back to a null email or verification id.
     */
    private static SharedPreferences sharedPreferences;

    /**
     * Bound to the FirebaseApp named at init and null before it. Methods that need it reply with
     * an "auth is null" error in that case; setLanguage only logs.
     */
    private static FirebaseAuth auth;
    // EMAIL
    private static String actionCodeDynamicLinkDomain;
    /**
     * Kept from init and copied into a new ActionCodeSettings each time a sign-in link is sent.
     * init also echoes them in its reply.
     */
    private static String actionCodeUrl;
    private static String actionCodeIOSBundleId;
    private static String actionCodeAndroidPackageName;

    // PHONE
    private static PhoneAuthProvider.ForceResendingToken resendingToken;

    // USER
    private static FirebaseUser user;

    /**
     * Returns null instead of failing when called before init has set auth.
     */
    private static FirebaseUser getCurrentUser() {
        return auth != null ? auth.getCurrentUser() : null;
    }

    /**
     * Updates the cached user and sends onNativeFirebaseUserChange with userData's JSON to the
     * init listener. With a result, the user comes from that result; without one, it comes from
     * auth's current user, so after signOut it is null and the event carries {}. Before init it
     * does nothing, not even update the cache.
     */
    private static void updateUser(AuthResult authResult) {
        if (initListener == null) {
            return;
        }

        user = authResult != null ? authResult.getUser() : getCurrentUser();
        initListener.onAndroidReply("onNativeFirebaseUserChange", true, userData(authResult));
    }

    /**
     * Builds the user JSON. providerData holds one entry per provider from getProviderData, next
     * to phoneNumber, isEmailVerified and isAnonymous, and all of these appear only when a user is
     * cached. isNewUser is added only when a result is given. Android's JSONObject.put drops a key
     * whose value is null, so a profile without an email has no email field. Example: with no
     * cached user, userData(null) returns {}.
     */
    private static String userData(AuthResult authResult) {
        JSONObject userData = new JSONObject();
        try {
            JSONArray providersArray = new JSONArray();
            if (user != null) {
                for (UserInfo profile : user.getProviderData()) {
                    JSONObject profileData = new JSONObject()
                            .put("displayName", profile.getDisplayName())
                            .put("email", profile.getEmail())
                            .put("providerId", profile.getProviderId())
                            .put("userId", profile.getUid())
                            .put("photoUrl", profile.getPhotoUrl());
                    providersArray.put(profileData);
                }

                userData
                        .put("providerData", providersArray)
                        .put("phoneNumber", user.getPhoneNumber())
                        .put("isEmailVerified", user.isEmailVerified())
                        .put("isAnonymous", user.isAnonymous());
            }

            if (authResult != null) {
                userData.put("isNewUser", authResult.getAdditionalUserInfo().isNewUser());
            }
        } catch (JSONException e) {
            Log.w(TAG, "userData error", e);
        }
        return userData.toString();
    }

    /**
     * Opens the private preferences file through Unity's current activity, not the context passed
     * to init. On any failure it logs the error and leaves sharedPreferences null.
     */
    private static void initSharedPreferences() {
        try {
            sharedPreferences = UnityPlayer.currentActivity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            // This change listener only writes a debug log line for each change.
            SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    Log.d(TAG, "sharedPreferences - onSharedPreferenceChanged");
                }
            };

            sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        } catch (Exception e) {
            Log.w(TAG, "SharedPreferences init failed", e);
        }
    }

    /**
     * Copies the map entries into a JSON object and sends its string to the given listener, not to
     * the init listener. If building or sending throws, the listener is called again for the same
     * action with success false and a JSON body holding the exception message.
     */
    private static void onAndroidReply(final NativeListener nativeListener , String action, Boolean success, HashMap<String,Object> data) {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            nativeListener.onAndroidReply(action,success,json.toString());
        } catch (Exception e) {
            final String errorMessage = e.getMessage();
            Log.w(TAG, "onAndroidReply failure - errorMessage: " + errorMessage , e);
            nativeListener.onAndroidReply(action,false,"{\"errorMessage\":\"" + errorMessage + "\"}");
        }
    }

    /**
     * Only the first call takes effect. A repeat call replies an "init" failure to the listener
     * passed in. Every public method casts context to
     * Activity and runs its body on the UI thread, so replies arrive asynchronously and never on
     * the caller's thread.
     */
    public static void init(final Context context, final NativeListener nativeListener, final String appName, final String languageCode, final String _actionCodeDynamicLinkDomain, final String _actionCodeUrl, final String _actionCodeIOSBundleId, final String _actionCodeAndroidPackageName) {
        ((Activity) context).runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    // The check runs on the UI thread, so two init calls queued one after the
                    // other still see the first call's assignment.
                    if (initListener != null) {
                        Log.d(TAG, "init error: already initiated");
                        onAndroidReply(nativeListener, "init", false, new HashMap<String, Object>() {{
                            put("errorMessage", "already initiated");
                        }});
                        return;
                    }

                    // Set before anything else so that updateUser and the already-initiated check
                    // take effect from here on.
                    initListener = nativeListener;
                    Log.d(TAG, "init");

                    // Must come before the status read below, which uses the file this opens.
                    initSharedPreferences();

                    // Binds to the named app rather than the default one, so every later sign-in,
                    // link and reload applies to that app's users.
                    auth = FirebaseAuth.getInstance(FirebaseApp.getInstance(appName));
                    // Caches the user who may still be signed in from an earlier session.
                    user = getCurrentUser();
                    userData(null);

                    // Sets the language Firebase uses for the emails and SMS messages it sends.
                    auth.setLanguageCode(languageCode);
                    // EMAIL
                    actionCodeDynamicLinkDomain = _actionCodeDynamicLinkDomain;
                    actionCodeUrl = _actionCodeUrl;
                    actionCodeIOSBundleId = _actionCodeIOSBundleId;
                    actionCodeAndroidPackageName = _actionCodeAndroidPackageName;

                    // status of a pending email or phone flow, if any
                    final String status = sharedPreferences.getString(SHARED_PREFERENCES_STATUS, null);

                    // The reply echoes the settings and the pending status so that Unity can
                    // resume an unfinished flow. When no flow is pending, status is null and the
                    // key is left out.
                    onAndroidReply(nativeListener, "init", true, new HashMap<String, Object>() {{
                        put("languageCode", languageCode);
                        put("actionCodeDynamicLinkDomain", actionCodeDynamicLinkDomain);
                        put("actionCodeUrl", actionCodeUrl);
                        put("actionCodeIOSBundleId", actionCodeIOSBundleId);
                        put("actionCodeAndroidPackageName", actionCodeAndroidPackageName);
                        put("status", status);
                    }});
                }
            }
        );
    }

    /**
     * Changes the message language after init. It never sends a reply: before init it only logs,
     * and on success it stays silent.
     */
    public static void setLanguage(final Context context, final NativeListener nativeListener, final String languageCode) {
        ((Activity) context).runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    if (auth == null) {
                        Log.d(TAG, "setLanguage error: auth not initiated");
                        return;
                    }
                    auth.setLanguageCode(languageCode);
                }
            }
        );
    }

    /**
     * First step of the email-link flow. It stores the pending status and the email, then asks
     * Firebase to mail a link built from the settings kept at init. signInWithEmail, or
     * linkWithEmail when linking is true, finishes the flow later using the link and the stored
     * email.
     */
    public static void sendSignInLinkToEmail(final Context context, final NativeListener nativeListener, final String email, final boolean linking) {
        ((Activity) context).runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "sendSignInLinkToEmail: " + email + ", auth:" + auth );
                    // Before init there are neither auth nor preferences.
                    if (auth == null) {
                        Log.d(TAG, "sendSignInLinkToEmail error: auth is null");
                        onAndroidReply(nativeListener, "sendSignInLinkToEmail", false, new HashMap<String, Object>() {{
                            put("errorMessage", "auth is null");
                        }});
                        return;
                    }

                    // Both values are written before the send, so they stay stored even if sending
                    // fails. A new call overwrites the email and status of any earlier pending
                    // email flow.
                    sharedPreferences.edit().putString(SHARED_PREFERENCES_STATUS, linking
                            ? SEND_SIGN_IN_LINK_TO_EMAIL_FOR_LINKING_STATUS
                            : SEND_SIGN_IN_LINK_TO_EMAIL_STATUS).apply();
                    sharedPreferences.edit().putString(SHARED_PREFERENCES_EMAIL, email).apply();

                    // setHandleCodeInApp(true) makes the link open the app, which then hands the
                    // link back through signInWithEmail or linkWithEmail. The Android package is
                    // passed with installIfNotAvailable set to true.
                    ActionCodeSettings actionCodeSettings =
                            ActionCodeSettings.newBuilder()
                                    .setDynamicLinkDomain(actionCodeDynamicLinkDomain)
                                    .setUrl(actionCodeUrl)
                                    .setHandleCodeInApp(true)
                                    .setIOSBundleId(actionCodeIOSBundleId)
                                    .setAndroidPackageName(actionCodeAndroidPackageName,
                                            true /* installIfNotAvailable */,
                                            "19"    /* minimumVersion */)
                                    .build();

                    auth.sendSignInLinkToEmail(email, actionCodeSettings)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    // On success the reply carries the address the link was sent
                                    // to.
                                    if (task.isSuccessful()) {
                                        Log.d(TAG, "sendSignInLinkToEmail onComplete. Email sent to " + email);
                                        onAndroidReply(nativeListener, "sendSignInLinkToEmail", true, new HashMap<String, Object>() {{
                                            put("email", email);
                                        }});
                                        return;
                                    }

                                    // On failure the reply carries the errorCode and errorMessage
                                    // that FirebaseErrorFromException holds for the task's
                                    // exception.
                                    final FirebaseErrorFromException fbError = new FirebaseErrorFromException(task.getException());
                                    Log.w(TAG, "sendSignInLinkToEmail failure - errorCode:" + fbError.errorCode + ", errorMessage: " + fbError.errorMessage, fbError.exception);
                                    onAndroidReply(nativeListener, "sendSignInLinkToEmail", false, new HashMap<String, Object>() {{
                                        put("errorCode", fbError.errorCode);
                                        put("errorMessage", fbError.errorMessage);
                                    }});
                                }
                            });
                }
            }
        );
    }

    /**
     * Second step for sign-in. The link comes from Unity, but the email must be the one stored by
     * sendSignInLinkToEmail. A missing email is reported ahead of a missing auth, so before init
     * the reply always says "email is null", because the preferences are not open yet.
     */
    public static void signInWithEmail(final Context context, final NativeListener nativeListener, final String emailLink) {
        ((Activity) context).runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    String email = sharedPreferences != null ? sharedPreferences.getString(SHARED_PREFERENCES_EMAIL, null) : null;
                    Log.d(TAG, "signInWithEmail - email: " + email + ", auth:" + auth );

                    if (email == null || auth == null) {
                        final String errorMessage = email == null
                                ? "email is null"
                                : "auth is null";
                        Log.d(TAG, "signInWithEmail error: " + errorMessage);
                        onAndroidReply(nativeListener, "signInWithEmail", false, new HashMap<String, Object>() {{
                            put("errorMessage", errorMessage);
                        }});
                        return;
                    }

                    // Rejects strings Firebase does not accept as sign-in links before any request
                    // is made; the error message includes the rejected link.
                    if (!auth.isSignInWithEmailLink(emailLink)) {
                        final String errorMessage = "emailLink is invalid= " + emailLink;
                        Log.d(TAG, "signInWithEmail error: " + errorMessage);
                        onAndroidReply(nativeListener, "signInWithEmail", false, new HashMap<String, Object>() {{
                            put("errorMessage", errorMessage);
                        }});
                        return;
                    }

                    auth.signInWithEmailLink(email, emailLink)
                            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(Task<AuthResult> task) {
                                    // Status and email are cleared only on success, so after a
                                    // failure they remain for another attempt with a different
                                    // link.
                                    if (task.isSuccessful()) {
                                        sharedPreferences
                                                .edit()
                                                .remove(SHARED_PREFERENCES_STATUS)
                                                .remove(SHARED_PREFERENCES_EMAIL)
                                                .apply();

                                        AuthResult authResult = task.getResult();
                                        // Refreshes the cache and sends the user-change event to
                                        // the init listener before this request's own reply.
                                        updateUser(authResult);

                                        Log.d(TAG, "Successfully signed in with email link - userData: " + userData(authResult));
                                        onAndroidReply(nativeListener, "signInWithEmail", true, new HashMap<String, Object>() {{
                                            put("email", email);
                                            put("emailLink", emailLink);
                                        }});
                                        return;
                                    }

                                    final FirebaseErrorFromException fbError = new FirebaseErrorFromException(task.getException());
                                    Log.w(TAG, "signInWithEmail failure - errorCode:" + fbError.errorCode + ", errorMessage: " + fbError.errorMessage, fbError.exception);
                                    onAndroidReply(nativeListener, "signInWithEmail", false, new HashMap<String, Object>() {{
                                        put("errorCode", fbError.errorCode);
                                        put("errorMessage", fbError.errorMessage);
                                    }});
                                }
                            });
                }
            }
        );
    }

    /**
     * Second step for linking. It builds an email-link credential from the stored email and the
     * given link, and links it to the user read fresh from auth. A missing user is reported ahead
     * of a missing email. Unlike signInWithEmail, it does not check the link with
     * isSignInWithEmailLink first.
     */
    public static void linkWithEmail(final Context context, final NativeListener nativeListener, final String emailLink) {
        ((Activity) context).runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    String email = sharedPreferences != null ? sharedPreferences.getString(SHARED_PREFERENCES_EMAIL, null) : null;

                    user = getCurrentUser();
                    Log.d(TAG, "linkWithEmail - user: " + (user != null ? user.getUid()  : "null" ) + ", email: " + email );
                    if (user == null || email == null) {
                        final String errorMessage = user == null
                                ? "user is null"
                                : "email is null";
                        Log.d(TAG, "linkWithEmail - error: " + errorMessage);
                        onAndroidReply(nativeListener, "linkWithEmail", false, new HashMap<String, Object>() {{
                            put("errorMessage", errorMessage);
                        }});
                        return;
                    }

                    // The email must be the address the link was sent to, which is why it comes
                    // from preferences and not from Unity.
                    AuthCredential credential = EmailAuthProvider.getCredentialWithLink(email, emailLink);
                    user.linkWithCredential(credential)
                            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(Task<AuthResult> task) {
                                    // On success, the same keys as in signInWithEmail are cleared
                                    // and the user-change event is sent before the reply.
                                    if (task.isSuccessful()) {
                                        sharedPreferences
                                                .edit()
                                                .remove(SHARED_PREFERENCES_STATUS)
                                                .remove(SHARED_PREFERENCES_EMAIL)
                                                .apply();

                                        AuthResult authResult = task.getResult();
                                        updateUser(authResult);

                                        Log.d(TAG, "Successfully linked emailLink credential - userData: " + userData(authResult));
                                        onAndroidReply(nativeListener, "linkWithEmail", true, new HashMap<String, Object>() {{
                                            put("email", email);
                                            put("emailLink", emailLink);
                                        }});
                                        return;
                                    }

                                    final FirebaseErrorFromException fbError = new FirebaseErrorFromException(task.getException());
                                    Log.w(TAG, "linkWithEmail failure - errorCode:" + fbError.errorCode + ", errorMessage: " + fbError.errorMessage, fbError.exception);
                                    onAndroidReply(nativeListener, "linkWithEmail", false, new HashMap<String, Object>() {{
                                        put("errorCode", fbError.errorCode);
                                        put("errorMessage", fbError.errorMessage);
                                    }});
                                }
                            });
                }
            }
        );
    }

    /**
     * First step of the phone flow. Firebase then calls back on one of three paths. onCodeSent
     * stores the verification id for a later code-taking signInWithPhone or linkWithPhone.
     * onVerificationCompleted, which fires when Firebase verifies the number by itself, signs in
     * or links right away. onVerificationFailed reports the error. Each path ends with a reply
     * under a verifyPhoneNumber.* action.
     */
    public static void verifyPhoneNumber(final Context context, final NativeListener nativeListener, final String phoneNumber, final int timeOutDurationInSeconds, final boolean linking) {
        ((Activity) context).runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "verifyPhoneNumber - phoneNumber:" + phoneNumber + ", timeOutDurationInSeconds:" + timeOutDurationInSeconds);

                    // Verification runs on the app chosen at init, whose auth later takes the
                    // credential, so there is none to run before init.
                    if (auth == null) {
                        Log.d(TAG, "verifyPhoneNumber error: auth is null");
                        onAndroidReply(nativeListener, "verifyPhoneNumber.onVerificationFailed", false, new HashMap<String, Object>() {{
                            put("errorMessage", "auth is null");
                        }});
                        return;
                    }

                    // The last argument is the token saved from the previous onCodeSent. It is
                    // null on a first request and after automatic completion; otherwise the
                    // request resends the code.
                    PhoneAuthProvider.getInstance(auth).verifyPhoneNumber(
                            phoneNumber,                           // Phone number to verify
                            timeOutDurationInSeconds,              // Timeout duration
                            TimeUnit.SECONDS,                      // Unit of timeout
                            UnityPlayer.currentActivity,           // Activity (for callback binding)
                            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                                @Override
                                public void onVerificationCompleted(PhoneAuthCredential credential) {
                                    Log.d(TAG, "onVerificationCompleted - credential:" + credential);
                                    // Cleared because this flow finished without a code, so the
                                    // next request starts fresh instead of resending.
                                    resendingToken = null;

                                    // Turns the result of the inner sign-in or link into a
                                    // verifyPhoneNumber reply. Unity therefore receives this reply
                                    // as well as the signInWithPhone or linkWithPhone reply that
                                    // the inner method sends.
                                    RequestCallbacks nativeCallback = new RequestCallbacks() {
                                        @Override
                                        public void onSuccess() {
                                            AndroidFirebaseHandler.onAndroidReply(nativeListener, "verifyPhoneNumber.onVerificationCompleted", true, new HashMap<String, Object>() {{

                                            }});
                                        }

                                        @Override
                                        public void onError(String errorCode, String errorMessage) {
                                            AndroidFirebaseHandler.onAndroidReply(nativeListener, "verifyPhoneNumber.onVerificationFailed", false, new HashMap<String, Object>() {{
                                                put("errorCode", errorCode);
                                                put("errorMessage", errorMessage);
                                            }});
                                        }
                                    };

                                    // With linking, the credential is attached to the cached user
                                    // instead of starting a new sign-in; that fails with "user is
                                    // null" when nothing is cached.
                                    if (linking) {
                                        linkWithPhone(nativeListener, credential, nativeCallback);
                                    }
                                    else {
                                        signInWithPhone(nativeListener, credential, nativeCallback);
                                    }
                                }

                                @Override
                                public void onCodeSent(String fVerificationId,
                                                       PhoneAuthProvider.ForceResendingToken fResendingToken) {
                                    Log.d(TAG, "onCodeSent - verificationId:" + fVerificationId );
                                    // Status and verification id are stored before the reply, so
                                    // after a restart init still reports the pending flow and the
                                    // code methods can still finish it.
                                    sharedPreferences.edit().putString(SHARED_PREFERENCES_STATUS, linking
                                            ? VERIFY_PHONE_NUMBER_FOR_LINKING_STATUS
                                            : VERIFY_PHONE_NUMBER_STATUS).apply();
                                    sharedPreferences.edit().putString(SHARED_PREFERENCES_VERIFICATION_ID, fVerificationId).apply();

                                    resendingToken = fResendingToken;

                                    onAndroidReply(nativeListener, "verifyPhoneNumber.onCodeSent", true, new HashMap<String, Object>() {{
                                        put("verificationId", fVerificationId);
                                        put("resendingToken", AndroidFirebaseHandler.resendingToken);
                                    }});
                                }

                                @Override
                                public void onVerificationFailed(FirebaseException e) {
                                    // On failure no status or verification id is written here, and
                                    // values stored by an earlier onCodeSent stay in place.
                                    final FirebaseErrorFromException fbError = new FirebaseErrorFromException(e);

                                    Log.w(TAG, "onVerificationFailed - errorCode:" + fbError.errorCode + ", errorMessage: " + fbError.errorMessage, fbError.exception);

                                    onAndroidReply(nativeListener, "verifyPhoneNumber.onVerificationFailed", false, new HashMap<String, Object>() {{
                                        put("errorCode", fbError.errorCode);
                                        put("errorMessage", fbError.errorMessage);
                                    }});
                                }
                            },
                            resendingToken);
                }
            }
        );
    }

    /**
     * Second phone step for sign-in. It rebuilds the credential from the stored verification id
     * and the code the user typed, then hands it to the shared sign-in path without a callback, so
     * the only reply is under signInWithPhone. Before init the reply is "verificationId is null".
     */
    public static void signInWithPhone(final Context context, final NativeListener nativeListener, final String code) {
        ((Activity) context).runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    String verificationID = sharedPreferences != null ? sharedPreferences.getString(SHARED_PREFERENCES_VERIFICATION_ID, null) : null;

                    if (verificationID == null) {
                        Log.d(TAG, "signInWithPhone error:verificationId is null");
                        onAndroidReply(nativeListener, "signInWithPhone", false, new HashMap<String, Object>() {{
                            put("errorMessage", "verificationId is null");
                        }});
                        return;
                    }

                    Log.d(TAG, "signInWithPhone - verificationId:" + verificationID);
                    PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationID, code);
                    signInWithPhone(nativeListener, credential, null);
                }
            }
        );
    }

    /**
     * Shared sign-in path for typed codes and for credentials Firebase verified by itself. It
     * signs in through auth; on success it clears the stored status and verification id, refreshes
     * the user, replies, and then tells nativeCallback if one was given. When auth is missing, the
     * callback receives an empty error code.
     */
    private static void signInWithPhone(final NativeListener nativeListener, final PhoneAuthCredential credential, final RequestCallbacks nativeCallback) {
        if (auth == null) {
            Log.d(TAG, "signInWithPhone error:auth is null");
            onAndroidReply(nativeListener, "signInWithPhone", false, new HashMap<String, Object>() {{
                put("errorMessage", "auth is null");
            }});
            if(nativeCallback != null) {
                nativeCallback.onError("","auth is null");
            }
            return;
        }

        Log.d(TAG, "signInWithPhone - credential:" + credential + ", auth:" + auth);
        auth.signInWithCredential(credential)
                .addOnCompleteListener(UnityPlayer.currentActivity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Only phone keys are removed here; any email stored by an email-link
                            // flow stays in place.
                            sharedPreferences.edit()
                                    .remove(SHARED_PREFERENCES_STATUS)
                                    .remove(SHARED_PREFERENCES_VERIFICATION_ID)
                                    .apply();

                            AuthResult authResult = task.getResult();
                            updateUser(authResult);

                            Log.d(TAG, "signInWithPhone success - userData: " + userData(authResult));
                            onAndroidReply(nativeListener, "signInWithPhone", true, new HashMap<String, Object>() {{

                            }});
                            if(nativeCallback != null) {
                                nativeCallback.onSuccess();
                            }
                            return;
                        }

                        final FirebaseErrorFromException fbError = new FirebaseErrorFromException(task.getException());

                        Log.w(TAG, "signInWithPhone failure - errorCode:" + fbError.errorCode + ", errorMessage: " + fbError.errorMessage, fbError.exception);
                        onAndroidReply(nativeListener, "signInWithPhone", false, new HashMap<String, Object>() {{
                            put("errorCode", fbError.errorCode);
                            put("errorMessage", fbError.errorMessage);
                        }});
                        if(nativeCallback != null) {
                            nativeCallback.onError(fbError.errorCode, fbError.errorMessage);
                        }
                    }
                });
    }

    /**
     * Second phone step for linking. It rebuilds the credential from the stored verification id
     * and the typed code and passes it to the shared linking path without a callback, so the only
     * reply is under linkWithPhone.
     */
    public static void linkWithPhone(final Context context, final NativeListener nativeListener, final String code) {
        ((Activity) context).runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    String verificationID = sharedPreferences != null ? sharedPreferences.getString(SHARED_PREFERENCES_VERIFICATION_ID, null) : null;

                    if (verificationID == null) {
                        Log.d(TAG, "linkWithPhone error: verificationId is null");
                        onAndroidReply(nativeListener, "linkWithPhone", false, new HashMap<String, Object>() {{
                            put("errorMessage", "verificationId is null");
                        }});
                        return;
                    }

                    Log.d(TAG, "linkWithPhone - verificationId:" + verificationID);
                    PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationID, code);

                    linkWithPhone(nativeListener, credential, null);
                }
            }
        );
    }

    /**
     * Shared linking path. It links the credential to the cached user instead of one read fresh
     * from auth, so it depends on init, a sign-in, linkWithEmail or reload having set that user.
     * On success it clears the stored phone state and refreshes the user. It takes no context and
     * calls no runOnUiThread, so it runs on whichever thread calls it.
     */
    public static void linkWithPhone(final NativeListener nativeListener, final PhoneAuthCredential credential, final RequestCallbacks nativeCallback) {
        if (user == null) {
            Log.d(TAG, "linkWithPhone error: user is null");
            onAndroidReply(nativeListener, "linkWithPhone", false, new HashMap<String, Object>() {{
                put("errorMessage", "user is null");
            }});
            if (nativeCallback != null) {
                nativeCallback.onError("","user is null");
            }
            return;
        }

        Log.d(TAG, "linkWithPhone - credential:" + credential + ", user:" + user);
        // The completion listener is not tied to an activity, unlike the one in signInWithPhone.
        user.linkWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            sharedPreferences.edit()
                                    .remove(SHARED_PREFERENCES_STATUS)
                                    .remove(SHARED_PREFERENCES_VERIFICATION_ID)
                                    .apply();

                            AuthResult authResult = task.getResult();
                            updateUser(authResult);

                            Log.d(TAG, "Successfully linked phone credential - userData: " + userData(authResult));
                            onAndroidReply(nativeListener, "linkWithPhone", true, new HashMap<String, Object>() {{

                            }});
                            if (nativeCallback != null) {
                                nativeCallback.onSuccess();
                            }
                            return;
                        }

                        final FirebaseErrorFromException fbError = new FirebaseErrorFromException(task.getException());

                        Log.w(TAG, "linkWithPhone failure - errorCode:" + fbError.errorCode + ", errorMessage: " + fbError.errorMessage, fbError.exception);
                        onAndroidReply(nativeListener, "linkWithPhone", false, new HashMap<String, Object>() {{
                            put("errorCode", fbError.errorCode);
                            put("errorMessage", fbError.errorMessage);
                        }});
                        if (nativeCallback != null) {
                            nativeCallback.onError(fbError.errorCode, fbError.errorMessage);
                        }
                    }
                });
    }

    /**
     * Signs out, then updateUser reads auth's current user, which is now null, so the init
     * listener receives {} before the signOut reply. Stored pending-flow data and resendingToken
     * are left as they are.
     */
    public static void signOut(final Context context, final NativeListener nativeListener) {
        ((Activity) context).runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    if (auth == null) {
                        Log.d(TAG, "signOut error: auth is null");
                        onAndroidReply(nativeListener, "signOut", false, new HashMap<String, Object>() {{
                            put("errorMessage", "auth is null");
                        }});
                        return;
                    }

                    auth.signOut();
                    updateUser(null);

                    Log.d(TAG, "signOut - userData:" + userData(null));
                    onAndroidReply(nativeListener, "signOut", true, new HashMap<String, Object>() {{

                    }});
                }
            }
        );
    }

    /**
     * Reads the user fresh from auth and reloads its profile from Firebase. On success it sends
     * the user-change event and replies with the display name and uid.
     */
    public static void reload(final Context context, final NativeListener nativeListener) {
        ((Activity) context).runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    user = getCurrentUser();

                    if (user == null) {
                        Log.d(TAG, "reload error: user is null");
                        onAndroidReply(nativeListener, "reload", false, new HashMap<String, Object>() {{
                            put("errorMessage", "user is null");
                        }});
                        return;
                    }

                    user.reload()
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        // Passes no result because reload yields no AuthResult, so
                                        // updateUser reads auth's current user again.
                                        updateUser(null);

                                        Log.d(TAG, "user reload success - userData: " + userData(null));
                                        onAndroidReply(nativeListener, "reload", true, new HashMap<String, Object>() {{
                                            // The reply reads from the cached user that updateUser
                                            // just refreshed; a null display name leaves that key
                                            // out.
                                            put("userDisplayName", user.getDisplayName());
                                            put("userId", user.getUid());
                                        }});
                                        return;
                                    }

                                    final FirebaseErrorFromException fbError = new FirebaseErrorFromException(task.getException());

                                    Log.w(TAG, "user reload failure - errorCode:" + fbError.errorCode + ", errorMessage: " + fbError.errorMessage, fbError.exception);
                                    onAndroidReply(nativeListener, "reload", false, new HashMap<String, Object>() {{
                                        put("errorCode", fbError.errorCode);
                                        put("errorMessage", fbError.errorMessage);
                                    }});
                                }
                            });
                }
            }
        );
    }
}
