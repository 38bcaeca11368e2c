/*
 * Plays an audio file inside a dialog that has a seek bar, time labels and pause, stop and exit
 * buttons. setAudio turns the source into an mp3 inside a temp folder next to it with JNI.convert,
 * reusing a converted file that already exists, and then hands it to play. play prepares the
 * shared MediaPlayer asynchronously. Once it is prepared, a runnable posted to mHandler every 100
 * ms mirrors the position into the seek bar and the current-time label, and playback loops at the
 * end. dismiss stops that loop and releases the player, so each dialog plays at most one file and
 * cannot be shown again.
 */
package com.belredor.photorecovery.widgets

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import com.ketian.android.silkv3.jni.JNI
import com.belredor.photorecovery.R
import app.common.AppUtils
import java.io.File

class PlayAudioDialog(context: Context) : Dialog(context, R.style.DefaultDialogStyle), View.OnClickListener {
    private val TAG = PlayAudioDialog::class.simpleName
    private val mView: View = (context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.dialog_play_audio, null, false)
    val mSeekBar: SeekBar = mView.findViewById<SeekBar>(R.id.seekBar)
    val mTvCurrentTime: TextView = mView.findViewById<TextView>(R.id.tvCurrentTime)
    val mTvTotalTime: TextView = mView.findViewById<TextView>(R.id.tvTotalTime)
    private val mBtnAudioPause: Button = mView.findViewById<Button>(R.id.audioPause)

    init {
        mView.findViewById<Button>(R.id.audioPause).setOnClickListener(this)
        mView.findViewById<Button>(R.id.audioStop).setOnClickListener(this)
        mView.findViewById<Button>(R.id.audioExit).setOnClickListener(this)

        setContentView(mView)
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so these exist only
     * after the first init block and are ready for the second one. Handler() binds to the current
     * thread's Looper, so the dialog must be built on a thread that has one.
     */
    val mHandler = Handler()
    val mMediaPlayer = MediaPlayer()
    /**
     * Stays null until the player is prepared and again after dismiss, and it doubles as the
     * "prepared" flag checked by the seek listener.
     */
    var mRunnable: Runnable? = null

    /**
     * For /x/a.amr the output is /x/temp/a.amr.mp3 and the intermediate file is
     * /x/temp/temp_a.amr.mp3. Playback starts only when convert returns 1, and the intermediate
     * file is deleted whatever the result. The method returns this so that calls can be chained.
     */
    fun setAudio(file: File): PlayAudioDialog {
        val dir = File(file.parent, "temp")
        if (!dir.exists()) dir.mkdir()
        val out = File(dir.absolutePath, "${file.name}.mp3")
        // An existing output is reused only while the source is still readable; otherwise the
        // conversion runs again and overwrites it.
        if (out.exists() && file.canRead()) {
            play(out)
        } else {
            //先转换
            val temp = File(dir.absolutePath, "temp_${file.name}.mp3")
            if (JNI.convert(file.absolutePath, out.absolutePath, temp.absolutePath) == 1) play(out)
            AppUtils.deleteFile(temp.path)
        }
        return this
    }

    private fun play(dest: File) {
        // setDataSource is only valid on a player in its initial state, so play must run at most
        // once per dialog.
        mMediaPlayer.setDataSource(dest.absolutePath)
        mMediaPlayer.prepareAsync()
        mMediaPlayer.setOnPreparedListener {
            val duration = mMediaPlayer.duration
            // The seek bar range is the duration in milliseconds, so progress values are player
            // positions and need no scaling.
            mSeekBar.max = duration
            mTvTotalTime.text = format(duration)
            mRunnable = object : Runnable {
                override fun run() {
                    val currentPosition = mMediaPlayer.currentPosition
                    mSeekBar.progress = currentPosition
                    mTvCurrentTime.text = format(currentPosition)
                    // The runnable reposts itself, so the 100 ms updates continue until dismiss
                    // removes it.
                    mHandler.postDelayed(this, 100)
                }
            }
            mHandler.postDelayed(mRunnable!!, 100)
            mMediaPlayer.seekTo(0)
            mMediaPlayer.start()

            // On completion the player rewinds and starts again, so playback loops until the user
            // stops or exits.
            mMediaPlayer.setOnCompletionListener {
                mSeekBar.progress = duration
                mMediaPlayer.seekTo(0)
                mMediaPlayer.start()
            }

        }
    }


    /**
     * 125000 ms gives 125 s and the text "2:5", because the seconds are not zero-padded.
     */
    fun format(duration: Int): String {
        val seconds = duration / 1000
        return "${seconds / 60}:${seconds % 60}"
    }

    init {
        mSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // mRunnable is set once the player is prepared; a drag before that seeks nothing.
                if (fromUser && mRunnable != null) mMediaPlayer.seekTo(progress)
            }

        })
        // Integer division happens before the multiply, so a 1080 px wide screen gives 1080 / 5 *
        // 4 = 864 px.
        val lp = window?.attributes
        lp?.gravity = Gravity.CENTER
        lp?.width = getDisplayMetrics(context)["width"]!! / 5 * 4
        window?.attributes = lp
    }

    /**
     * The context must be an Activity or the cast throws; an Activity without a window falls back
     * to 720 by 1080.
     */
    private fun getDisplayMetrics(context: Context): MutableMap<String, Int> {
        val map = mutableMapOf<String, Int>()
        if ((context as Activity).window != null) {
            val dm = context.resources.displayMetrics
            map["width"] = dm.widthPixels
            map["height"] = dm.heightPixels
        } else {
            map["width"] = 720
            map["height"] = 1080
        }
        return map
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Stop is a pause followed by a rewind to 0, with the pause button's label reset so
            // that the next tap resumes from the start.
            R.id.audioStop -> {
                mMediaPlayer.pause()
                mMediaPlayer.seekTo(0)
                mBtnAudioPause.text = "播放"
            }
            R.id.audioPause -> {
                // Toggles on the player's real state rather than the label, so the label follows
                // whatever state the player is in.
                if (mMediaPlayer.isPlaying) {
                    mMediaPlayer.pause()
                    (v as TextView).text = "播放"
                } else {
                    mMediaPlayer.start()
                    (v as TextView).text = "暂停"
                }
            }
            R.id.audioExit -> dismiss()
        }
    }

    /**
     * The update loop is removed before release so that the runnable never reads the position of a
     * released player.
     */
    override fun dismiss() {
        val runnable = mRunnable
        if (null != runnable) {
            mHandler.removeCallbacks(runnable)
            mRunnable = null
        }
        mMediaPlayer.stop()
        mMediaPlayer.release()
        super.dismiss()
    }

}
