/*
 * Checks that NativeSharingAndroid wraps each share in a chooser around an ACTION_SEND intent,
 * turns image paths into FileProvider content URIs with read permission, and reports each started
 * share to the named Unity game object. setUp creates the sharer for ShareListener on a fresh
 * Robolectric activity. Tests read the started intents through the activity's shadow and poll
 * UnityPlayer.messages for the reports.
 */
package com.calranor.orion.nativeshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativeSharingAndroidTest {
    private Activity activity;
    private NativeSharingAndroid sharing;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's folders in a static cache, while every test has a
        // new data folder: start each test with it empty.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection must open it before the cache can be cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The message list is static, so without clearing it, reports from earlier tests would be
        // counted.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sharing = NativeSharingAndroid.Create(activity, "ShareListener");
    }

    /**
     * Takes the next started activity, which must be a chooser, and returns the SEND intent inside
     * it after checking its MIME type. If nothing was started, the chooser is null and this
     * throws.
     */
    private Intent sent(String type) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        return send;
    }

    @Test
    public void sharesThroughTheChooserAndReportsToTheGameObject() throws Exception {
        File image = new File(activity.getCacheDir(), "screenshots/shot.png");
        image.getParentFile().mkdirs();
        // Only the length of these bytes is checked later, through the provider's SIZE column.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        Files.write(image.toPath(), png);

        sharing.ShareImage(image.getPath());
        Intent send = sent("image/png");
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The cache folder appears as the path segment cache, under the authority
        // packageName.provider.
        assertEquals("content://" + activity.getPackageName() + ".provider/cache/screenshots/shot.png", stream.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the URI through the content resolver shows the provider maps it back to the
        // file, with its name and its size of 4 bytes.
        try (Cursor file = activity.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("shot.png", file.getString(file.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(png.length, file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }

        sharing.ShareImageWithText("My team", image.getPath());
        send = sent("image/png");
        // The same file gives an equal URI; the text variant adds EXTRA_TEXT to the image.
        assertEquals(stream, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("My team", send.getStringExtra(Intent.EXTRA_TEXT));

        sharing.ShareText("Join me");
        send = sent("text/plain");
        assertEquals("Join me", send.getStringExtra(Intent.EXTRA_TEXT));
        // A text-only share carries no stream.
        assertFalse(send.hasExtra(Intent.EXTRA_STREAM));

        sharing.ShareURL("https://game.example/invite/42");
        assertEquals("https://game.example/invite/42", sent("text/plain").getStringExtra(Intent.EXTRA_TEXT));

        // Four shares were started above, so four reports are expected.
        awaitReports(4);
    }

    // Each started share reports completion about a second later, from a timer thread.
    private static void awaitReports(int count) throws InterruptedException {
        // Waits up to 4 s, checking every 50 ms. It then requires exactly count messages, and each
        // must send true to OnShareCompletedEvent.
        long deadline = System.currentTimeMillis() + 4000;
        while (UnityPlayer.messages.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(count, UnityPlayer.messages.size());
        for (String[] message : UnityPlayer.messages) {
            assertArrayEquals(new String[] {"ShareListener", "OnShareCompletedEvent", "true"}, message);
        }
    }

    @Test
    public void missingImageFiles() throws Exception {
        // A missing file under a shared folder still gets a content URI, which can't be opened.
        sharing.ShareImage(new File(activity.getFilesDir(), "missing.png").getPath());
        Uri stream = sent("image/png").getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertThrows(FileNotFoundException.class, () -> activity.getContentResolver().openInputStream(stream));

        // A file outside the provider's folders: FileProvider refuses it and nothing is started.
        assertThrows(IllegalArgumentException.class, () -> sharing.ShareImage("/nowhere/shot.png"));
        // The refused share started nothing, so the one expected report comes from the
        // missing-file share, which did start a chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
        awaitReports(1);
    }
}
