/*
 * Checks that init answers its settings, including a status saved in preferences before the call.
 * It also checks that a second init fails to its own new listener while the first listener keeps
 * its single reply.
 */
package com.zalmevio.unity.android.firebase;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Replies;

@RunWith(RobolectricTestRunner.class)
public class FirebaseInitTest extends FirebaseFlow {
    @Test
    public void initRepliesItsSettingsOnceAndRefusesARepeatToItsOwnListener() throws Exception {
        // commit writes synchronously, so the status is stored before init reads the preferences.
        prefs().edit().putString("AndroidFirebaseHandlerPrefs_status", "VERIFY_PHONE_NUMBER_STATUS").commit();

        JSONObject settings = reply("init", true, init(initReplies));
        assertEquals("pt", settings.getString("languageCode"));
        assertEquals("https://bingobloon.example/finish", settings.getString("actionCodeUrl"));
        assertEquals("com.fentavo.bingobloon", settings.getString("actionCodeAndroidPackageName"));
        assertEquals("VERIFY_PHONE_NUMBER_STATUS", settings.getString("status"));

        Replies again = new Replies();
        assertEquals("already initiated", reply("init", false, init(again)).getString("errorMessage"));
        // The refusal went only to again, so initReplies still holds just the first answer.
        assertEquals(1, initReplies.all.size());
    }
}
