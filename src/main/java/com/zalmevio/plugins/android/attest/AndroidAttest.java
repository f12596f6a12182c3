/*
 * Gathers signs about the running app and device into one JSON string. These are: whether the app
 * is debuggable, whether an su file sits on PATH, whether build properties look like an emulator,
 * the installer package, CRCs of dex and global-metadata.dat entries, a SHA-1 of the package file,
 * and hashes of the signing certificates. attest stores the context in a field that every private
 * check reads, so it must be set before them, and concurrent calls share that field. Most checks
 * report a fallback value on failure instead of throwing.
 */
package com.zalmevio.plugins.android.attest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AndroidAttest {
    private final static String TAG = "AndroidAttest";

    private Context context;

    /**
     * If a put throws, the keys put before it are kept and the partial object is still returned.
     */
    public String attest(Context context) {
        this.context = context;

        JSONObject json = new JSONObject();

        try {
            json.put("debug", getDebug());
            json.put("root", getRoot());
            json.put("emulator", getEmulator());
            json.put("installer", getInstaller());
            json.put("dexCrc", getDexCrc());
            json.put("apkSha", getApkSha());

            // A null list from a failed lookup gives an empty array, so the "signatures" key is
            // still present.
            JSONArray jsonArray = new JSONArray();
            List<String> signatures = getAppSignatures();
            if (signatures != null)
                for (String s : signatures)
                    jsonArray.put(s);
            json.put("signatures", jsonArray);
        } catch (JSONException e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
        }

        return json.toString();
    }

    private boolean getDebug() {
        // A non-zero result of the mask means the debuggable flag is set on the installed
        // application.
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    private boolean getRoot() {
        try {
            // PATH is split on colons, and the method returns true at the first directory holding
            // a file named su. A missing PATH makes requireNonNull throw, which is caught and
            // gives false.
            String[] paths = Objects.requireNonNull(System.getenv("PATH")).split(":");
            for (String path : paths)
                if(new File(path, "su").exists())
                    return true;
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
        }

        return false;
    }

    private boolean getEmulator() {
        // Any single match is enough. && binds tighter than ||, so the brand and device tests form
        // one combined condition. The contains tests are case-sensitive; "Emulator" does not match
        // "emulator".
        return (
                Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                        || Build.FINGERPRINT.startsWith("generic")
                        || Build.FINGERPRINT.startsWith("unknown")
                        || Build.HARDWARE.contains("goldfish")
                        || Build.HARDWARE.contains("ranchu")
                        || Build.MODEL.contains("vmos")
                        || Build.MODEL.contains("google_sdk")
                        || Build.MODEL.contains("Emulator")
                        || Build.MODEL.contains("Android SDK built for x86")
                        || Build.MANUFACTURER.contains("Genymotion")
                        || Build.MANUFACTURER.contains("vmos")
                        || Build.PRODUCT.contains("sdk_google")
                        || Build.PRODUCT.contains("google_sdk")
                        || Build.PRODUCT.contains("sdk")
                        || Build.PRODUCT.contains("sdk_x86")
                        || Build.PRODUCT.contains("vbox86p")
                        || Build.PRODUCT.contains("emulator")
                        || Build.PRODUCT.contains("simulator")
        );
    }

    private String getInstaller() {
        String source;

        PackageManager packageManager = context.getPackageManager();
        // The package manager returns null when no installer is recorded. Null is mapped to an
        // empty string, so the JSON value is always a string.
        source = packageManager.getInstallerPackageName(context.getPackageName());
        if(source == null) {
            source = "";
        }

        return source;
    }

    private List<String> getAppSignatures() {
        try {
            @SuppressLint("PackageManagerGetSignatures")
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            List<String> signatures = new ArrayList<>();
            for (Signature signature : packageInfo.signatures) {
                // A fresh digest is made for each signature; "SHA" names SHA-1 in standard
                // providers. The regex then strips newlines, '+' and '/' from the Base64 text,
                // keeping only letters, digits and '='.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                String hash = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT).replaceAll("[^A-Za-z0-9=]", "");
                signatures.add(hash);
            }

            return signatures;
        } catch (Exception e) {}

        return null;
    }

    private String getDexCrc() {
        // matches() must fit the whole entry name, so classes.dex and classes2.dex match but
        // lib/classes.dex does not.
        final String classesDex = "classes(.*).dex";
        Pattern pattern = Pattern.compile(classesDex);
        Matcher matcher;
        StringBuilder sb = new StringBuilder();

        String sourceDir = context.getPackageCodePath();

        try (ZipFile zipFile = new ZipFile(sourceDir)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            List<String> names = new ArrayList<String>();
            while (entries.hasMoreElements()) {
                String entryName = entries.nextElement().getName();
                matcher = pattern.matcher(entryName);
                // String.matches reads the path as a regex whose dots match any character, which
                // still matches the literal asset path.
                if (matcher.matches() || entryName.matches("assets/bin/Data/Managed/Metadata/global-metadata.dat")) {
                    names.add(entryName);
                }
            }

            if (names.isEmpty()) {
                return "";
            }

            // Sorting makes the order independent of archive layout. "assets/..." comes before
            // "classes.dex", and "classes.dex" before "classes2.dex", because '.' sorts before
            // '2'.
            Collections.sort(names);
            for (String name : names) {
                if (sb.length() > 0) {
                    sb.append("+");
                }
                // Each name came from this same archive, so getEntry finds it. CRCs are joined in
                // decimal with '+', for example "123+456".
                sb.append(zipFile.getEntry(name).getCrc());
            }

        } catch (IOException e) {
            e.printStackTrace();

            // An unreadable package file gives an empty string, the same as having no matching
            // entries.
            return "";
        }

        return sb.toString();
    }

    private String getApkSha() {
        String sourceDir = context.getPackageCodePath();
        try {
            // The package file is streamed through SHA-1 in chunks of up to 1024 bytes.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[1024];
            FileInputStream is = new FileInputStream(new File(sourceDir));

            int read;
            while((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }

            // Signum 1 keeps the number positive. toString(16) drops leading zeros, so a digest
            // starting with byte 0x0a gives a hex string starting "a", shorter than 40 characters.
            BigInteger sha1 = new BigInteger(1, digest.digest());
            String received = sha1.toString(16);

            is.close();
            return received;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing algorithm or an unreadable file, gives an empty
            // string.
            return "";
        }
    }
}
