/*
 * Runs the image, video and audio scans on the test thread against files written into the device's
 * external storage, and checks which file names each scan keeps. Every test first writes files
 * through TestFiles, with sizes, ages, folders and contents placed on either side of a rule. It
 * then calls scan, which builds the task for the kind from filter labels, runs it, and flattens
 * the task's day-keyed map into sorted file names. The label arrays are loaded into AppConfig
 * before each test. Album and date index 0 keep everything, and size index 0 keeps every file of
 * 10240 bytes or more.
 */
package app.scan;

import android.content.Context;
import android.content.res.Resources;

import com.belredor.photorecovery.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import app.util.AppConfig;

import static app.scan.TestFiles.names;
import static app.scan.TestFiles.png;
import static app.scan.TestFiles.put;
import static app.scan.TestFiles.write;
import static org.junit.Assert.assertEquals;

/** The rules the three scans (0 ImageScanTask, 1 VideoScanner, 2 AudioScanTask) keep files by. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanRulesTest {
    /**
     * The Robolectric application. Its resources supply the filter labels, and it is passed to
     * every scan task.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Copies the label arrays into the AppConfig globals before each test. scan and the failure
     * messages index into these arrays, so they must be set before either runs.
     */
    @Before
    public void filtersAsTheScreensSetThem() {
        Resources res = context.getResources();
        AppConfig.albumFilters = res.getStringArray(R.array.filter_ablums);
        AppConfig.sizeFilters = res.getStringArray(R.array.filter_sizes);
        AppConfig.dateFilters = res.getStringArray(R.array.filter_dates);
    }

    /** The names of the files a scan of this kind lists with these album, size and date choices. */
    private Set<String> scan(int kind, int album, int size, int date) throws Exception {
        // The tasks take the label strings themselves, not indexes, so each choice is looked up
        // here by its position in the array.
        String a = AppConfig.albumFilters[album], s = AppConfig.sizeFilters[size], d = AppConfig.dateFilters[date];
        Map<String, ? extends List<?>> found;
        if (kind == 0) {
            ImageScanTask task = new ImageScanTask(a, s, d, context, null);
            // run() is called directly, so the scan has finished on this thread before its map is
            // read.
            task.run();
            found = task.imagesByDate;
        } else if (kind == 1) {
            VideoScanner task = new VideoScanner(a, s, d, context, null);
            task.run();
            found = task.videosByDate;
        } else {
            AudioScanTask task = new AudioScanTask(a, s, d, context, null);
            task.run();
            found = task.audioByDate;
        }
        // A TreeSet makes the result sorted and independent of order, so it compares equal to
        // names() whatever the day grouping or listing order. Two files with the same name in
        // different folders would count once.
        Set<String> names = new TreeSet<>();
        for (List<?> list : found.values()) {
            for (Object item : list) {
                // The three kinds hold different item types, so the path is read by reflection
                // through a public getPath method and reduced to the bare file name.
                names.add(new File((String) item.getClass().getMethod("getPath").invoke(item)).getName());
            }
        }
        return names;
    }

    @Test
    public void eachSizeBandKeepsFilesWithinItsBounds() throws Exception {
        // Sizes in bytes around each band edge, each with a neighbour one byte either side: 10240
        // is 10 KiB, 102400 is 100 KiB, 512000 is 500 KiB and 1024000 is 1000 KiB.
        String[] all = {"10239", "10240", "102399", "102400", "102401", "511999", "512000", "512001", "1023999", "1024000", "1024001"};
        // Expected names for each size index. Index 0 drops only 10239. Each edge value belongs to
        // both bands it touches; for example, 102400 is in band 1 (10240 to 102400) and in band 2
        // (102400 to 512000).
        String[][] bands = {Arrays.copyOfRange(all, 1, all.length), {"10240", "102399", "102400"},
                {"102400", "102401", "511999", "512000"}, {"512000", "512001", "1023999", "1024000"}, {"1024000", "1024001"}};
        for (int kind = 0; kind < 3; kind++) {
            // Each kind gets its own copy of every size with its own extension and an age of 0
            // days, so a scan sees only its own kind's files.
            for (String size : all) put(kind, "sizes/" + size, Integer.parseInt(size), 0);
        }
        for (int kind = 0; kind < 3; kind++) {
            for (int band = 0; band < bands.length; band++) {
                // Album 0 and date 0 leave only the size rule in play. The failure message names
                // the kind and the band label that failed.
                assertEquals(kind + " " + AppConfig.sizeFilters[band], names(kind, bands[band]), scan(kind, 0, band, 0));
            }
        }
    }

    @Test
    public void theAgesKeepFilesOfTheLast7Or30DaysOrOfThisYear() throws Exception {
        Calendar yearStart = Calendar.getInstance();
        // Midnight on 1 January. Calendar.set leaves the milliseconds as they were, and the
        // one-hour margins below absorb that.
        yearStart.set(yearStart.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        long hour = 3600 * 1000L;
        for (int kind = 0; kind < 3; kind++) {
            // days in the 10-100 KB band, the year's edges in the 100-500 KB band
            for (int days : new int[]{6, 8, 29, 31}) put(kind, "days/d" + days, 20 * 1024, days);
            // A photo needs a decodable 40x30 PNG head to be kept. The other kinds get no head, so
            // their files are all zeros.
            byte[] head = kind == 0 ? png(40, 30) : new byte[0];
            // The two files sit one hour either side of the year's start, so only thisYear falls
            // in the current year.
            write("year/thisYear." + TestFiles.EXT[kind], head, 200 * 1024, yearStart.getTimeInMillis() + hour);
            write("year/lastYear." + TestFiles.EXT[kind], head, 200 * 1024, yearStart.getTimeInMillis() - hour);
        }
        for (int kind = 0; kind < 3; kind++) {
            // The day files are 20 KiB (size index 1) and the year files 200 KiB (size index 2),
            // so each assertion sees only one group. Date 0 keeps all four ages, date 1 keeps only
            // d6, date 2 keeps up to d29 but not d31, and date 3 keeps thisYear but not lastYear.
            assertEquals(names(kind, "d6", "d8", "d29", "d31"), scan(kind, 0, 1, 0));
            assertEquals(names(kind, "d6"), scan(kind, 0, 1, 1));
            assertEquals(names(kind, "d6", "d8", "d29"), scan(kind, 0, 1, 2));
            assertEquals(names(kind, "thisYear"), scan(kind, 0, 2, 3));
        }
    }

    @Test
    public void eachAppAlbumKeepsItsFolderAndOtherKeepsTheRest() throws Exception {
        // Index 0 is null so that folders[album] lines up with AppConfig.albumFilters[album].
        // Album 0 is the unrestricted choice and gets no folder.
        String[] folders = {null, "WhatsApp/Media", "facebook", "Android/data/com.tencent.mm/MicroMsg",
                "Android/data/com.tencent.mobileqq", "Telegram", "Download"};
        for (int kind = 0; kind < 3; kind++) {
            for (int album = 1; album < folders.length; album++) put(kind, folders[album] + "/f" + album, 20 * 1024, 0);
        }
        for (int kind = 0; kind < 3; kind++) {
            // With album 0 all six files are kept. Each other album index keeps only the file
            // written under its own folder.
            assertEquals(names(kind, "f1", "f2", "f3", "f4", "f5", "f6"), scan(kind, 0, 0, 0));
            for (int album = 1; album < folders.length; album++) {
                assertEquals(AppConfig.albumFilters[album], names(kind, "f" + album), scan(kind, album, 0, 0));
            }
        }
    }

    @Test
    public void squareImagesUpTo1000PxAndFilesThatAreNoImagesAreSkipped() throws Exception {
        long now = System.currentTimeMillis();
        // All five files are 60 KiB and new, so only the image rules decide. Wide 512x300 and big
        // 1001x1001 are kept. The 512 and 1000 squares are dropped, so a square is skipped up to
        // and including 1000 px. text.jpg, whose bytes are not an image, is dropped despite its
        // extension.
        write("images/wide.png", png(512, 300), 60 * 1024, now);
        write("images/big.png", png(1001, 1001), 60 * 1024, now);
        write("images/square.png", png(512, 512), 60 * 1024, now);
        write("images/square1000.png", png(1000, 1000), 60 * 1024, now);
        write("images/text.jpg", "no image".getBytes(), 60 * 1024, now);
        assertEquals(new TreeSet<>(Arrays.asList("big.png", "wide.png")), scan(0, 0, 0, 0));
    }

    @Test
    public void videoKeepsVideoTypesAndAudioKeepsMp3AacAndWav() throws Exception {
        for (String name : new String[]{"a.mp4", "b.3gp", "c.mkv", "d.mp3", "e.aac", "f.wav", "g.txt", "h"}) {
            // Each file holds its own name padded to 20 KiB, so the extension alone decides: g.txt
            // and the extensionless h are kept by neither scan.
            write("types/" + name, name.getBytes(), 20 * 1024, System.currentTimeMillis());
        }
        assertEquals(new TreeSet<>(Arrays.asList("a.mp4", "b.3gp", "c.mkv")), scan(1, 0, 0, 0));
        assertEquals(new TreeSet<>(Arrays.asList("d.mp3", "e.aac", "f.wav")), scan(2, 0, 0, 0));
    }

    @Test
    public void aListTheScreenIsReadingStaysReadableWhileTheScanAddsToIt() throws Exception {
        String a = AppConfig.albumFilters[0], s = AppConfig.sizeFilters[0], d = AppConfig.dateFilters[0];
        // The tasks are built but never run. scanFiles feeds them one file at a time, as a running
        // scan would.
        ImageScanTask images = new ImageScanTask(a, s, d, context, null);
        VideoScanner videos = new VideoScanner(a, s, d, context, null);
        AudioScanTask audio = new AudioScanTask(a, s, d, context, null);
        File[][] files = new File[3][];
        // One file per kind. It is scanned twice, so both results land in the same day list.
        for (int kind = 0; kind < 3; kind++) files[kind] = new File[]{put(kind, "live/a", 20 * 1024, 0)};
        images.scanFiles(files[0]);
        videos.scanFiles(files[1]);
        audio.scanFiles(files[2]);
        // The only day list in each map after the first pass, held the way a screen would hold it.
        List<?>[] lists = {images.imagesByDate.values().iterator().next(),
                videos.videosByDate.values().iterator().next(), audio.audioByDate.values().iterator().next()};
        Iterator<?>[] reading = {lists[0].iterator(), lists[1].iterator(), lists[2].iterator()};
        // The scan finds one more file of the same day while the screen is part way through each list.
        images.scanFiles(files[0]);
        videos.scanFiles(files[1]);
        audio.scanFiles(files[2]);
        for (int kind = 0; kind < 3; kind++) {
            // With a fail-fast list such as ArrayList, next() would throw
            // ConcurrentModificationException after the second pass added to the list, and the
            // test requires the iterator to keep working. The size of 2 also shows that scanning
            // the same file again adds a second entry rather than merging it.
            reading[kind].next();
            assertEquals(2, lists[kind].size());
        }
    }
}
