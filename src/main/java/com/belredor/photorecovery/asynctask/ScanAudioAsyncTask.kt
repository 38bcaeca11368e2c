/*
 * Scans a storage directory tree on a background thread and collects the paths of audio files,
 * grouped by last-modified date. doInBackground picks the root folder from params[0] and counts
 * its files to get a progress total. It then recurses through checkFileOfDirectory and
 * getFileList, filtering each file by size, age, location and media type, and stores matches
 * through add into mAudiosGroup. The handler gets a progress message (what 3000) per match, the
 * live map every 2000 files (what 2000), and the final map (what 1000). params must hold four
 * strings: the location, the age limit in days, and the minimum and maximum size in bytes.
 */
package com.belredor.photorecovery.asynctask

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.util.Log

import com.belredor.photorecovery.bean.ImageData
import com.belredor.photorecovery.bean.ProgressData
import com.belredor.photorecovery.utils.DateTimeUtils
import com.belredor.photorecovery.utils.FileUtils
import app.common.AppUtils
import app.util.DateFormatter

import java.io.File
import java.io.IOException
import java.util.Comparator
import java.util.Date
import java.util.NavigableMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The handler may be null, in which case results are only returned from doInBackground and nothing
 * is posted.
 */
class ScanAudioAsyncTask(private val context: Context, private val handler: Handler?) : AsyncTask<String, ProgressData, Map<String, List<ImageData>>>() {
    private val TAG = this.javaClass.name
    // Groups are keyed by date string, newest first
    private val mAudiosGroup: NavigableMap<String, MutableList<ImageData>> = ConcurrentSkipListMap(Comparator<String> { s1, s2 -> s2.compareTo(s1) })
    /**
     * Counts every regular file visited, including those later filtered out; it drives both the
     * 2000-file snapshot and the progress percentage.
     */
    var currentLength = 0
    /**
     * Used as the progress maximum and narrowed to Int when published.
     */
    var totalLength: Long = 0
    /**
     * Age limit in days; only 7, 30 and 365 filter anything.
     */
    var _mTime: Int = 0
    /**
     * Inclusive byte bounds: a file is kept when _mSizeMin <= length <= _mSizeMax, checked only if
     * _mSizeMin is nonzero.
     */
    var _mSizeMin: Int = 0
    var _mSizeMax: Int = 0

