/*
 * Checks the small service classes: the deeplink activity, an activity that finishes at once, and
 * the resource and backup-agent declarations. Each test either builds its activity directly or
 * reads the application's resources and manifest info.
 */
package com.fentavo.androidnativecom.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fentavo.bingobloon.resources.R;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    @Test
    public void deeplinkIsKeptAndOpensTheLauncher() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("bingobloon://room?id=7"));
        Activity activity = Robolectric.buildActivity(DeeplinkActivity.class, link).setup().get();

        // The link is kept as its full string, the launcher UnityPlayerActivity is started, and
        // the deeplink activity finishes itself.
        assertEquals("bingobloon://room?id=7", DeeplinkActivity.listenToDeeplinkData);
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customSpaceActivityFinishesAtOnce() {
        // Only create runs, so the activity must already be finishing by the end of onCreate.
        assertTrue(Robolectric.buildActivity(CustomSpaceActivity.class).create().get().isFinishing());
    }

    @Test
    public void resourceHandleNamesTheRealResources() {
        Context context = RuntimeEnvironment.getApplication();
        // The R ids from the resources package must resolve to names in the app's own package, and
        // the manifest must name SharedPreferencesBackupAgent as the backup agent.
        assertEquals("com.fentavo.bingobloon:drawable/notification_icon_default",
                context.getResources().getResourceName(R.drawable.notification_icon_default));
        assertEquals("com.fentavo.bingobloon:xml/provider_paths",
                context.getResources().getResourceName(R.xml.provider_paths));
        assertEquals(SharedPreferencesBackupAgent.class.getName(), context.getApplicationInfo().backupAgentName);
    }
}
