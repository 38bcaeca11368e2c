/*
 * Checks three helpers against Robolectric's external storage and shadows. ImageUtils is expected
 * to move media into the gallery folders, OpenEmail to start a mail composer, and MD5Util.main to
 * print three digests. saved reads back the single file that a save is expected to leave in a
 * folder, so each folder must start empty for that count to hold.
 */
package com.belredor.photorecovery.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.belredor.photorecovery.bean.AudioData;
import com.belredor.photorecovery.bean.VideoData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final File storage = Environment.getExternalStorageDirectory();

    private File saved(String folder) {
        File[] files = new File(storage, folder).listFiles();
        // Exactly one file is expected; listFiles gives null for a missing folder, which fails
        // here with a NullPointerException instead.
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void imageUtilsSavesAnImageAVideoAndAnAudioFileToTheGalleryFolders() throws Exception {
        File video = new File(storage, "DCIM/clip.mp4");
        File audio = new File(storage, "Music/voice.mp3");
        video.getParentFile().mkdirs();
        audio.getParentFile().mkdirs();
        // Distinct contents let the checks below prove that each saved file is a byte copy of its
        // own source.
        Files.write(video.toPath(), new byte[]{1, 2});
        Files.write(audio.toPath(), new byte[]{3});

        assertTrue(ImageUtils.saveImageToGallery(activity, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertTrue(ImageUtils.saveVideoToGallery(activity, new VideoData(video.getPath(), true)));
        assertTrue(ImageUtils.saveAudioToGallery(activity, new AudioData(audio.getPath(), true)));

        assertTrue(saved("wxxg_photo").getName().endsWith(".jpg") && saved("wxxg_photo").length() > 0);
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(saved("wxxg_video").toPath()));
        assertArrayEquals(new byte[]{3}, Files.readAllBytes(saved("wxxg_audio").toPath()));
        // The sources are gone after saving, so the saves are expected to move the files rather
        // than copy them.
        assertFalse(video.exists() || audio.exists());
        // Index 2 is the third broadcast sent; the test expects it to be the media-scan request
        // for the saved audio, the last of the three saves.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(2);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved("wxxg_audio")), scan.getData());
    }

    @Test
    public void openEmailOpensAMailToSupportWithTheVersionInTheSubject() {
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        // Registers a mail app for SENDTO mailto intents so that a query for them resolves under
        // Robolectric, which has none installed.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        OpenEmail.open(activity);
        // getNextStartedActivity gives the intent that OpenEmail passed to startActivity, or null
        // if it started none.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"support@photorecovery.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("photo recovery app v.4.0.1101", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void md5EncodeGives32LowercaseHexDigitsAndMainPrintsThree() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The autoflush PrintStream captures what main prints, and finally restores the real
        // System.out even when main throws, so later tests still print.
        System.setOut(new PrintStream(printed, true));
        try {
            MD5Util.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Line separators are turned into \n so the expected text also matches where the platform
        // uses \r\n; each line must be 32 lowercase hex digits.
        assertEquals("c4ca4238a0b923820dcc509a6f75849b\n6cff047854f19ac2aa52aac51bf3af4a\n64c4523e4fbdb7a164a942369a9320fe\n",
                printed.toString().replace(System.lineSeparator(), "\n"));
    }
}
