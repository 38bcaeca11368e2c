/*
 * Checks the three saved-file screens for photos, videos and audio. Each lists the files with its
 * extension from the app's private files dir in a three-column grid with share and delete buttons,
 * and opens a viewer dialog when a thumbnail is tapped. SCREENS holds one row per screen, and most
 * tests loop over all three rows. Files are written with save before the screen is opened, and the
 * screen opened afterwards lists them. Rows are reached through the RecyclerView holders, and
 * started intents are read back from the activity's shadow.
 */
package com.belredor.photorecovery.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belredor.photorecovery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.dialog.AudioPlayDialog;
import app.dialog.PhotoDisplayDialog;
import app.dialog.VideoPlayDialog;

import static com.belredor.photorecovery.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivitiesTest {
    /**
     * Columns: activity class, extension saved and listed, title text, and share MIME type.
     */
    private static final Object[][] SCREENS = {
            {PhotoAlbumActivity.class, ".jpg", "已恢复的照片", "image/*"},
            {VideoAlbumActivity.class, ".mp4", "已恢复的视频", "video/*"},
            {AudioAlbumActivity.class, ".mp3", "已恢复的音频", "audio/*"}};
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each save takes the next value as its name, so names never collide even when several files
     * are saved within one millisecond.
     */
    private long stamp = System.currentTimeMillis();

    /** Saves a file as the recovery screens do on API 30+: openFileOutput(currentTimeMillis + ext). */
    private File save(String ext) throws Exception {
        return save(ext, 40, 30);
    }

    /**
     * Every file holds JPEG bytes whatever its extension, so the video and audio files are JPEG
     * data under another extension.
     */
    private File save(String ext, int width, int height) throws Exception {
        String name = (stamp++) + ext;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return new File(app.getFilesDir(), name);
    }

    private static Activity open(Object[] screen) {
        Activity activity = Robolectric.buildActivity(((Class<?>) screen[0]).asSubclass(Activity.class)).setup().get();
        // Idling runs the work posted during setup, so the grid has its items before a test reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.gv);
    }

    private static View row(Activity activity, int position) {
        // A holder exists only for a position that has been bound and laid out, so a position past
        // the end gives null.
        RecyclerView.ViewHolder holder = grid(activity).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static Intent share(Activity activity, int position) {
        row(activity, position).findViewById(R.id.btn_share).performClick();
        // Pops the started intent, so each share call returns the intent of that click.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void delete(Activity activity, int position) {
        row(activity, position).findViewById(R.id.btn_del).performClick();
        // Idles a second of main-looper time so the removal's posted and delayed work has run
        // before the test checks the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void eachScreenListsItsSavedFilesThreeToARow() throws Exception {
        for (Object[] screen : SCREENS) {
            // Before any file is saved, each screen shows its title and an empty grid.
            Activity empty = open(screen);
            assertEquals(screen[2], ((TextView) empty.findViewById(R.id.title)).getText().toString());
            assertEquals(0, grid(empty).getAdapter().getItemCount());
        }
        for (Object[] screen : SCREENS) save((String) screen[1]);
        // A .txt file belongs to no screen, and each screen must list only the one file with its
        // own extension.
        save(".txt");
        for (Object[] screen : SCREENS) {
            Activity activity = open(screen);
            assertEquals(1, grid(activity).getAdapter().getItemCount());
            assertEquals(3, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());
            View row = row(activity, 0);
            ImageView img = row.findViewById(R.id.img);
            // Thumbnails load asynchronously, so this waits until the image view has a drawable.
            waitFor(() -> img.getDrawable() != null);
            assertTrue(row.findViewById(R.id.btn_del).isShown());
            assertTrue(row.findViewById(R.id.btn_share).isShown());
        }
    }

    @Test
    public void shareSendsTheFileWithItsType() throws Exception {
        for (Object[] screen : SCREENS) {
            // Each screen lists only its own extension, so the file just saved is at position 0.
            File file = save((String) screen[1]);
            Intent sent = share(open(screen), 0);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(screen[3], sent.getType());
            assertEquals(Uri.fromFile(file), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void deleteRemovesTheFileAndItsRowAndTheRowsAfterMoveUp() throws Exception {
        for (Object[] screen : SCREENS) {
            for (int i = 0; i < 3; i++) save((String) screen[1]);
            Activity activity = open(screen);
            RecyclerView.Adapter<?> adapter = grid(activity).getAdapter();
            List<File> shown = new ArrayList<>();
            // The listing order is not assumed; the file at each position is learned from its
            // share intent.
            for (int i = 0; i < 3; i++) shown.add(new File(share(activity, i).<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath()));
            // Deleting the middle row removes its file and moves the third file up to position 1.
            delete(activity, 1);
            assertFalse(shown.get(1).exists());
            assertEquals(2, adapter.getItemCount());
            assertEquals(Uri.fromFile(shown.get(2)), share(activity, 1).getParcelableExtra(Intent.EXTRA_STREAM));
            delete(activity, 1);
            assertFalse(shown.get(2).exists());
            assertEquals(1, adapter.getItemCount());
            // With one item left, position 1 has no holder, and the first file is untouched.
            assertNull(row(activity, 1));
            assertEquals(Uri.fromFile(shown.get(0)), share(activity, 0).getParcelableExtra(Intent.EXTRA_STREAM));
            assertTrue(shown.get(0).exists());
        }
    }

    @Test
    public void backClosesEachScreen() {
        for (Object[] screen : SCREENS) {
            Activity activity = open(screen);
            activity.findViewById(R.id.btn_back).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void aPhotoOpensFullSizeAndATapClosesIt() throws Exception {
        save(".jpg");
        row(open(SCREENS[0]), 0).findViewById(R.id.img).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PhotoDisplayDialog && dialog.isShowing());
        ImageView img = dialog.findViewById(R.id.img);
        Bitmap shown = ((BitmapDrawable) img.getDrawable()).getBitmap();
        // A 40x30 photo is shown at its own size, and tapping the image closes the dialog.
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
        img.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aCameraSizePhotoOpensReducedToCoverTheScreen() throws Exception {
        save(".jpg", 2000, 1500);
        row(open(SCREENS[0]), 0).findViewById(R.id.img).performClick();
        ImageView img = ShadowDialog.getLatestDialog().findViewById(R.id.img);
        Bitmap shown = ((BitmapDrawable) img.getDrawable()).getBitmap();
        // half size still covers the 320x470 screen; a quarter would not
        assertEquals(1000, shown.getWidth());
        assertEquals(750, shown.getHeight());
    }

    @Test
    public void aVideoPlays() throws Exception {
        File file = save(".mp4");
        row(open(SCREENS[1]), 0).findViewById(R.id.img).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof VideoPlayDialog && dialog.isShowing());
        ShadowVideoView player = shadowOf((VideoView) dialog.findViewById(R.id.player));
        // The player is given the file's path as its video URI and is started at once.
        assertEquals(file.getPath(), player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    @Test
    public void anAudioPlaysOnALoopWithTimesAndASeekBar() throws Exception {
        File file = save(".mp3");
        // Registers a 65000 ms duration and a 50 ms preparation delay for this path with the
        // shadow player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(65000, 50));
        row(open(SCREENS[2]), 0).findViewById(R.id.img).performClick();
        AudioPlayDialog dialog = (AudioPlayDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(file.getPath(), ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        TextView current = dialog.findViewById(R.id.tvCurrentTime);
        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
        // 65000 ms is shown as 1:05 and about 3.2 s of playback as 0:03, so seconds are truncated.
        // The progress range leaves room for the preparation delay.
        assertEquals("1:05", ((TextView) dialog.findViewById(R.id.tvTotalTime)).getText().toString());
        assertEquals("0:03", current.getText().toString());
        assertEquals(65000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 3000 && seekBar.getProgress() <= 3200);
        // Calling the listener with fromUser true acts as a drag of the bar to 30 s, and the
        // player seeks there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, dialog.mediaPlayer.getCurrentPosition());
        // 30 s plus 40 s passes the 65 s end. The player is still playing and about 5 s in (70 −
        // 65), so it loops instead of stopping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertTrue(dialog.mediaPlayer.isPlaying());
        assertTrue(dialog.mediaPlayer.getCurrentPosition() < 10000);
        MediaPlayer mp = dialog.mediaPlayer;
        // The player is held before cancel. Cancelling closes the dialog and releases the player,
        // leaving it in the END state.
        dialog.cancel();
        assertFalse(dialog.isShowing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }
}
