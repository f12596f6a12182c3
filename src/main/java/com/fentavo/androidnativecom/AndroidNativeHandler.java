/*
 * Bridges a Unity game to native Android dialogs, sharing and device identification. The dialog
 * and share methods post their work to the UI thread and answer through a NativeListener with the
 * caller's id. setHardwareId blocks its caller while three tasks run in order on AsyncTask's
 * serial executor: gather and screen identifiers through AndroidHardwareIdValidator, build a
 * fallback JSON string, and POST the identifiers to a server. Static state shared by all calls
 * includes the last dialog, the cached advertising ID and UID, one permission fragment and one
 * fragment transaction, all set up from UnityPlayer.currentActivity when the class loads.
 */
package com.fentavo.androidnativecom;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.zalmevio.unity.android.firebase.NativeListener;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class AndroidNativeHandler {

    public static final String SHARED_PREFERENCES_NAME = "AndroidNativeHandlerPrefs";
    private static final String SHARED_PREFERENCES_UID = "SHARED_PREFERENCES_UID";
    private static final String SHARED_PREFERENCES_PERMISSION = "SHARED_PREFERENCES_PERMISSION";

    /**
     * Holds whichever dialog was created last by any method here; each new dialog overwrites it.
     */
    private static AlertDialog dialog;

    /**
     * These initialisers read UnityPlayer.currentActivity when the class is first used, so a Unity
     * activity must exist by then.
     */
    private static FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
    /**
     * One transaction for the whole process. setHardwareId offers the permission dialog only while
     * nothing has been added to it, and a transaction can be committed only once.
     */
    private static FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    /**
     * The single permission fragment; it is added through the transaction above and removed after
     * each server exchange.
     */
    private static SetHardwareIdFragment request = new SetHardwareIdFragment();

    /**
     * Same preferences file that setHardwareId opens by name, so both handles see the same UID and
     * permission flag.
     */
    private static SharedPreferences setHardwareIdSettings = UnityPlayer.currentActivity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    private static SharedPreferences.Editor setHardwareIdSettingsEditor = setHardwareIdSettings.edit();

    public static final String TAG = "AndroidNative";
    /**
     * Cached across calls. The UID is loaded or created on each setHardwareId run, and the
     * advertising ID is fetched only while it is still null.
     */
    private static String sharedPreferencesUID = null;
    private static String advertisingId = null;

    /**
     * Shows a non-cancelable dialog. With a negative label it has yes and no buttons replying
     * "true" and "false". With only a positive label it has one neutral button replying "". With
     * both labels empty it has no buttons, so the user cannot close it. Every reply passes the
     * caller's id and true.
     */
    public static void showDialog(
            final Context context,
            final NativeListener listener,
            final String id,
            final String title,
            final String message,
            final String positiveButtonLabel,
            final String negativeButtonLabel) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Listener state = " + (listener != null));

                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false);

                if (!negativeButtonLabel.isEmpty()) {
                    builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "dialog " + id + " -> yes");

                            if (listener != null)
                                listener.onAndroidReply(id, true, "true");
                        }
                    });

                    builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "dialog " + id + " -> no");

                            if (listener != null)
                                listener.onAndroidReply(id, true, "false");
                        }
                    });
                } else {
                    if (!positiveButtonLabel.isEmpty()) {
                        builder.setNeutralButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "dialog " + id + " -> no answer");

                                if (listener != null)
                                    listener.onAndroidReply(id, true, "");
                            }
                        });
                    }
                }

                dialog = builder.create();
                dialog.show();

                // Dialog buttons exist only after show(), so the neutral button is fetched here
                // and centred in its row.
                Button btnNeutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)btnNeutral.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER;
                btnNeutral.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Age gate with a numeric field and one button. An empty entry or a number below 18 opens a
     * second dialog instead of replying, so the listener is not called. Otherwise the listener
     * gets the id, true and an empty string.
     */
    public static void showInputDialog(
            final Context context,
            final NativeListener listener,
            final String id,
            final String title,
            final String message,
            final String blockTitle,
            final String blockMessage,
            final String buttonLabel) {

        final Activity activity = (Activity)context;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "showInputDialog - Listener state = " + (listener != null));

                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false);

                // The click handler parses this field's text after the dialog closes.
                final EditText input = new EditText(activity);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                builder.setView(input);

            builder.setNeutralButton(buttonLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "showInputDialog - dialog " + id + " -> no answer");

                    // The threshold is 18 years. The field takes any count of digits, more than an int holds.
                    if (input.getText().length() == 0 || new BigInteger(input.getText().toString()).compareTo(BigInteger.valueOf(18)) < 0) {
                        // Both labels are empty, so the "ageblock" dialog has no buttons and stays
                        // up. Example: "17" lands here, while "18" or "0018" passes, since
                        // BigInteger ignores leading zeros.
                        showDialog(activity, listener,  "ageblock", blockTitle, blockMessage,"","");
                    } else {
                        if (listener != null)
                        listener.onAndroidReply(id, true, "");

                    }
                    }
                });

                dialog = builder.create();
                dialog.show();

                Button btnNeutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)btnNeutral.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER;
                btnNeutral.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Opens the system share chooser, with subject as its title.
     */
    public static void socialShare(final Context context, final NativeListener listener, final String text, final String url, final String image, final String subject) {

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "socialShare - \n" +
                        "text: " + text + "\n" +
                        "url: " + url + "\n" +
                        "image: " + image + "\n" +
                        "subject: " + subject);

                Uri imageUri = null;

                // A non-null image is a file path. It becomes a content URI through the
                // FileProvider whose authority is the package name plus ".provider", so that
                // provider must be declared for this app with a path covering the file.
                if (image != null) {
                    imageUri = FileProvider.getUriForFile(
                            context,
                            context.getApplicationContext().getPackageName() + ".provider",
                            new File(image)
                    );
                }

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Lets the app picked in the chooser read the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (imageUri != null)
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                // Text is sent only together with a URL. Text "Hi" and url "u" give "Hi\nu", while
                // a null url sends no text at all.
                if (url != null)
                    shareIntent.putExtra(Intent.EXTRA_TEXT, ((text != null) ? text + "\n" : "") + url);
                // Declares JPEG for any image passed, whatever its actual format.
                shareIntent.setType(imageUri != null ? "image/jpeg" : "text/plain");
                Intent chooserIntent = Intent.createChooser(shareIntent, subject);
                // Started from the Unity activity, not from the passed context.
                UnityPlayer.currentActivity.startActivity(chooserIntent);
            }
        });
    }

    /**
     * Blocking flow. It gets the advertising ID and ensures a persisted UID. It may ask once about
     * phone-state access, then collects identifiers and POSTs them to postUrl. The reply reaches
     * the listener. On failure, a retry dialog restarts the whole flow. Its dialogs are posted to
     * the UI thread, and the reruns that their clicks start run off it.
     */
    public static void setHardwareId(
            final Context context,
            final NativeListener listener,
            final String hid,
            final String postUrl,
            final String permissionTitle,
            final String permissionMessage,
            final String permissionPositiveButtonLabel,
            final String permissionNegativeButtonLabel,
            final String repeatTitle,
            final String repeatMessage,
            final String repeatButtonLabel) {

        // Looks up the advertising ID off the calling thread; any failure is logged and yields
        // null.
        AsyncTask<Void, Void, String> advertisingIdTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    // Uses the Unity activity's application context rather than the passed one.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity.getApplicationContext());
                } catch (Exception e) {
                    Log.e(TAG, "advertisingIdTask error: " + e.getMessage(), e);
                }

                return adInfo != null ? adInfo.getId() : null;
            }
        };

        // A failed lookup leaves the cache null, so it is tried again on the next call. get()
        // blocks this thread until the task has run.
        if (advertisingId == null) {
            advertisingIdTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            try {
                advertisingId = advertisingIdTask.get();
            } catch (Exception e) {
                Log.e(TAG, "advertisingId error: " + e.getMessage(), e);
            }
        }

        Log.d(TAG, "advertisingId: " + advertisingId);

        SharedPreferences sharedPreferences = null;

        try {
            // Opens the same file as setHardwareIdSettings. If anything in this block throws, this
            // may stay null, and the permission flag then reads as false below.
            sharedPreferences = UnityPlayer.currentActivity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

            // Each change in this preferences file tells BackupManager that the app's data
            // changed, which schedules a backup.
            SharedPreferences.OnSharedPreferenceChangeListener spChanged = new
                    SharedPreferences.OnSharedPreferenceChangeListener() {
                        @Override
                        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                            Log.d(TAG, "sharedPreferences - onSharedPreferenceChanged");
                            BackupManager backupManager = new BackupManager(context);
                            backupManager.dataChanged();
                        }
                    };

            // A new listener is registered on every call of setHardwareId.
            setHardwareIdSettings.registerOnSharedPreferenceChangeListener(spChanged);

            // The UID is generated once as a random UUID and reused afterwards. apply() writes it
            // in the background, and later reads in this process see it at once.
            sharedPreferencesUID = setHardwareIdSettings.getString(SHARED_PREFERENCES_UID, null);
            if (sharedPreferencesUID == null) {
                Log.d(TAG, "sharedPreferences - updating hid...");
                sharedPreferencesUID = UUID.randomUUID().toString();
                setHardwareIdSettingsEditor.putString(SHARED_PREFERENCES_UID, sharedPreferencesUID);
                setHardwareIdSettingsEditor.apply();
            }

            Log.d(TAG, "sharedPreferencesUID: " + sharedPreferencesUID);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set once the user has answered the permission dialog with either button, so that dialog
        // is not shown again after an answer.
        Boolean hasPermissionRequest = sharedPreferences != null && sharedPreferences.getBoolean(SHARED_PREFERENCES_PERMISSION, false);

        final TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // Checked anew on every run, so a rerun after the permission request sees the user's
        // choice.
        Boolean hasPhonePermission = UnityPlayer.currentActivity.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

        // Reruns the whole flow with the same arguments. Clicks and the permission result come on
        // the UI thread, which the blocking flow must not hold, so each rerun gets a thread.
        final Runnable rerun = new Runnable() {
            @Override
            public void run() {
                AndroidNativeHandler.setHardwareId(context, listener, hid, postUrl, permissionTitle, permissionMessage, permissionPositiveButtonLabel, permissionNegativeButtonLabel, repeatTitle, repeatMessage, repeatButtonLabel);
            }
        };

        // The explanation dialog appears only on API 23 and later, where phone-state access is
        // granted at runtime. It also needs access to be missing, nothing added to the shared
        // transaction yet, and no earlier answer. This run then returns, and the rerun after a
        // click does the work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPhonePermission && fragmentTransaction.isEmpty() && !hasPermissionRequest) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(permissionTitle)
                    .setMessage(permissionMessage)
                    .setCancelable(false);

            builder.setPositiveButton(permissionPositiveButtonLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons record the answer first, so the rerun skips this dialog.
                    setHardwareIdSettingsEditor.putBoolean(SHARED_PREFERENCES_PERMISSION, true);
                    setHardwareIdSettingsEditor.apply();

                    // The fragment calls this once the permission result arrives, granted or not,
                    // and the rerun gets its own thread.
                    request.setCallback(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            new Thread(rerun).start();
                            return null;
                        }
                    });

                    // Container id 0 adds the fragment without a view; its onStart then asks the
                    // system for the permission.
                    fragmentTransaction.add(0, request);
                    fragmentTransaction.commit();
                }
            });

            builder.setNegativeButton(permissionNegativeButtonLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setHardwareIdSettingsEditor.putBoolean(SHARED_PREFERENCES_PERMISSION, true);
                    setHardwareIdSettingsEditor.apply();

                    // Declining skips the system prompt and reruns at once. Without access, the
                    // IMEI and serial are sent as "0".
                    new Thread(rerun).start();
                }
            });

            // This method may run off the UI thread, so the dialog is handed to it.
            showOnUiThread(context, builder);

            return;
        }

        // Entries are put only after every read succeeds, so any exception returns an empty map.
        AsyncTask<Void, Void, HashMap> regularValuesTask = new AsyncTask<Void, Void, HashMap>() {
            @Override
            protected HashMap doInBackground(Void... params) {

                HashMap<String, String> result = new HashMap<>();

                try {
                    // IMEI and serial are read only with phone-state access and only below API 29;
                    // from API 29 on both stay "0". Below API 26 getDeviceId and Build.SERIAL are
                    // used, and from 26 getImei and getSerial.
                    String imei = hasPhonePermission ? (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? telephonyManager.getDeviceId() : (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? telephonyManager.getImei() : "0")) : "0";
                    String serial = hasPhonePermission ? (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? Build.SERIAL : (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? Build.getSerial() : "0")) : "0";
                    // A null MAC makes validate throw on replace, which empties this task's
                    // result.
                    String mac = ((WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
                    // The Android ID reaches validate unscreened and is the last fallback for the
                    // hid.
                    String androidId = Settings.Secure.getString(UnityPlayer.currentActivity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                    Log.d(TAG, "Nativo.androidId: " + androidId);

                    // validate may replace any value with "0". It returns the chosen identifier
                    // under "hid", which is stored here as "hardwareId".
                    HashMap<String, String> validationResult = AndroidHardwareIdValidator.validate(imei, serial, mac, androidId);

                    imei = validationResult.get("imei");
                    serial = validationResult.get("serial");
                    mac = validationResult.get("mac");
                    androidId = validationResult.get("androidId");

                    String validatedHid = validationResult.get("hid");
                    Log.d(TAG, "validationResult.get(\"hid\"): " + validatedHid + ", defaultHid:" + hid);

                    result.put("imei", imei);
                    result.put("serial", serial);
                    result.put("mac", mac);
                    result.put("androidId", androidId);
                    result.put("hardwareId", validatedHid);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return result;
            }
        };

        // Builds a JSON string by concatenation once regularValuesTask is done. Example:
        // hardwareId "0+0+aa:bb" and no advertising ID give
        // {"newPlayer":false,"nonce":"null","hid":"0+0+aa:bb","advertisingId":"null"}. An empty
        // map also yields "hid":"null".
        final AsyncTask<Void, Void, String> defaultResultTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Log.d(TAG, "setHardwareId 2.1: ");

                String defaultResult = null;
                try {
                    defaultResult = "{\"newPlayer\":false,\"nonce\":\"null\",\"hid\":\"" +
                            regularValuesTask.get().get("hardwareId") +
                            "\",\"advertisingId\":\"" + advertisingId + "\"}";
                } catch (Exception e) {
                    Log.e(TAG, "defaultResultTask error: " + e.getMessage(), e);
                }
                return defaultResult;
            }
        };

        // Returns true only when the server answered 200 and the listener got the reply. Every
        // other outcome returns false, which makes the caller show the retry dialog.
        AsyncTask<Void, Void, Boolean> resolveHid = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                HttpURLConnection conn = null;
                try {
                    // Both earlier tasks have finished by now, because the serial executor runs
                    // tasks one after another.
                    HashMap map = regularValuesTask.get();
                    String defaultResult = defaultResultTask.get();

                    URL url = new URL(postUrl);
                    conn = (HttpURLConnection)url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    // Request body: the screened identifiers, the cached advertising ID and the
                    // persisted UID, plus a capabilities object describing the device and screen.
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("imei", map.get("imei"));
                    jsonParam.put("serial", map.get("serial"));
                    jsonParam.put("mac", map.get("mac"));
                    jsonParam.put("androidId", map.get("androidId"));
                    jsonParam.put("adid", advertisingId);
                    jsonParam.put("sharedId", sharedPreferencesUID);

                    JSONObject capabilities = new JSONObject();

                    capabilities.put("architecture", System.getProperty("os.arch"));
                    // "language" holds the locale's language code.
                    capabilities.put("language", Locale.getDefault().getLanguage());
                    capabilities.put("fileReadDisable", true);
                    capabilities.put("manufacturer", Build.MANUFACTURER);
                    capabilities.put("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));

                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    // Height over width in pixels: 1080 by 2400 gives "2.2222223", and resolution
                    // "1080:2400".
                    capabilities.put("aspectRatio", Float.toString((float) dm.heightPixels / dm.widthPixels));
                    capabilities.put("dpi", dm.densityDpi);
                    capabilities.put("resolution", dm.widthPixels + ":" + dm.heightPixels);

                    jsonParam.put("capabilities", capabilities);

                    Log.d(TAG, "mandei.imei: " + map.get("imei"));
                    Log.d(TAG, "mandei.serial: " + map.get("serial"));
                    Log.d(TAG, "mandei.androidId: " + map.get("androidId"));

                    DataOutputStream os = new DataOutputStream(conn.getOutputStream());

                    os.writeBytes(jsonParam.toString());

                    os.flush();
                    os.close();

                    // getResponseCode sends the request and reads the status. For a status of 400
                    // or more, getInputStream then throws, which lands in the catch and returns
                    // false.
                    String status_code = String.valueOf(conn.getResponseCode());

                    InputStream in = conn.getInputStream();
                    // "\\A" delimits nothing but the start, so the body is one token, its whitespace kept.
                    Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");

                    StringBuffer responseStr = new StringBuffer();
                    while (s.hasNext()){
                        responseStr.append(s.next());
                    }

                    conn.disconnect();

                    // The body must be a JSON object; anything else throws and counts as a
                    // failure.
                    JSONObject json = new JSONObject(responseStr.toString());

                    // The cached advertising ID is added to the server's reply before it goes to
                    // the listener.
                    json.put("advertisingId", advertisingId);

                    String result = json.toString();

                    // The permission fragment is removed after each exchange, here and in the
                    // catch. commitAllowingStateLoss lets this work even after the activity has
                    // saved its state.
                    fragmentManager.beginTransaction().remove(request).commitAllowingStateLoss();

                    Log.d(TAG, "resolveHid.result: " + result);

                    Log.d(TAG, "resolveHid: \n" +
                            "imei: " + map.get("imei") + "\n" +
                            "serial: " + map.get("serial") + "\n" +
                            "mac: " + map.get("mac") + "\n" +
                            "androidId: " + map.get("androidId") + "\n" +
                            "hardwareId: " + map.get("hardwareId") + "\n" +
                            "adid: " + advertisingId + "\n" +
                            "defaultResult: " + defaultResult
                    );

                    // Only status 200 reaches the listener, under id "setHardwareId"; any other
                    // status that got this far returns false.
                    if (status_code.equals("200")) {
                        listener.onAndroidReply("setHardwareId", true, result);
                    } else {
                        return false;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    fragmentManager.beginTransaction().remove(request).commitAllowingStateLoss();
                    return false;
                } finally {
                    // Runs on every path, including the early false return and the exception.
                    if (conn != null ) {
                        conn.disconnect();
                    }
                }

                return true;
            }
        };

        // Order matters: the serial executor runs one task at a time in submission order. If
        // defaultResultTask were queued before regularValuesTask, its get() would wait forever on
        // a task that can start only after it finishes.
        regularValuesTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        defaultResultTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        Boolean result = false;
        try {
            // Blocks the caller until the exchange ends. If get() itself throws, no retry dialog
            // appears.
            result = resolveHid.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR).get();
            if (!result) {
                // The listener gets no failure reply; the non-cancelable dialog offers only a
                // retry.
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(repeatTitle)
                .setMessage(repeatMessage)
                .setCancelable(false);

                builder.setPositiveButton(repeatButtonLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(rerun).start();
                    }
                });

                showOnUiThread(context, builder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows one of setHardwareId's dialogs on the UI thread, from whichever thread the flow runs on.
     */
    private static void showOnUiThread(Context context, final AlertDialog.Builder builder) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stores the dialog in the shared field, replacing any earlier one.
                dialog = builder.create();
                dialog.show();
            }
        });
    }
}
