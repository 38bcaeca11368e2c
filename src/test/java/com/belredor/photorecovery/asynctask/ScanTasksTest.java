/*
 * Runs the image, video and audio scan tasks' doInBackground directly on the test thread, over
 * files made by TestFiles.file, and compares the base names each task keeps. The arguments are
 * {"all", days, min, max}, where days picks an age window and min and max a size band. Each test
 * writes four files per extension and then checks every window or band against all three tasks.
 */
package com.belredor.photorecovery.asynctask;

import android.content.Context;

import com.belredor.photorecovery.bean.ImageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static app.scan.TestFiles.file;
import static org.junit.Assert.assertEquals;

/** The age windows and size bands of the three scan tasks. */
@RunWith(RobolectricTestRunner.class)
public class ScanTasksTest {
    final Context context = RuntimeEnvironment.getApplication();
    static final String[] EXTS = {"png", "mp4", "amr"};

    /** The names (without extension) that the task for ext keeps from all storage. */
    String scan(String ext, String days, String min, String max) {
        String[] args = {"all", days, min, max};
        Map<String, List<ImageData>> groups = ext.equals("png") ? new ScanImagesAsyncTask(context, null).doInBackground(args)
            : ext.equals("mp4") ? new ScanVideosAsyncTask(context, null).doInBackground(args)
            : new ScanAudioAsyncTask(context, null).doInBackground(args);
        List<String> names = new ArrayList<>();
        for (List<ImageData> list : groups.values()) {
            for (ImageData d : list) names.add(new File(d.getPath()).getName().replace("." + ext, ""));
        }
        // sort(null) uses String order, so k2048 sorts before k50 and k6 comes last.
        names.sort(null);
        return String.join(" ", names);
    }

    @Test
    public void eachTimeWindowKeepsTheFilesYoungerThanIt() throws Exception {
        for (String ext : EXTS) {
            for (int days : new int[]{0, 10, 40, 400}) file("f/d" + days + "." + ext, 20, days);
        }
        for (String ext : EXTS) {
            // A window of "0" keeps every age; 7 keeps only d0, 30 adds d10, 365 adds d40, and
            // d400 falls outside every window.
            assertEquals(ext, "d0 d10 d40 d400", scan(ext, "0", "0", "0"));
            assertEquals(ext, "d0", scan(ext, "7", "0", "0"));
            assertEquals(ext, "d0 d10", scan(ext, "30", "0", "0"));
            assertEquals(ext, "d0 d10 d40", scan(ext, "365", "0", "0"));
        }
    }

    @Test
    public void eachSizeBandKeepsTheFilesWithinIt() throws Exception {
        for (String ext : EXTS) {
            for (int kb : new int[]{6, 50, 500, 2048}) file("f/k" + kb + "." + ext, kb, 0);
        }
        for (String ext : EXTS) {
            // Taking file's second argument as KiB, k6 is 6144 bytes and is above the 5120 floor,
            // k50 (51200) lies only between 10240 and 102400, k500 (512000) between 102400 and
            // 1048576, and k2048 (2097152) between 1048576 and 1073741824.
            assertEquals(ext, "k2048 k50 k500 k6", scan(ext, "0", "5120", "1073741824"));
            assertEquals(ext, "k50", scan(ext, "0", "10240", "102400"));
            assertEquals(ext, "k500", scan(ext, "0", "102400", "1048576"));
            assertEquals(ext, "k2048", scan(ext, "0", "1048576", "1073741824"));
        }
    }
}
