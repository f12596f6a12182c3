/*
 * Drives AndroidNativeHandler's two dialog entry points on a Robolectric UnityPlayerActivity and
 * checks both the buttons shown and the replies collected. shown and click idle the main looper,
 * so queued dialog work and its callbacks have run before the test looks. Replies are compared as
 * "name|success|response" strings in the order they arrived.
 */
package com.fentavo.androidnativecom;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.Replies;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    private Activity activity;
    private final Replies replies = new Replies();

    @Before
    public void startUnity() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    private AlertDialog shown() {
        shadowOf(getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The order is positive, negative, neutral, matching the expected lists below.
     */
    private static List<Boolean> visible(AlertDialog dialog) {
        return Arrays.asList(dialog.getButton(BUTTON_POSITIVE).getVisibility() == View.VISIBLE,
                dialog.getButton(BUTTON_NEGATIVE).getVisibility() == View.VISIBLE,
                dialog.getButton(BUTTON_NEUTRAL).getVisibility() == View.VISIBLE);
    }

    @Test
    public void showDialogRepliesByItsButtons() {
        AndroidNativeHandler.showDialog(activity, replies, "quit", "Quit", "Sure?", "Yes", "No");
        AlertDialog yesNo = shown();
        // Two labels give a positive and a negative button, whose clicks reply "true" and "false".
        assertEquals(Arrays.asList(true, true, false), visible(yesNo));
        click(yesNo, BUTTON_POSITIVE);
        AndroidNativeHandler.showDialog(activity, replies, "quit", "Quit", "Sure?", "Yes", "No");
        click(shown(), BUTTON_NEGATIVE);

        // An empty second label gives a single neutral button, and its click replies with an empty
        // response.
        AndroidNativeHandler.showDialog(activity, replies, "info", "Info", "Read me", "OK", "");
        AlertDialog single = shown();
        assertEquals(Arrays.asList(false, false, true), visible(single));
        click(single, BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("quit|true|true", "quit|true|false", "info|true|"), replies.all);

        AndroidNativeHandler.showDialog(activity, replies, "wait", "Wait", "Loading", "", "");
        AlertDialog none = shown();
        assertEquals(Arrays.asList(false, false, false), visible(none));
        // With both labels empty there are no buttons and the dialog cannot be cancelled, so the
        // player has no way to close it.
        assertFalse(shadowOf(none).isCancelable());
    }

    /**
     * Answers through the neutral button and returns the latest dialog afterwards: the blocking
     * dialog if one opened, otherwise the input dialog itself.
     */
    private AlertDialog answerAge(String age) {
        AndroidNativeHandler.showInputDialog(activity, replies, "age", "Age", "How old are you?", "Blocked", "Too young", "OK");
        AlertDialog input = shown();
        ((EditText) shadowOf(input).getView()).setText(age);
        click(input, BUTTON_NEUTRAL);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void ageGateBlocksUnder18AndEmpty() {
        // An empty answer is blocked just like 17, and a blocked answer sends no reply at all.
        for (String age : new String[] {"", "17"}) {
            AlertDialog block = answerAge(age);
            assertEquals("Blocked", shadowOf(block).getTitle().toString());
            assertEquals(Arrays.asList(false, false, false), visible(block));
            assertFalse(shadowOf(block).isCancelable());
        }
        assertTrue(replies.all.isEmpty());

        AlertDialog after = answerAge("18");
        // At 18 no new dialog opens, so the latest dialog is still the one titled "Age".
        assertEquals("Age", shadowOf(after).getTitle().toString());
        // 12345678901 is above the int maximum of 2147483647, yet the gate still lets it through
        // with a reply instead of failing on it.
        answerAge("12345678901");
        assertEquals(Arrays.asList("age|true|", "age|true|"), replies.all);
    }
}
