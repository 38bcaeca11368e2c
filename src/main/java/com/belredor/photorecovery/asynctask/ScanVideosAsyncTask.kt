/*
 * Walks a directory tree on a background thread, keeps the files whose detected MIME type starts
 * with "video" and that pass the size, age and path filters, and groups their paths by their
 * formatted last-modified date. doInBackground reads the filter parameters, picks a root, counts
 * its files for the progress maximum, then recurses through checkFileOfDirectory, which feeds add
 * and publishProgress. Results reach the optional Handler as messages: what 3000 carries a
 * ProgressData for each video found, 2000 carries the growing group map every 2000 files, and 1000
 * carries the final map.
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

class ScanVideosAsyncTask(
        private val context: Context,
        private val handler: Handler?) : AsyncTask<String, ProgressData, Map<String, List<ImageData>>>() {

    private val TAG = javaClass.name

    /**
     * The swapped comparator makes keys iterate in reverse natural string order. The map is
     * concurrent and its lists are copy-on-write because this same map object is handed to the
     * handler (what 2000) while the background thread keeps adding to it.
     */
    private val mVideosGroup: NavigableMap<String, MutableList<ImageData>> = ConcurrentSkipListMap<String, MutableList<ImageData>>(Comparator<String> { key1, key2 -> key2.compareTo(key1) })

    /**
     * currentLength counts every non-directory file visited, before any filter is applied.
     * totalLength is the file count of the chosen root and serves as the progress maximum.
     * videoLength counts the accepted videos.
     */
    var currentLength: Int = 0
    var totalLength: Long = 0
    var videoLength: Int = 0

    /**
     * These filter values are set from params in doInBackground. _mTime is in days, and the two
     * sizes are compared against File.length() in bytes.
     */
    var _mTime: Int = 0
    var _mSizeMin: Int = 0
    var _mSizeMax: Int = 0

    /**
     * Appends data to the list for its date key, creating a one-element list when the key is
     * absent or maps to null.
     */
    private fun add(lastModified: String, data: ImageData) {
        if (mVideosGroup.containsKey(lastModified)) {
            mVideosGroup[lastModified]?.add(data) ?: let {
                val list = CopyOnWriteArrayList<ImageData>()
                list.add(data)
                mVideosGroup[lastModified] = list
            }
        } else {
            val list = CopyOnWriteArrayList<ImageData>()
            list.add(data)
            mVideosGroup[lastModified] = list
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
    }

    /**
     * params must hold four values in order: source ("all", "wechat_video", "qq_video", anything
     * else meaning the export dir), day limit, minimum size, maximum size. Fewer than four throws,
     * and a non-numeric number throws NumberFormatException.
     */
    override fun doInBackground(vararg params: String): Map<String, List<ImageData>> {

        _mTime = params[1]?.toInt() ?: 0
        _mSizeMin = params[2]?.toInt() ?: 0
        _mSizeMax = params[3]?.toInt() ?: 0

        // The three named sources resolve under the external storage root. The match ignores case,
        // so "ALL" also selects the whole root.
        val dir: String = if (params[0].equals("all", ignoreCase = true)) {
            Environment.getExternalStorageDirectory().absolutePath
        } else if (params[0].equals("wechat_video", ignoreCase = true)) {
            Environment.getExternalStorageDirectory().absolutePath + "/Android/data/com.tencent.mm"
        } else if (params[0].equals("qq_video", ignoreCase = true)) {
            Environment.getExternalStorageDirectory().absolutePath + "/Android/data/com.tencent.mobileqq"
        } else {
            FileUtils.exportDir
        }

        // Counting first gives the percentage in checkFileOfDirectory a fixed denominator before
        // the recursive walk starts.
        totalLength = AppUtils.countFiles(File(dir)).toLong()
        checkFileOfDirectory(getFileList(dir))

        return mVideosGroup
    }

    /**
     * The recursion is depth-first: each subdirectory is listed and scanned before the next entry
     * of its parent. A null array, from a non-directory or a failed listing, ends that branch.
     */
    private fun checkFileOfDirectory(files: Array<File>?) {
        if (files == null) {
            Log.i(TAG, "checkFileOfDirectory: scanner fileArr is null")
            return
        }
        for (file in files) {
            if (file.isDirectory) {
                checkFileOfDirectory(getFileList(file.path))
            } else {
                // The counter rises before the filters run, so a snapshot goes out on the 2000th,
                // 4000th and each later multiple-of-2000 file visited, whether or not it passes. A
                // snapshot is sent only once at least one video has been grouped.
                if (++currentLength % 2000 == 0) {
                    if (!mVideosGroup.isEmpty()) {
                        val message = Message.obtain()
                        message.what = 2000
                        message.obj = mVideosGroup
                        handler?.sendMessage(message)
                    }
                }
                //size min
                if (_mSizeMin != 0) {
                    if (file.length() < _mSizeMin || file.length() > _mSizeMax) {
                        continue
                    }
                }
                //time
                try {
                    // Skips files whose creation date is at least _mTime days before today. Only
                    // 7, 30 and 365 filter; any other value keeps every file.
                    val date = DateTimeUtils.stringToDate(FileUtils.getFileCreateDate(file), "yyyy-MM-dd")
                    val days = DateTimeUtils.daysBetween(date, Date())
                    if ((_mTime == 7 && days >= 7) ||
                            (_mTime == 30 && days >= 30) ||
                            (_mTime == 365 && days >= 365)) {
                        continue
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                //不显示该路径数据
                if (file.path.startsWith("/storage/emulated/0/DCIM/Camera/") ||
                        file.path.contains(FileUtils.exportDir) ||
                        file.path.contains("com.zhihu.android")) {
                    continue
                }

                val uri = Uri.parse(file.path)
                // The MIME type comes from the path parsed as a Uri. A null result counts as not a
                // video.
                val mimeType = AppUtils.getMediaType(context, uri)

                if (mimeType != null && mimeType.startsWith("video")) {
                    val data = ProgressData()
                    videoLength++

                    data.count = videoLength
                    data.max = totalLength.toInt()
                    // Gives the percent of files visited so far: with 500 of 2000 files seen,
                    // 500.0 / 2000.0 * 100 gives 25.
                    data.progress = ((currentLength.toDouble() / data.max.toDouble()) * 100).toInt()

                    publishProgress(data)

                    add(DateFormatter.formatDate(file.lastModified()), ImageData(file.path, false))
                }
            }
        }

    }

    /**
     * Returns the directory's children, or null for a plain file or a missing path. listFiles can
     * itself return null.
     */
    private fun getFileList(path: String): Array<File>? {
        val file = File(path)
        return if (file.isDirectory) {
            file.listFiles()
        } else {
            null
        }
    }

    /**
     * Runs on the main thread for each publishProgress call and forwards the first ProgressData as
     * what 3000.
     */
    override fun onProgressUpdate(vararg values: ProgressData) {
        handler?.let {
            val message = Message.obtain()
            message.what = 3000
            message.obj = values[0]
            it.sendMessage(message)
        }
    }

    /**
     * Sends the final map as what 1000. videosGroup is the same object as mVideosGroup, since
     * doInBackground returns it.
     */
    override fun onPostExecute(videosGroup: Map<String, List<ImageData>>) {
        handler?.let {
            val message = Message.obtain()
            message.what = 1000
            message.obj = videosGroup
            it.sendMessage(message)
        }
        super.onPostExecute(mVideosGroup)
    }
}