    /**
     * Appends to the date's group, creating a CopyOnWriteArrayList when the date is new, so the
     * map sent to the handler mid-scan can be iterated while this thread keeps adding.
     */
    private fun add(lastModified: String, data: ImageData) {
        if (this.mAudiosGroup.containsKey(lastModified)) {
            val images = this.mAudiosGroup[lastModified]
            if (images != null) {
                images.add(data)
            } else {
                val newImages = CopyOnWriteArrayList<ImageData>()
                newImages.add(data)
                this.mAudiosGroup.put(lastModified, newImages)
            }
        } else {
            val images = CopyOnWriteArrayList<ImageData>()
            images.add(data)
            this.mAudiosGroup.put(lastModified, images)
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: String): Map<String, List<ImageData>> {
        var scanDir: String? = null
        // Each value goes through toInt, so a non-numeric string throws NumberFormatException.
        this._mTime = params[1]?.toInt() ?: 0
        this._mSizeMin = params[2]?.toInt() ?: 0
        this._mSizeMax = params[3]?.toInt() ?: 0
        // Values are matched ignoring case; any unrecognized value scans FileUtils.exportDir.
        if (params[0].equals("all", ignoreCase = true)) {
            scanDir = Environment.getExternalStorageDirectory().absolutePath
        } else if (params[0].equals("wechat_audio", ignoreCase = true)) {
            scanDir = Environment.getExternalStorageDirectory().absolutePath + "/Android/data/com.tencent.mm"
        } else if (params[0].equals("qq_audio", ignoreCase = true)) {
            scanDir = Environment.getExternalStorageDirectory().absolutePath + "/Android/data/com.tencent.mobileqq"
        } else {
            scanDir = FileUtils.exportDir
        }
        // Counted before the walk so that the percentage has a fixed denominator.
        this.totalLength = AppUtils.countFiles(File(scanDir)).toLong()
        val listFiles = this.getFileList(scanDir)
        this.checkFileOfDirectory(listFiles)
        return this.mAudiosGroup
    }

    /**
     * Recurses depth-first; a null array, from a non-directory or an unreadable folder, is only
     * logged.
     */
    private fun checkFileOfDirectory(files: Array<File>?) {
        if (files != null) {
            files
                    .asSequence()
                    .forEach {
                        if (it.isDirectory) {
                            this.checkFileOfDirectory(this.getFileList(it.path))
                        } else {
                            // For example, the 2000th and 4000th files each send one snapshot, and
                            // only when at least one match exists; the message carries the live
                            // map, not a copy.
                            currentLength++
                            if (currentLength % 2000 == 0) {
                                // 每计算一定数量（2000），直接返回消息到主界面并更新显示进度
                                if (!this.mAudiosGroup.isEmpty()) {
                                    val msg = Message.obtain()
                                    msg.what = 2000
                                    msg.obj = this.mAudiosGroup
                                    this.handler?.sendMessage(msg)
                                }
                            }
                            if (this._mSizeMin != 0) {
                                if (it.length() < this._mSizeMin || it.length() > this._mSizeMax)
                                    return@forEach
                            }
                            try {
                                // Age uses the creation date at day precision. A file created 10
                                // days ago is skipped when _mTime is 7 and kept when it is 30. If
                                // reading the date throws IOException, the file passes the age
                                // filter.
                                val createTime = FileUtils.getFileCreateDate(it)
                                val createDate = DateTimeUtils.stringToDate(createTime, "yyyy-MM-dd")
                                val now = Date()
                                val days = DateTimeUtils.daysBetween(createDate, now)
                                // Only 7, 30 and 365 limit by age; any other value keeps files of
                                // every age.
                                if (this._mTime == 7) {
                                    if (days >= 7) {
                                        return@forEach
                                    }
                                } else if (this._mTime == 30) {
                                    if (days >= 30) {
                                        return@forEach
                                    }
                                } else if (this._mTime == 365) {
                                    if (days >= 365) {
                                        return@forEach
                                    }
                                }
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }

                            // Files in the camera folder or the export folder are never reported,
                            // and neither are names ending in "mp3", which the check matches with
                            // no dot.
                            if (!it.path.startsWith("/storage/emulated/0/DCIM/Camera/") && !it.path.contains(FileUtils.exportDir)) {
                                if (!it.name.endsWith("mp3")) {
                                    val type: String? = AppUtils.getMediaType(context, Uri.parse(it.path))
                                    if (type != null && type.startsWith("audio")) {
                                        val progressData = ProgressData()
                                        ++audioLength
                                        progressData.count = audioLength
                                        progressData.max = totalLength.toInt()
                                        // For example, 500 files visited out of 2000 gives 25.
                                        progressData.progress = ((currentLength.toDouble() / progressData.max.toDouble() * 100.0).toInt())
                                        publishProgress(progressData)
                                        // Grouping uses the last-modified time, while the age
                                        // filter uses the creation date.
                                        add(DateFormatter.formatDate(it.lastModified()), ImageData(it.path, false))
                                    }
                                }
                            }
                        }
                    }
        } else {
            Log.i(TAG, "checkFileOfDirectory: scanner fileArr is null")
        }
    }

    /**
     * Number of matches so far, published as the progress count.
     */
    var audioLength = 0

    private fun getFileList(path: String): Array<File>? {
        val file = File(path)
        return if (file.isDirectory) file.listFiles() else null
    }

    /**
     * Runs on the main thread and forwards only the first ProgressData.
     */
    override fun onProgressUpdate(vararg values: ProgressData?) {
        if (this.handler != null) {
            val msg = Message.obtain()
            msg.what = 3000
            msg.obj = values[0]
            this.handler.sendMessage(msg)
        }
    }

    override fun onPostExecute(result: Map<String, List<ImageData>>) {
        if (this.handler != null) {
            val msg = Message.obtain()
            msg.what = 1000
            msg.obj = result
            this.handler.sendMessage(msg)
        }
        super.onPostExecute(this.mAudiosGroup)
    }
}
