/*
 * Builds a small APK zip, points a context at it and checks the JSON report that attest returns.
 * attest is reached by reflection from its class name, and its string result is parsed as JSON.
 * The test compares the dex checksums, the APK hash and the signing digest with values it computes
 * itself. It then sets an installer and a build fingerprint and checks the report again.
 */
package com.zalmevio.plugins.android.attest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AndroidAttestTest {
    private static final byte[] DEX = {1, 2, 3};
    private static final byte[] DEX2 = {4, 5, 6, 7};

    /** As Unity's JNI does: the package-private class by its name. */
    private static JSONObject attest(Context context) throws Exception {
        Class<?> type = Class.forName("com.zalmevio.plugins.android.attest.AndroidAttest");
        Constructor<?> constructor = type.getDeclaredConstructor();
        // setAccessible lets reflection use the constructor and the method whatever their access.
        constructor.setAccessible(true);
        Method attest = type.getMethod("attest", Context.class);
        attest.setAccessible(true);
        return new JSONObject((String) attest.invoke(constructor.newInstance(), context));
    }

    /**
     * The CRC32 value as an unsigned long from 0 to 2^32-1, the form the dexCrc entries take.
     */
    private static long crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    @Test
    public void reportsThePackageAndTheDevice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final File apk = new File(app.getCacheDir(), "base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // classes2.dex is written before classes.dex, and a non-dex entry is added after them.
            put(zip, "classes2.dex", DEX2);
            put(zip, "classes.dex", DEX);
            put(zip, "res/raw/sound.ogg", new byte[] {9});
        }
        // attest reads this zip as the installed APK through getPackageCodePath.
        Context context = new ContextWrapper(app) {
            @Override
            public String getPackageCodePath() {
                return apk.getPath();
            }
        };
        byte[] signature = {10, 20, 30};
        // These certificate bytes are what attest digests into the signatures array.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(signature)};

        JSONObject report = attest(context);
        for (String key : new String[] {"debug", "root", "emulator", "installer", "dexCrc", "apkSha", "signatures"}) {
            assertTrue(key, report.has(key));
        }
        // classes.dex comes first despite the zip order, joined with "+", and the .ogg entry is
        // left out.
        assertEquals(crc(DEX) + "+" + crc(DEX2), report.getString("dexCrc"));
        byte[] sha = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(apk.toPath()));
        // The SHA-1 of the whole file as unsigned hex with no leading zeros: a digest starting
        // with byte 0x0a reads "a…", not "0a…".
        assertEquals(new BigInteger(1, sha).toString(16), report.getString("apkSha"));
        // No installer has been set yet, so the field is an empty string.
        assertEquals("", report.getString("installer"));
        String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA").digest(signature));
        // Base64 of the SHA digest of the certificate, with every character other than letters,
        // digits and '=' removed, so '+' and '/' are dropped.
        assertEquals(digest.replaceAll("[^A-Za-z0-9=]", ""), report.getJSONArray("signatures").getString(0));
        assertFalse(report.getBoolean("emulator"));

        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        // A fingerprint beginning with "generic" is expected to turn emulator to true.
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15/AP3A/1:user/release-keys");
        report = attest(context);
        assertEquals("com.android.vending", report.getString("installer"));
        assertTrue(report.getBoolean("emulator"));
    }
}
