/*
 * Runs setHardwareId without the phone-state permission and declines the prompt. The first call
 * shows the "Phone" prompt and sends nothing. Declining reruns the flow off the UI thread, so
 * awaitReplies polls for the reply.
 */
package com.fentavo.androidnativecom;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HardwareIdDeclinedTest extends HardwareIdFlow {
    @Test
    public void decliningThePromptRerunsAndItNeverShowsAgain() throws Exception {
        server = new GameServer(0);

        setHardwareId(server.url("/hardware-id"));
        AlertDialog prompt = latestDialog();
        assertEquals("Phone", shadowOf(prompt).getTitle().toString());
        assertTrue(replies.all.isEmpty());

        click(prompt, BUTTON_NEGATIVE);
        awaitReplies(1);
        assertEquals(1, replies.all.size());
        assertTrue(replies.last().startsWith("setHardwareId|true|"));

        setHardwareId(server.url("/hardware-id"));
        // The same dialog object is still the latest, so the second call opened no prompt and
        // replied without asking again.
        assertSame(prompt, latestDialog());
        assertEquals(2, replies.all.size());
    }
}
