/*
 * Checks the send intent that socialShare wraps in a chooser for text, a URL and an image file.
 * share calls the handler with a fresh Replies, idles the main looper and unwraps the chooser's
 * EXTRA_INTENT. It fails first if the started intent is not a chooser.
 */
package com.fentavo.androidnativecom;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Replies;

@RunWith(RobolectricTestRunner.class)
public class SocialShareTest {
    private Intent share(Activity activity, String text, String url, String image) {
        AndroidNativeHandler.socialShare(activity, new Replies(), text, url, image, "Share with");
        shadowOf(getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharesTextUrlAndImageThroughTheFileProvider() throws Exception {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Any small file under the app's files directory will do: the test checks only the URI and
        // type, never the bytes.
        File image = new File(activity.getFilesDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[] {1, 2, 3});
        }

        Intent send = share(activity, "text", "url", image.getPath());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Text and URL are joined with a newline. The file goes out as a content URI under the
        // app's file-provider authority, not as a file path.
        assertEquals("text\nurl", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.fentavo.bingobloon.provider", stream.getAuthority());
        assertEquals("image/jpeg", send.getType());

        // With neither URL nor image the type is text/plain, and the expected intent carries
        // neither EXTRA_TEXT nor EXTRA_STREAM.
        Intent plain = share(activity, "text", null, null);
        assertEquals("text/plain", plain.getType());
        assertFalse(plain.hasExtra(Intent.EXTRA_TEXT));
        assertFalse(plain.hasExtra(Intent.EXTRA_STREAM));
    }
}
