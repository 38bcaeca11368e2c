/*
 * Plays the audio file at the given path in a centred, screen-wide dialog, with a seek bar and
 * elapsed and total time labels. The MediaPlayer prepares asynchronously. When it is ready, it
 * sets the bar's maximum to the duration in milliseconds, creates a runnable on the main-thread
 * handler that refreshes the bar and elapsed label every 100 ms, and starts playback, which
 * restarts from zero each time it ends. mRunnable is null until preparation finishes. dismiss()
 * stops the polling before it stops and releases the player.
 */
package com.belredor.photorecovery.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belredor.photorecovery.R;

import java.io.IOException;

public class AudioPlayDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private String TAG = "FRED_AudioPlayDialog";
    private String path;

    private SeekBar mSeekBar;
    private TextView mTvCurrentTime, mTvTotalTime, mTvTitle;

    private MediaPlayer mMediaPlayer;
    /**
     * Bound to the main looper, so the polling runnable touches the views on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onPrepared runs, and null again after dismiss. The seek listener and dismiss()
     * both use it as a flag that the player is prepared.
     */
    private Runnable mRunnable;

    public AudioPlayDialog(Context context, String path) {
        super(context);
        this.context = context;
        this.path = path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_audio_play);
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mTvCurrentTime = (TextView) findViewById(R.id.tvCurrentTime);
        mTvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
        mTvTitle = findViewById(R.id.tvTitle);
        // Concatenating with "" shows the text "null" if no path was given.
        mTvTitle.setText(path + "");

        mMediaPlayer = new MediaPlayer();

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { //用户拖动进度条时跳转播放位置
                // mRunnable is set once the player is prepared; a drag before that seeks nothing.
                if (fromUser && mRunnable != null) {
                    // The bar's max is the duration in ms, so progress is a millisecond position
                    // the player can seek to directly.
                    mMediaPlayer.seekTo(progress);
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
            Log.e(TAG,path);
            // If this throws IOException, prepareAsync and the prepared listener are skipped, so
            // mRunnable stays null and the bar never moves.
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Captured by the completion listener below, which uses it to pin the bar at
                    // its end.
                    int duration = mMediaPlayer.getDuration();

                    mSeekBar.setMax(duration);
                    mTvTotalTime.setText(format(duration));

                    mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            int currentPosition = mMediaPlayer.getCurrentPosition();
                            mSeekBar.setProgress(currentPosition);
                            mTvCurrentTime.setText(format(currentPosition));
                            // Reposts itself, so it keeps running about every 100 ms until
                            // dismiss() removes it.
                            mHandler.postDelayed(this, 100);
                        }
                    };

                    mHandler.postDelayed(mRunnable, 100);

                    mMediaPlayer.seekTo(0);
                    mMediaPlayer.start();

                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Snaps the bar to the end, then restarts from 0, so the file loops
                            // until the dialog is dismissed.
                            mSeekBar.setProgress(duration);
                            mMediaPlayer.seekTo(0);
                            mMediaPlayer.start();
                        }
                    });

                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 设置窗体属性
        WindowManager.LayoutParams p = getWindow().getAttributes();  // 获取对话框当前的参数值
        p.gravity = Gravity.CENTER;
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕宽、高用
        p.width = d.widthPixels; // 宽度设置为屏幕宽度
        getWindow().setAttributes(p);     //设置生效
    }

    /**
     * Turns milliseconds into minutes:seconds without zero padding. For example, 65000 gives 65 s,
     * which becomes "1:5", and 125000 becomes "2:5".
     */
    private String format(int time) {
        int totalSeconds = time / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return minutes + ":" + seconds;
    }

    @Override
    public void dismiss() {
        // Polling stops first so no queued run calls getCurrentPosition on the player after
        // release().
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mRunnable = null;
        }
        mMediaPlayer.stop();
        mMediaPlayer.release();
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
    }
}
