/*
 * Tests ScannerActivity, which scans test storage for the ScannerType passed as the "scannerType"
 * extra, groups matches by date, and offers time and size filters, selection, deletion and
 * recovery. The helpers open the activity, wait for whichever scan AsyncTask it exposes to finish,
 * and read names from the group adapter, while dialogs and toasts are read through Robolectric
 * shadows. Whether recovery proceeds depends on the TestServer's fake device: its used count, its
 * paid flag and whether the server is running.
 */
package com.belredor.photorecovery.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belredor.photorecovery.R;
import com.belredor.photorecovery.TestServer;
import com.belredor.photorecovery.bean.ImageData;
import com.belredor.photorecovery.bean.ImageGroup;
import com.belredor.photorecovery.utils.FileUtils;
import com.belredor.photorecovery.widgets.DefaultDialog;
import com.belredor.photorecovery.widgets.PayDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.scan.TestFiles;
import app.util.DateFormatter;

import static app.scan.TestFiles.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest extends TestServer {
    static void waitScan(ScannerActivity a) throws InterruptedException {
        waitFor(() -> {
            // The scanner type decides which task exists. The image task is checked first, then
            // the video task, and the audio task is the fallback.
            AsyncTask<?, ?, ?> t = a.getMScanImagesAsyncTask() != null ? a.getMScanImagesAsyncTask()
                : a.getMScanVideosAsyncTask() != null ? a.getMScanVideosAsyncTask() : a.getMScanAudioAsyncTask();
            return t.getStatus() == AsyncTask.Status.FINISHED;
        });
    }

    static ScannerActivity open(ScannerType type) throws InterruptedException {
        // setup() takes the activity through resume and makes it visible, so the scan is already
        // running when waitScan starts.
        ScannerActivity a = Robolectric.buildActivity(ScannerActivity.class, new Intent().putExtra("scannerType", type)).setup().get();
        waitScan(a);
        return a;
    }

    /** The names of the files listed, sorted, joined by spaces. */
    static String listed(ScannerActivity a) {
        List<String> names = new ArrayList<>();
        for (ImageGroup g : a.getMScannerGroupAdapter().getData()) {
            for (ImageData d : g.getImageDataList()) names.add(new File(d.getPath()).getName());
        }
        // Natural order; for example "p.png q.png w.png".
        names.sort(null);
        return String.join(" ", names);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void clickDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** The check box of the first cell of group g. */
    static View checkbox(ScannerActivity a, int g) {
        // g counts the attached date groups of the outer list, and the box belongs to the first
        // cell of that group's inner grid.
        RecyclerView row = ((RecyclerView) a.findViewById(R.id.recyclerView)).getChildAt(g).findViewById(R.id.recyclerView);
        return row.getChildAt(0).findViewById(R.id.checkbox);
    }

    public static String toast() {
        // The toast uses a custom view, so its text is read from the tvContent view inside it.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvContent)).getText().toString();
    }

    @Test
    public void scansTheStorageAndListsTheImagesByDateWithAStickyHeader() throws Exception {
        // p0 to p3 are aged 0 to 3 days, and q.png is from today. That gives four groups, the
        // first holding two files, five in all.
        for (int d = 0; d < 4; d++) file("DCIM/x/p" + d + ".png", 20, d);
        file("Pictures/q.png", 20, 0);
        ScannerActivity a = open(ScannerType.IMAGES);

        List<ImageGroup> groups = a.getMScannerGroupAdapter().getData();
        assertEquals(4, groups.size());
        for (int d = 0; d < 4; d++) {
            // Group keys step back one day per group, newest first, in DateFormatter's format.
            assertEquals(DateFormatter.formatDate(System.currentTimeMillis() - d * TestFiles.DAY), groups.get(d).getKey());
        }
        assertEquals(2, groups.get(0).getImageDataList().size());
        assertEquals("5张", text(a, R.id.tvScannedPics));
        assertEquals("扫描完成", text(a, R.id.tvScannedProgress));
        assertEquals(100, ((android.widget.ProgressBar) a.findViewById(R.id.progressBar)).getProgress());

        // scrolling: the header shows the group at the top and is pushed up by the next title
        TextView header = a.findViewById(R.id.tvGroupDate);
        RecyclerView list = a.findViewById(R.id.recyclerView);
        int first = list.getChildAt(0).getHeight();
        // Scrolling the first group's height minus half a header leaves the next title half a
        // header below the top. The header still shows group 0 but is pushed up by half its
        // height.
        list.scrollBy(0, first - header.getHeight() / 2);
        assertEquals(groups.get(0).getKey(), header.getText().toString());
        assertEquals(-header.getHeight() / 2f, header.getTranslationY(), 1f);
        // One more header height brings group 1 to the top, and the header's offset returns to 0.
        list.scrollBy(0, header.getHeight());
        assertEquals(groups.get(1).getKey(), header.getText().toString());
        assertEquals(0f, header.getTranslationY(), 0f);
    }

    @Test
    public void eachScannerTypeScansItsSource() throws Exception {
        String wx = "Android/data/com.tencent.mm/MicroMsg/";
        String qq = "Android/data/com.tencent.mobileqq/";
        for (String name : new String[]{"p.png", "m.mp4"}) file("Pictures/" + name, 20, 0);
        for (String name : new String[]{"w.png", "w.mp4", "voice.amr"}) file(wx + name, 20, 0);
        for (String name : new String[]{"q.png", "q.mp4"}) file(qq + name, 20, 0);

        // IMAGES and VIDEOS collect by extension from every folder. Each WX_ or QQ_ type reads
        // only its app's folder under Android/data, and WX_AUDIOS picks up voice.amr.
        assertEquals("p.png q.png w.png", listed(open(ScannerType.IMAGES)));
        assertEquals("m.mp4 q.mp4 w.mp4", listed(open(ScannerType.VIDEOS)));
        assertEquals("w.png", listed(open(ScannerType.WX_IMAGES)));
        assertEquals("w.mp4", listed(open(ScannerType.WX_VIDEOS)));
        assertEquals("voice.amr", listed(open(ScannerType.WX_AUDIOS)));
        assertEquals("q.png", listed(open(ScannerType.QQ_IMAGES)));
        assertEquals("q.mp4", listed(open(ScannerType.QQ_VIDEOS)));
    }

    @Test
    public void theTimeAndSizeFiltersRescan() throws Exception {
        // new and old have size 20 and are 0 and 10 days old, while small has size 6. The default
        // listing leaves small out.
        file("a/new.png", 20, 0);
        file("a/old.png", 20, 10);
        file("a/small.png", 6, 0);
        ScannerActivity a = open(ScannerType.IMAGES);
        assertEquals("new.png old.png", listed(a));

        a.findViewById(R.id.btn_filter_time).performClick();
        // time_7 leaves out old.png, which is 10 days old.
        clickDialog(R.id.time_7);
        waitScan(a);
        assertEquals("new.png", listed(a));

        a.findViewById(R.id.btn_filter_size).performClick();
        // size_1 admits small.png. The time choice persists, so old.png stays out.
        clickDialog(R.id.size_1);
        waitScan(a);
        assertEquals("new.png small.png", listed(a));
    }

    @Test
    public void selectionFollowsTheCellsAndTheMenu() throws Exception {
        file("a/1.png", 20, 0);
        file("a/2.png", 20, 0);
        ScannerActivity a = open(ScannerType.IMAGES);
        TextView count = a.findViewById(R.id.tvSelectedCount);
        Toolbar toolbar = a.findViewById(R.id.toolbar);

        checkbox(a, 0).performClick();
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("1", count.getText().toString());
        // One selection shows the count and switches the recover button to its enabled background.
        assertEquals(R.drawable.button_function_enable, shadowOf(a.findViewById(R.id.btnRecover).getBackground()).getCreatedFromResId());

        toolbar.getMenu().performIdentifierAction(R.id.menu_select, 0);
        assertEquals("2", count.getText().toString());
        // Once everything is selected, the menu item's title changes to its deselect form.
        assertEquals("全不选", toolbar.getMenu().findItem(R.id.menu_select).getTitle().toString());

        toolbar.getMenu().performIdentifierAction(R.id.menu_select, 0);
        assertEquals(View.GONE, count.getVisibility());
        // Deselecting all hides the count, restores the plain background on the delete button and
        // clears every item's flag.
        assertEquals(R.drawable.button_function, shadowOf(a.findViewById(R.id.btnDelete).getBackground()).getCreatedFromResId());
        for (ImageData d : a.getMScannerGroupAdapter().getData().get(0).getImageDataList()) assertFalse(d.isSelected());
    }

    @Test
    public void deleteRemovesTheSelectedFilesAfterConfirming() throws Exception {
        File one = file("a/1.png", 20, 0);
        File two = file("a/2.png", 20, 1);
        ScannerActivity a = open(ScannerType.IMAGES);
        // Group 1 holds 2.png, which is a day old, so only it is deleted after the dialog's
        // positive button confirms.
        checkbox(a, 1).performClick();
        a.findViewById(R.id.btnDelete).performClick();
        clickDialog(R.id.tvPositive);

        assertFalse(two.exists());
        assertTrue(one.exists());
        assertEquals("1.png", listed(a));
        assertEquals("已经全部删除", toast());
        assertEquals(View.GONE, a.findViewById(R.id.tvSelectedCount).getVisibility());
    }

    @Test
    public void backAsksAndLeavesOnlyOnLeave() throws Exception {
        ScannerActivity a = open(ScannerType.IMAGES);
        a.onBackPressed();
        // The positive button keeps the screen open. The negative button leaves.
        clickDialog(R.id.tvPositive);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertEquals("离开", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvNegative)).getText().toString());
        clickDialog(R.id.tvNegative);
        assertTrue(a.isFinishing());
    }

    @Test
    public void recoverCopiesTheSelectionIntoTheRecoveryFolder() throws Exception {
        File one = file("a/1.png", 20, 0);
        // Two files named 1.png in different folders. The export directory keeps both by renaming
        // the second to 1(1).png, the sources are removed, the list empties, and the fake device
        // counts 2 uses, one per file.
        File same = file("b/1.png", 20, 0);
        ScannerActivity a = open(ScannerType.IMAGES);
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_select, 0);
        a.findViewById(R.id.btnRecover).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertTrue(toast().startsWith("恢复成功"));
        assertFalse(one.exists() || same.exists());
        String[] copies = new File(FileUtils.INSTANCE.getExportDir()).list();
        Arrays.sort(copies);
        assertEquals(Arrays.asList("1(1).png", "1.png"), Arrays.asList(copies));
        assertEquals("", listed(a));
        assertEquals(2, device().used);
    }

    @Test
    public void aRefusalOffersToBuyAndNoNetworkShowsItsToast() throws Exception {
        // With the used count at 3, the server refuses recovery. The refusal dialog's positive
        // button then opens PayDialog.
        device().used = 3;
        File one = file("a/1.png", 20, 0);
        ScannerActivity a = open(ScannerType.IMAGES);
        checkbox(a, 0).performClick();
        a.findViewById(R.id.btnRecover).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DefaultDialog);
        assertEquals("免费恢复次数已用完，请购买服务", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString());
        clickDialog(R.id.tvPositive);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PayDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Once the server is stopped, recover ends in the network toast, and the file stays in
        // place.
        server.stop();
        a.findViewById(R.id.btnRecover).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("网络异常，请检查网络是否可用！", toast());
        assertTrue(one.exists());
    }

    @Test
    public void weChatVoiceGoesThroughTheConverterWhichRefusesHere() throws Exception {
        // An .amr file under the messaging app's folder is sent to the voice converter, which
        // fails here. The failure dialog shows, the file and listing stay, and the export
        // directory is never created.
        File voice = file("Android/data/com.tencent.mm/v.amr", 20, 0);
        ScannerActivity a = open(ScannerType.WX_AUDIOS);
        checkbox(a, 0).performClick();
        a.findViewById(R.id.btnRecover).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DefaultDialog);
        assertEquals("部分语音转换失败，未能恢复", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString());
        assertTrue(voice.exists());
        assertEquals("v.amr", listed(a));
        assertFalse(new File(FileUtils.INSTANCE.getExportDir()).exists());
    }
}
