/*
 * Checks PlayAudioDialog under Robolectric's ShadowMediaPlayer. For an .amr voice file, the dialog
 * is expected to play an MP3 named <name>.mp3 in a temp folder beside it. The first test supplies
 * that MP3 with a 65000 ms duration and drives pause, seek, stop and exit. The second supplies
 * only a temp_ file and expects nothing to be played and that file to be removed.
 */
package com.belredor.photorecovery.widgets;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Button;

import com.belredor.photorecovery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayAudioDialogTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private File file(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // Three bytes suffice because ShadowMediaPlayer takes the duration from the registered
        // MediaInfo, not from the file's contents.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    @Test
    public void playsTheMp3OfAVoiceFileWithPauseStopAndSeek() throws Exception {
        File voice = file("voice/msg_1.amr");
        File mp3 = file("voice/temp/msg_1.amr.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
        PlayAudioDialog dialog = new PlayAudioDialog(activity).setAudio(voice);
        dialog.show();
        shadowOf(getMainLooper()).idle();
        MediaPlayer player = dialog.getMMediaPlayer();
        assertTrue(player.isPlaying());
        // 65000 ms is 1 minute 5 seconds, shown as 1:5.
        assertEquals("1:5", dialog.getMTvTotalTime().getText().toString());

        Button pause = dialog.findViewById(R.id.audioPause);
        pause.performClick();
        assertFalse(player.isPlaying());
        // Each click toggles playback and the label: paused shows 播放, playing shows 暂停.
        assertEquals("播放", pause.getText().toString());
        pause.performClick();
        assertTrue(player.isPlaying());
        assertEquals("暂停", pause.getText().toString());

        // A right key moves a seek bar by its key step, which by default is a twentieth of its
        // max; with a max of 65000 that is 3250, and playing time may add more.
        dialog.getMSeekBar().onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(getMainLooper()).idle();
        assertTrue(player.getCurrentPosition() >= 3250);

        dialog.findViewById(R.id.audioStop).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
        assertEquals("播放", pause.getText().toString());

        dialog.findViewById(R.id.audioExit).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aVoiceFileTheDecoderRefusesIsNotPlayed() throws Exception {
        File voice = file("voice/msg_2.amr");
        File temp = file("voice/temp/temp_msg_2.amr.mp3");
        PlayAudioDialog dialog = new PlayAudioDialog(activity).setAudio(voice);
        shadowOf(getMainLooper()).idle();
        // The MP3 that a conversion would write is absent and the temp_ file has been deleted; the
        // player was never given a source, so it stays IDLE.
        assertFalse(new File(temp.getParent(), "msg_2.amr.mp3").exists());
        assertFalse(temp.exists());
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(dialog.getMMediaPlayer()).getState());
    }
}
