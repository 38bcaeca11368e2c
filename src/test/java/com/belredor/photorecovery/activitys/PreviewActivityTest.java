/*
 * Opens PreviewActivity on files made by TestFiles.file with the extras it takes: path, scanner
 * type, position and group index. The tests check what it shows for each kind of file and what
 * delete and recover do. The TextCanvas shadow records every string drawn on a canvas, so the
 * drawn watermark can be checked. Delete returns position and groupIndex in its result. Recover is
 * counted in the server's device quota.
 */
package com.belredor.photorecovery.activitys;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.belredor.photorecovery.R;
import com.belredor.photorecovery.TestServer;
import com.belredor.photorecovery.utils.DateUtil;
import com.belredor.photorecovery.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static app.scan.TestFiles.file;
import static com.belredor.photorecovery.activitys.ScannerActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PreviewActivityTest.TextCanvas.class)
public class PreviewActivityTest extends TestServer {
    /** Records the strings drawn on any canvas (the watermark). */
    @Implements(Canvas.class)
    public static class TextCanvas extends ShadowLegacyCanvas {
        /**
         * Static because shadows are made per canvas instance; nothing here clears it, and the
         * assertion only uses contains.
         */
        static final List<String> texts = new ArrayList<>();

        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }
    }


    PreviewActivity open(File f, ScannerType type) {
        // Delete must echo position 2 and groupIndex 1 back in its result intent.
        Intent intent = new Intent().putExtra("path", f.getPath()).putExtra("scannerType", type)
            .putExtra("position", 2).putExtra("groupIndex", 1);
        PreviewActivity a = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        // Granted after setup and before any button click, which is when delete and recover run.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return a;
    }

    @Test
    public void showsAnImageWithAWatermarkItsDateAndSize() throws Exception {
        File p = file("a/p.png", 20, 3);
        PreviewActivity a = open(p, ScannerType.WX_IMAGES);
        ImageView image = a.findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.videoView).getVisibility());
        assertEquals("修改时间:" + DateUtil.millis2String(p.lastModified(), "yyyy-MM-dd HH:mm:ss"), text(a, R.id.tvLastModified));
        // A 20 KB file is shown with one decimal, as 20.0KB.
        assertEquals("文件大小:20.0KB", text(a, R.id.tvFileLength));
        // The watermark drawn on the image is the app name.
        assertTrue(TextCanvas.texts.contains(a.getString(R.string.app_name)));
        // The drawable is set later than setup, so the test waits for it.
        waitFor(() -> image.getDrawable() != null);
    }

    @Test
    public void anImageThatNoLongerDecodesOpensWithAnEmptyPreview() throws Exception {
        // as on a device, a file that is no image decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The size line still shows; only the image stays empty.
        PreviewActivity a = open(file("a/broken.jpg", 20, 0), ScannerType.IMAGES);
        assertEquals("文件大小:20.0KB", text(a, R.id.tvFileLength));
        assertNull(((ImageView) a.findViewById(R.id.imageView)).getDrawable());
    }

    @Test
    public void playsAVideo() throws Exception {
        File m = file("a/m.mp4", 20, 0);
        PreviewActivity a = open(m, ScannerType.QQ_VIDEOS);
        VideoView video = a.findViewById(R.id.videoView);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.imageView).getVisibility());
        assertEquals(m.getPath(), shadowOf(video).getVideoPath());
        // The video path is set to the file and playback has already been started.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void aFileThatIsNeitherImageNorVideoShowsOnlyItsDateAndSize() throws Exception {
        // An .amr file is neither image nor video, so both views are hidden.
        PreviewActivity a = open(file("a/v.amr", 2, 0), ScannerType.WX_AUDIOS);
        assertEquals(View.GONE, a.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.videoView).getVisibility());
        assertEquals("文件大小:2.0KB", text(a, R.id.tvFileLength));
    }

    @Test
    public void deleteRemovesTheFileAndReturnsItsPlace() throws Exception {
        File p = file("a/p.png", 20, 0);
        PreviewActivity a = open(p, ScannerType.IMAGES);
        a.findViewById(R.id.btnDelete).performClick();
        // The click deletes the file synchronously.
        assertFalse(p.exists());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("position", -1));
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("groupIndex", -1));
    }

    @Test
    public void recoverChecksTheQuotaAndCopiesTheFile() throws Exception {
        File p = file("a/p.png", 20, 0);
        PreviewActivity a = open(p, ScannerType.IMAGES);
        a.findViewById(R.id.btnRecover).performClick();
        // Recovery finishes the activity only when its background work is done.
        waitFor(a::isFinishing);
        // The source is gone and the export folder holds p.png, so recovery moves the file rather
        // than leaving a copy behind.
        assertFalse(p.exists());
        assertTrue(new File(FileUtils.INSTANCE.getExportDir(), "p.png").exists());
        // One recovery counted against this device's quota on the server.
        assertEquals(1, device().used);
    }
}
