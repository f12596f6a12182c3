// The example: it does Unity's part under Robolectric, calling the plug-in's handlers as the game
// does and printing each reply. It is not part of the test run; the README says how to run it.
package unityhost;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.EditText;

import com.fentavo.androidnativecom.AndroidNativeHandler;
import com.fentavo.androidnativecom.services.DeeplinkActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zalmevio.adsupport.AdEventType;
import com.zalmevio.adsupport.ZalmevioAdsEngine;
import com.zalmevio.adsupport.ZalmevioAdsEngineType;
import com.zalmevio.adsupport.ZalmevioInterstitialListener;
import com.zalmevio.adsupport.ZalmevioListenerHolder;
import com.zalmevio.adsupport.ZalmevioRewardedVideoListener;
import com.zalmevio.unity.android.firebase.AndroidFirebaseHandler;
import com.zalmevio.unity.android.safetynet.AndroidSafetynetHandler;

import gameserver.GameServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs as a Robolectric test so Android classes and shadows are available, but its single method
 * only prints: it drives each plug-in entry point in turn on one UnityPlayerActivity and one local
 * GameServer, and it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /** Unity's listener: prints each reply. */
    static class PrintingListener implements com.zalmevio.unity.android.firebase.NativeListener,
            com.zalmevio.unity.android.safetynet.NativeListener {
        /**
         * Counts replies as they arrive, so waitForReplies can tell when an asynchronous reply has
         * come in.
         */
        final AtomicInteger count = new AtomicInteger();

        @Override
        public void onAndroidReply(String methodName, boolean success, String response) {
            System.out.println("onAndroidReply(" + methodName + ", " + success + ", " + response + ")");
            count.incrementAndGet();
        }
    }

    /** The shortest ad-network backend: the network's callbacks are Runnables. */
    static class ExampleAdsEngine extends ZalmevioAdsEngine {
        ExampleAdsEngine(ZalmevioListenerHolder holder, Activity activity) {
            // The last two flags are the ones the engine test names shouldLog and prod. They are
            // static in the base class, so they apply to every engine.
            super(ZalmevioAdsEngineType.ADMOB, holder, "player-1", "ad-unit-1", activity, activity, true, false);
        }

        @Override
        public Object buildRewardedVideoListener(final ZalmevioRewardedVideoListener listener) {
            // The constructor keeps what this builder returns in rewardedVideoListener, and
            // loadVideo casts that field back to Runnable, so the two must agree. Running it calls
            // onRewardedVideoLoadSuccess on the holder's listener.
            return (Runnable) listener::onRewardedVideoLoadSuccess;
        }

        @Override
        public Object buildInterstitialListener(final ZalmevioInterstitialListener listener) {
            return (Runnable) listener::onInterstitialAdReady;
        }

        @Override public void init() { System.out.println("ads engine " + type + " for ad unit " + adUnitId); }
        @Override public boolean hasVideo() { return true; }
        /**
         * Fires the success callback straight away, as a network would once a video had loaded.
         */
        @Override public void loadVideo() { ((Runnable) rewardedVideoListener).run(); }
        @Override public void showVideo() { }
        @Override public boolean hasInterstitial() { return true; }
        @Override public void loadInterstitial() { ((Runnable) interstitialListener).run(); }
        @Override public void showInterstitial(String placement) { }
    }

    /**
     * Each call on the proxy prints the interface and method name and returns null. That fits only
     * void or object-returning methods: a primitive return would fail with a NullPointerException
     * on unboxing.
     */
    static <T> T printing(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            System.out.println(type.getSimpleName() + "." + method.getName());
            return null;
        }));
    }

    private static AlertDialog shownDialog() {
        // Idles first so that work queued on the main looper, such as showing the dialog, has run
        // before the latest dialog is read.
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog shown: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click lets the button's handler, and anything it queues, run before the
        // next step.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, idling the looper on each pass. On
     * timeout it returns quietly, without failing.
     */
    private static void waitForReplies(PrintingListener unity, int count) throws InterruptedException {
        for (int i = 0; i < 200 && unity.count.get() < count; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        System.out.println("UnityPlayer.currentActivity: " + UnityPlayer.currentActivity.getClass().getName());
        GameServer server = new GameServer(0);
        PrintingListener unity = new PrintingListener();

        // Two labels give Yes and No buttons; as DialogTest shows, the positive click replies
        // "true".
        AndroidNativeHandler.showDialog(activity, unity, "quit", "Quit", "Leave the game?", "Yes", "No");
        click(shownDialog(), BUTTON_POSITIVE);

        AndroidNativeHandler.showInputDialog(activity, unity, "age", "Age", "How old are you?", "Blocked", "Too young", "OK");
        AlertDialog ageDialog = shownDialog();
        ((EditText) shadowOf(ageDialog).getView()).setText("21");
        // The neutral button submits the answer, and 21 is at least 18, so the age gate lets it
        // through.
        click(ageDialog, BUTTON_NEUTRAL);

        // With a URL and no image, the chooser is read back from the activity's started intents.
        // The send intent is wrapped inside it under EXTRA_INTENT.
        AndroidNativeHandler.socialShare(activity, unity, "Play with me", "https://bingobloon.example", null, "Share with");
        shadowOf(getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        System.out.println("chooser shown: " + chooser + " sending " + chooser.getParcelableExtra(Intent.EXTRA_INTENT)
                + " text: " + ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Granting the permission first means setHardwareId shows no prompt and posts straight to
        // the server.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AndroidNativeHandler.setHardwareId(activity, unity, "defaultHid", server.url("/hardware-id"),
                "Phone", "May we read the phone state?", "Allow", "Deny", "Offline", "Try again?", "Retry");

        AndroidFirebaseHandler.init(activity, unity, "game", "en", "bingobloon.page.link",
                "https://bingobloon.example/finish", "com.fentavo.ios", activity.getPackageName());
        AndroidFirebaseHandler.sendSignInLinkToEmail(activity, unity, "player@example.com", false);
        AndroidFirebaseHandler.verifyPhoneNumber(activity, unity, "+15550001234", 30, false);
        AndroidFirebaseHandler.signOut(activity, unity);
        // Lets anything these calls queued on the main looper run before the next step.
        shadowOf(getMainLooper()).idle();

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Makes the shadow package manager report a package of that name as installed when attest
        // runs.
        shadowOf(activity.getPackageManager()).installPackage(playServices);
        // Counting the replies so far makes the wait target exactly one more reply, the one from
        // attest.
        int before = unity.count.get();
        AndroidSafetynetHandler.attest(activity, unity, "api-key", "hid-1", "nonce-1", server.url("/attestation"));
        waitForReplies(unity, before + 1);
        server.stop();

        Class<?> attestClass = Class.forName("com.zalmevio.plugins.android.attest.AndroidAttest");
        Constructor<?> constructor = attestClass.getDeclaredConstructor();
        // The class is package-private and this code is in another package, so both the
        // constructor and the method must be made accessible before they can be invoked.
        constructor.setAccessible(true);
        Object attest = constructor.newInstance();
        Method attestMethod = attestClass.getMethod("attest", Context.class);
        attestMethod.setAccessible(true);
        System.out.println("AndroidAttest.attest: " + attestMethod.invoke(attest, activity));

        Robolectric.buildActivity(DeeplinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("bingobloon://room?id=7"))).setup();
        // The deeplink activity keeps the link's full string in this static field.
        System.out.println("DeeplinkActivity.listenToDeeplinkData: " + DeeplinkActivity.listenToDeeplinkData);

        ZalmevioListenerHolder holder = new ZalmevioListenerHolder(
                printing(ZalmevioRewardedVideoListener.class), printing(ZalmevioInterstitialListener.class));
        ExampleAdsEngine engine = new ExampleAdsEngine(holder, activity);
        engine.init();
        engine.loadVideo();
        engine.loadInterstitial();
        for (AdEventType event : AdEventType.values()) {
            System.out.println("AdEventType." + event + ": " + event.getCode());
        }
    }
}
