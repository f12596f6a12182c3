/*
 * Accepts the permission prompt and plays the system's part in the permission request. Accepting
 * starts a REQUEST_PERMISSIONS intent for result from a SetHardwareIdFragment added to the
 * activity, and no reply is sent until the result comes back. The test then grants the permission
 * and delivers a result intent, after which the flow reruns off the UI thread and replies.
 */
package com.fentavo.androidnativecom;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HardwareIdPermissionTest extends HardwareIdFlow {
    @Test
    public void acceptingThePromptAsksForThePermissionThenReruns() throws Exception {
        server = new GameServer(0);

        setHardwareId(server.url("/hardware-id"));
        click(latestDialog(), BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(activity.getFragmentManager().getFragments().get(0) instanceof SetHardwareIdFragment);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.getAction());
        assertTrue(replies.all.isEmpty());

        // Robolectric's permission checks read the shadow application's grants, so the grant is
        // made before the result is delivered.
        grantPhoneState();
        // These extras carry the permission names and grant codes that the framework unpacks for
        // the permission-result callback.
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.READ_PHONE_STATE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        shadowOf(getMainLooper()).idle();
        awaitReplies(1);

        assertEquals(1, replies.all.size());
        assertTrue(replies.last().startsWith("setHardwareId|true|"));
    }
}
