/*
 * Plays one audio file inside a centered, full-width dialog. The file path is also shown as the
 * title, and the dialog has a seek bar and elapsed/total time labels. onCreate binds the views,
 * creates the MediaPlayer and prepares it asynchronously. The prepared callback sizes the seek bar
 * to the duration in milliseconds, starts a 100 ms polling runnable on the main-looper handler and
 * starts playback, which restarts from zero each time it completes. Dragging the seek bar seeks
 * the player. dismiss cancels the polling before stopping and releasing the player, and it relies
 * on onCreate having created mediaPlayer.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belredor.photorecovery.R;

import java.io.IOException;

public class AudioPlayDialog extends Dialog implements View.OnClickListener {
    public String tag = "NOVA_" + AudioPlayDialog.class.getSimpleName();
    public Context context;
    public String filePath;
    public TextView titleView;
    public SeekBar seekBar;
    public MediaPlayer mediaPlayer;
    public TextView currentTimeView;
    public TextView totalTimeView;
    /**
     * Bound to the main looper so the polling runnable updates the seek bar and labels on the UI
     * thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only once the player is prepared and cleared in dismiss; while null, no polling is
     * scheduled.
     */
    public Runnable progressUpdater;

    /**
     * filePath is used both as the MediaPlayer data source and as the visible title text.
     */
    public AudioPlayDialog(Context context, String filePath) {
        super(context);
        this.context = context;
        this.filePath = filePath;
    }

    /**
     * No view registers this dialog as its listener, so this handler does nothing.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void dismiss() {
        // Pending callbacks must go before the player is released; otherwise a queued run would
        // call getCurrentPosition on a released player.
        if (progressUpdater != null) {
            handler.removeCallbacks(progressUpdater); // Remove pending callbacks
            progressUpdater = null;
        }
        mediaPlayer.stop();
        mediaPlayer.release();
        super.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_audio_play);
        seekBar = findViewById(R.id.seekBar);
        currentTimeView = findViewById(R.id.tvCurrentTime);
        totalTimeView = findViewById(R.id.tvTotalTime);
        titleView = findViewById(R.id.tvTitle);
        // String.valueOf renders a null path as the text "null" rather than throwing.
        titleView.setText(String.valueOf(filePath));

        mediaPlayer = new MediaPlayer();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress is in milliseconds because the max is set to the duration, so it
                    // can be passed straight to seekTo.
                    mediaPlayer.seekTo(progress); // Seek to the user's selected position
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        try {
            // If setDataSource throws IOException, the catch below only prints the trace, and the
            // dialog stays open with the seek bar and times unset.
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    int duration = mediaPlayer.getDuration(); // Total duration in milliseconds
                    // With max equal to the duration, each seek bar unit is one millisecond: a
                    // 125000 ms clip gives max 125000.
                    seekBar.setMax(duration);
                    totalTimeView.setText(formatTime(duration)); // Display total duration
                    // Update SeekBar and current time as the audio plays
                    progressUpdater = new Runnable() {
                        @Override
                        public void run() {
                            int currentPosition = mediaPlayer.getCurrentPosition();
                            seekBar.setProgress(currentPosition);
                            currentTimeView.setText(formatTime(currentPosition)); // Display current position
                            // The runnable reposts itself, so polling continues until dismiss
                            // removes it.
                            handler.postDelayed(this, 100); // Update every 100ms
                        }
                    };
                    handler.postDelayed(progressUpdater, 100);

                    // Rewinding before start makes playback begin at zero even if a seek happened
                    // during preparation.
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                    // 监听播放完成事件
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // 播放完成后，更新seekBar
                            seekBar.setProgress(duration);

                            // 重新开始播放
                            mediaPlayer.seekTo(0);
                            mediaPlayer.start();
                        }
                    });
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        // The width is set to the full screen width in pixels after setContentView, so the layout
        // applies before the window is resized.
        lp.width = context.getResources().getDisplayMetrics().widthPixels;
        getWindow().setAttributes(lp);
    }

    // Helper method to format milliseconds to minutes:seconds
    private String formatTime(int milliseconds) {
        // Minutes are not capped: 125000 ms gives "2:05", 3725000 ms gives "62:05".
        int seconds = milliseconds / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        // Seconds are zero-padded to two digits, but minutes are not padded.
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
