/*
 * With the permission granted, setHardwareId posts the device identifiers straight to the local
 * GameServer and replies with the server's JSON answer. The test reads the request the server last
 * received and checks the reply. It then calls again to see that the shared ID survives between
 * calls and that the player is no longer new.
 */
package com.fentavo.androidnativecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupManager;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import gameserver.GameServer;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBackupManager;

@RunWith(RobolectricTestRunner.class)
public class HardwareIdGrantedTest extends HardwareIdFlow {
    @Test
    public void sendsTheIdentifiersAndRepliesWithTheServersAnswer() throws Exception {
        grantPhoneState();
        server = new GameServer(0);

        setHardwareId(server.url("/hardware-id"));
        // No dialog at all: a granted permission skips the prompt.
        assertNull(latestDialog());
        JSONObject sent = server.lastHardwareIdRequest;
        // On this device the IMEI and serial come back refused, so both are sent as "0".
        assertEquals("0", sent.getString("imei"));
        assertEquals("0", sent.getString("serial"));
        assertEquals("0", sent.getString("mac")); // 02:00:00:00:00:00 is refused
        assertEquals(ANDROID_ID, sent.getString("androidId"));
        String adid = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        assertEquals(adid, sent.getString("adid"));
        assertEquals(Locale.getDefault().getLanguage(), sent.getJSONObject("capabilities").getString("language"));
        assertEquals(Build.MANUFACTURER, sent.getJSONObject("capabilities").getString("manufacturer"));
        String sharedId = sent.getString("sharedId");

        assertEquals(1, replies.all.size());
        // A limit of 3 keeps the JSON response whole even if it holds a bar:
        // "setHardwareId|true|{"a":"x|y"}" still splits into exactly three parts.
        String[] reply = replies.last().split("\\|", 3);
        assertEquals("setHardwareId", reply[0]);
        assertEquals("true", reply[1]);
        JSONObject first = new JSONObject(reply[2]);
        assertTrue(first.getBoolean("newPlayer"));
        assertEquals(adid, first.getString("advertisingId"));

        setHardwareId(server.url("/hardware-id"));
        // The sharedId from the first request is sent again, and it is the value stored under
        // SHARED_PREFERENCES_UID.
        assertEquals(sharedId, server.lastHardwareIdRequest.getString("sharedId"));
        assertEquals(sharedId, activity.getSharedPreferences(AndroidNativeHandler.SHARED_PREFERENCES_NAME, 0)
                .getString("SHARED_PREFERENCES_UID", null));
        JSONObject second = new JSONObject(replies.last().split("\\|", 3)[2]);
        assertFalse(second.getBoolean("newPlayer"));
        assertEquals(first.getString("hid"), second.getString("hid"));

        // Storing it also marks the backup manager's data as changed.
        ShadowBackupManager backup = Shadow.extract(new BackupManager(activity));
        assertTrue(backup.isDataChanged());
    }
}
