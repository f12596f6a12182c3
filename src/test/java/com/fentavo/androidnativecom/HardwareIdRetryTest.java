/*
 * Makes the first setHardwareId post fail against a port with nothing listening and checks that
 * the "Offline" retry dialog appears. It then starts the server on that port and presses Retry.
 * The listener wraps each reply so that its response begins with whether the latch opened within
 * five seconds.
 */
package com.fentavo.androidnativecom;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import gameserver.GameServer;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HardwareIdRetryTest extends HardwareIdFlow {
    @Test
    public void unreachableServerShowsTheRetryDialogWhichRerunsOffTheUiThread() throws Exception {
        grantPhoneState();
        int port;
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the first post is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The reply waits until the click has returned: a rerun that held the UI thread would
        // find the click still running, and reply "false" after five seconds.
        CountDownLatch clickReturned = new CountDownLatch(1);
        listener = (method, success, response) -> {
            try {
                replies.onAndroidReply(method, success, clickReturned.await(5, TimeUnit.SECONDS) + "|" + response);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        };

        setHardwareId("http://127.0.0.1:" + port + "/hardware-id");
        AlertDialog retry = latestDialog();
        assertEquals("Offline", shadowOf(retry).getTitle().toString());
        assertTrue(replies.all.isEmpty());

        // Started only after the failure, on the same port the retry will post to.
        server = new GameServer(port);
        click(retry, BUTTON_POSITIVE);
        clickReturned.countDown();
        awaitReplies(1);
        assertEquals(1, replies.all.size());
        // The second "true" is the latch result: the rerun replied only after the click had
        // returned.
        assertTrue(replies.last().startsWith("setHardwareId|true|true|"));
    }
}
