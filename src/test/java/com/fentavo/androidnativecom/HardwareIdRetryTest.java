package com.fentavo.androidnativecom;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import gameserver.GameServer;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HardwareIdRetryTest extends HardwareIdFlow {
    @Test
    public void unreachableServerShowsTheRetryDialogWhichReruns() throws Exception {
        grantPhoneState();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }

        setHardwareId("http://127.0.0.1:" + port + "/hardware-id");
        AlertDialog retry = latestDialog();
        assertEquals("Offline", shadowOf(retry).getTitle().toString());
        assertTrue(replies.all.isEmpty());

        server = new GameServer(port);
        click(retry, BUTTON_POSITIVE);
        assertEquals(1, replies.all.size());
        assertTrue(replies.last().startsWith("setHardwareId|true|"));
    }
}
