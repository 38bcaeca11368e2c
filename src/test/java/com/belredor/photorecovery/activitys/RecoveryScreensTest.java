/*
 * Drives the photo, video and audio recovery activities under Robolectric, one parameter row per
 * screen, against files placed on test storage with TestFiles.put. Each test builds the activity,
 * waits for its background scan by watching the public scanTask field change and the progress
 * dialog close, then reads the listing back from the adapter groups by reflection and from the
 * views. The kind index picks the expected extension and the kind-specific expectations. Waiting
 * and the fake device's membership state come from the TestServer base, and close() tears the
 * controller down after every test.
 */
package com.belredor.photorecovery.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belredor.photorecovery.R;
import com.belredor.photorecovery.TestServer;
import com.chad.library.adapter.base.BaseQuickAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.dialog.PayDialog;
import app.common.AppUtils;
import app.util.AppConfig;

import static app.scan.TestFiles.DAY;
import static app.scan.TestFiles.EXT;
import static app.scan.TestFiles.names;
import static app.scan.TestFiles.put;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo, video and audio recovery screens, each driven through its views. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecoveryScreensTest extends TestServer {
    /**
     * The name pattern {1} uses the second column (photo, video, audio) as the test name. The
     * columns reach the constructor in order: kind, name, activity class and title string id.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{0, "photo", PhotoRecoveryActivity.class, R.string.activity_title_2},
                {1, "video", VideoRecoveryActivity.class, R.string.activity_title_6},
                {2, "audio", AudioRecoveryActivity.class, R.string.activity_title_7}});
    }

    /**
     * Values 0, 1 and 2 index EXT and the suffix array in saved(). The value 0 also selects the
     * photo-only expectations, such as the size cutoff in the filter test.
     */
    private final int kind;
    private final Class<? extends Activity> screen;
    private final int title;
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * The latest dialog right after onCreate, which is the scan's progress dialog; isShowing on it
     * tells the tests whether a scan is still running.
     */
    private Dialog progress;
    /**
     * Every text the progress dialog's text view takes, in order, recorded from create() on; used
     * to check the loading animation and the percent lines.
     */
    private final List<String> shown = new ArrayList<>();

    public RecoveryScreensTest(int kind, String name, Class<? extends Activity> screen, int title) {
        this.kind = kind;
        this.screen = screen;
        this.title = title;
    }

    @After
    public void close() {
        // Needs controller to be set. Every test reaches create(), either directly or through
        // open().
        controller.pause().stop().destroy();
    }

    /** Creates the screen, which shows the progress dialog; its texts are kept in shown. */
    private void create() {
        // Stops after onCreate so a test can watch the dialog while loading, before the activity
        // is started or visible.
        controller = Robolectric.buildActivity(screen).create();
        activity = controller.get();
        progress = ShadowDialog.getLatestDialog();
        ((TextView) progress.findViewById(R.id.dialog_txt)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
    }

    private void open() throws InterruptedException {
        create();
        // Finishing the lifecycle lays the screen out, so group rows and cells exist for the later
        // lookups.
        controller.start().postCreate(null).resume().visible();
        awaitScan(null);
    }

    /** Waits until a scan other than the one given has run and the progress dialog has closed. */
    private void awaitScan(Object before) throws InterruptedException {
        // Compares by identity. A filter choice replaces scanTask with a new object, so waiting
        // for a different reference plus a closed dialog separates a rescan from the earlier
        // finished one. With null as the argument, any scan task counts.
        waitFor(() -> scanTask() != before && !progress.isShowing());
    }

    private Object scanTask() {
        try {
            // Reads a public field named scanTask on whichever activity class the row names. A
            // missing field becomes an AssertionError, which fails the test.
            return screen.getField("scanTask").get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recyclerView);
    }

    /** The names of the listed files, group by group. */
    private Set<String> listed() throws Exception {
        Set<String> names = new TreeSet<>();
        for (Object group : ((BaseQuickAdapter<?, ?>) list().getAdapter()).getData()) {
            // Derives the list getter from the group's class name: a class named XGroup is read
            // through getXDataList.
            String getter = "get" + group.getClass().getSimpleName().replace("Group", "DataList");
            for (Object item : (List<?>) group.getClass().getMethod(getter).invoke(group)) {
                // Only the file name of each item's getPath is kept. The TreeSet sorts the names
                // and drops duplicates, so the result does not depend on group order.
                names.add(new File((String) item.getClass().getMethod("getPath").invoke(item)).getName());
            }
        }
        return names;
    }

    private View cell(int row, int position) {
        // row counts the outer list's attached children, which are date groups, and each group
        // holds its own inner grid under the same id. position likewise counts that grid's
        // attached cells.
        RecyclerView grid = list().getChildAt(row).findViewById(R.id.recyclerView);
        return grid.getChildAt(position);
    }

    private void click(View view) {
        view.performClick();
        // A click can post work to the main looper. Idling it runs that work before the assertions
        // read the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertSelected(boolean selected, View cell) {
        // Selection shows in two places: the mask becomes VISIBLE rather than INVISIBLE, and the
        // checkbox drawable's source resource changes, read through the drawable's shadow.
        assertEquals(selected ? View.VISIBLE : View.INVISIBLE, cell.findViewById(R.id.viewMask).getVisibility());
        ImageButton box = cell.findViewById(R.id.checkbox);
        assertEquals(selected ? R.drawable.checkbox_selected : R.drawable.checkbox_unselect,
                shadowOf(box.getDrawable()).getCreatedFromResId());
    }

    private Set<String> choose(int spinner, int position) throws Exception {
        // The current task is captured before the spinner changes, so awaitScan waits for the new
        // scan and not the old finished one.
        Object before = scanTask();
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        awaitScan(before);
        return listed();
    }

    private List<File> saved() {
        List<File> files = new ArrayList<>();
        // Recovered copies land in the app's files directory. The suffix picked by kind (.jpg,
        // .mp4, .mp3) leaves out any other files kept there.
        for (File file : app.getFilesDir().listFiles()) {
            if (file.getName().endsWith(new String[]{".jpg", ".mp4", ".mp3"}[kind])) files.add(file);
        }
        return files;
    }

    @Test
    public void opensWithItsFiltersAndListsTheMatchesByDateNewestFirst() throws Exception {
        // Four files of 200 KiB aged 0, 1, 3 and 5 days. d0 is the newest, so it forms the first
        // group.
        for (int days : new int[]{0, 1, 3, 5}) put(kind, "DCIM/d" + days, 200 * 1024, days);
        create();
        assertTrue(progress.isShowing());
        String loading = app.getString(R.string.loading);
        // The loading text animates frame by frame. The test waits for the two-dot frame, then
        // checks that the one-dot frame was the first text shown.
        waitFor(() -> shown.contains(loading + "·· "));
        assertEquals(loading + "·  ", shown.get(0));
        // The lifecycle is finished only now, showing that loading is reported while the activity
        // is merely created.
        controller.start().postCreate(null).resume().visible();
        awaitScan(null);
        // Matches a progress line such as "50% (2) " followed by the info_1 string.
        String percent = "\\d+% \\(\\d+\\) " + app.getString(R.string.info_1);
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.matches(percent)));

        assertEquals(app.getString(title), text(activity.getWindow().getDecorView(), R.id.title));
        int[] spinners = {R.id.spinner1, R.id.spinner2, R.id.spinner3};
        int[] arrays = {R.array.filter_ablums, R.array.filter_sizes, R.array.filter_dates};
        for (int i = 0; i < 3; i++) {
            Spinner spinner = activity.findViewById(spinners[i]);
            String[] items = new String[spinner.getCount()];
            for (int j = 0; j < items.length; j++) items[j] = (String) spinner.getItemAtPosition(j);
            assertArrayEquals(app.getResources().getStringArray(arrays[i]), items);
        }
        assertEquals(names(kind, "d0", "d1", "d3", "d5"), listed());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        View first = list().getChildAt(0);
        assertEquals(day.format(System.currentTimeMillis()), text(first, R.id.tvGroupDate));
        RecyclerView grid = first.findViewById(R.id.recyclerView);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        View cell = cell(0, 0);
        assertEquals(EXT[kind].toUpperCase(), text(cell, R.id.tvFileFormat));
        // 200 * 1024 = 204800 bytes, shown as 200.0KB: divided by 1024, with one decimal place.
        assertEquals("200.0KB", text(cell, R.id.tvFileLength));
        // Only photos get a thumbnail, and it loads asynchronously, so the test waits until the
        // drawable is set.
        if (kind == 0) waitFor(() -> ((ImageView) cell.findViewById(R.id.imageView)).getDrawable() != null);

        // Scrolling one pixel past the first group puts the second group at the top. The first
        // tvGroupDate found from the decor view, the sticky header, then shows the date one day
        // back.
        list().scrollBy(0, first.getHeight() + 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(day.format(System.currentTimeMillis() - DAY), text(activity.getWindow().getDecorView(), R.id.tvGroupDate));
    }

    @Test
    public void eachFilterChoiceScansAgainAndListsOnlyTheFilesInside() throws Exception {
        // Two 200 KiB files aged one day, one in an album folder and one in Other. Two 50 KiB
        // files in Other, aged 1 and 20 days.
        put(kind, "WhatsApp/w", 200 * 1024, 1);
        put(kind, "Other/a", 200 * 1024, 1);
        put(kind, "Other/b", 50 * 1024, 1);
        put(kind, "Other/c", 50 * 1024, 20);
        open();
        // The default listing differs by kind: photos leave out the 50 KiB files b and c, while
        // video and audio list all four.
        assertEquals(kind == 0 ? names(kind, "w", "a") : names(kind, "w", "a", "b", "c"), listed());
        // spinner1 uses the filter_ablums entries: position 1 keeps only the album folder's w, and
        // position 6 keeps the Other folder.
        assertEquals(names(kind, "w"), choose(R.id.spinner1, 1));
        assertEquals(kind == 0 ? names(kind, "a") : names(kind, "a", "b", "c"), choose(R.id.spinner1, 6));
        // Choices persist across spinners, so album 6 still applies. Size position 1 keeps only
        // the 50 KiB files, b and c.
        assertEquals(names(kind, "b", "c"), choose(R.id.spinner2, 1));
        // Date position 1 then drops c, which is 20 days old, and leaves b, which is one day old.
        assertEquals(names(kind, "b"), choose(R.id.spinner3, 1));
    }

    @Test
    public void tappingAThumbnailOrItsBoxTogglesItAndSelectAllTogglesEveryFile() throws Exception {
        put(kind, "DCIM/a", 200 * 1024, 0);
        put(kind, "DCIM/b", 200 * 1024, 0);
        open();
        TextView count = activity.findViewById(R.id.tv_selected_count);
        String selected = " " + app.getString(R.string.selected);
        // The thumbnail and the checkbox toggle the same state. The count reads "1 " followed by
        // the selected string, and it becomes empty once nothing is selected.
        click(cell(0, 0).findViewById(R.id.imageView));
        assertSelected(true, cell(0, 0));
        assertEquals("1" + selected, count.getText().toString());
        click(cell(0, 0).findViewById(R.id.checkbox));
        assertSelected(false, cell(0, 0));
        assertEquals("", count.getText().toString());

        // With one file already selected, select all selects both (count 2). A second press clears
        // every selection.
        click(cell(0, 1).findViewById(R.id.checkbox));
        click(activity.findViewById(R.id.tv_select_all));
        assertEquals("2" + selected, count.getText().toString());
        assertSelected(true, cell(0, 0));
        assertSelected(true, cell(0, 1));
        click(activity.findViewById(R.id.tv_select_all));
        assertEquals("", count.getText().toString());
        assertSelected(false, cell(0, 0));
        assertSelected(false, cell(0, 1));
    }

    /** Taps recover and waits for the toast that ends the batch. */
    private void recover() throws InterruptedException {
        // The reset makes the wait see only a toast raised by this tap.
        ShadowToast.reset();
        click(activity.findViewById(R.id.btn_recover));
        waitFor(() -> ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void aMemberRecoversTheSelectionWhereTheAlbumsReadItAndOthersGetThePayDialog() throws Exception {
        File a = put(kind, "DCIM/a", 200 * 1024, 0);
        File b = put(kind, "DCIM/b", 200 * 1024, 1);
        open();
        click(cell(0, 0).findViewById(R.id.checkbox));
        click(activity.findViewById(R.id.tv_select_all));
        // Membership is not set yet, so recover opens PayDialog and saves nothing.
        click(activity.findViewById(R.id.btn_recover));
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue(pay instanceof PayDialog && pay.isShowing());
        assertEquals(0, saved().size());
        pay.dismiss();

        // A static flag. Once it is set, the next recover goes ahead and copies both selected
        // files.
        AppConfig.isVip = true;
        recover();
        List<File> saved = saved();
        assertEquals(2, saved.size());
        Set<String> contents = new TreeSet<>();
        for (File file : saved) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // Photo copies must start with FF D8, the JPEG start marker. Other kinds compare bytes
            // as ISO-8859-1 text, which maps each byte to one char, so the copies must equal the
            // sources exactly.
            if (kind == 0) assertTrue(bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8);
            else contents.add(new String(bytes, "ISO-8859-1"));
        }
        if (kind > 0) {
            assertEquals(new TreeSet<>(Arrays.asList(new String(Files.readAllBytes(a.toPath()), "ISO-8859-1"),
                    new String(Files.readAllBytes(b.toPath()), "ISO-8859-1"))), contents);
        }
        // After a full success the selection clears and toast_1 shows. A further recover tap with
        // nothing selected adds no files.
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.tv_selected_count));
        assertSelected(false, cell(0, 0));
        assertEquals(app.getString(R.string.toast_1), ShadowToast.getTextOfLatestToast());
        click(activity.findViewById(R.id.btn_recover));
        assertEquals(2, saved().size());

        // select all selects again; a file gone since the scan is not recovered and stays selected
        TextView count = activity.findViewById(R.id.tv_selected_count);
        click(activity.findViewById(R.id.tv_select_all));
        assertEquals("2 " + app.getString(R.string.selected), count.getText().toString());
        // a is removed after the scan. The batch copies only b (3 saved in all), reports
        // toast_recover_failed, and leaves a selected, so the count reads 1.
        assertTrue(a.delete());
        recover();
        assertEquals(3, saved().size());
        assertEquals(app.getString(R.string.toast_recover_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("1 " + app.getString(R.string.selected), count.getText().toString());
        assertSelected(true, cell(0, 0));
    }

    @Test
    public void backClosesTheScreenAndEachReturnSyncsTheMembership() throws Exception {
        open();
        // Waits for the app config to arrive before changing the fake device.
        waitFor(() -> AppUtils.getAppCfg(app) != null);
        device().paid = true;
        // Cycling pause and resume makes the screen sync with the server, which sets
        // AppConfig.isVip from the paid device.
        controller.pause().resume();
        waitFor(() -> AppConfig.isVip);
        click(activity.findViewById(R.id.btn_back));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyStorageClosesTheDialogAndListsNothing() throws Exception {
        open();
        // With no files put, the scan still ends and closes the dialog, and the list has no rows.
        assertFalse(progress.isShowing());
        assertEquals(0, listed().size());
        assertEquals(0, list().getChildCount());
    }
}
