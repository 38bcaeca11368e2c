/*
 * Walks a directory tree on external storage in the background and keeps files that decode as
 * images and pass size, age, path and shape filters, grouping their paths by last-modified date.
 * doInBackground picks the root from the scope argument and counts its files to get the progress
 * maximum. It then recurses through checkFileOfDirectory, which bumps the counters and fills the
 * shared date map through add. Each kept image publishes a ProgressData that onProgressUpdate
 * forwards to the handler. A snapshot of the live map goes out every 2000 visited files, and
 * onPostExecute sends the finished map.
 */
package com.belredor.photorecovery.asynctask

import android.content.Context
import android.graphics.BitmapFactory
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
import java.util.Date
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.NavigableMap

/**
 * @Class: ScanImagesAsyncTask
 * @Description: 扫描图片任务
 */
class ScanImagesAsyncTask(
    private val context: Context,
    private val handler: Handler?
) : AsyncTask<String, ProgressData, Map<String, List<ImageData>>>() {
    private val TAG = javaClass.name
    /**
     * Number of files kept as images so far, reported as ProgressData.count.
     */
    var imageLength = 0
    /**
     * Number of non-directory files visited, kept or not; it drives both the percentage and the
     * 2000-file snapshot.
     */
    var currentLength = 0
    var totalLength: Long = 0 //所有文件长度
    /**
     * Age window in days taken from params[1].
     */
    var _mTime = 0
    /**
     * Size bounds in bytes, compared with File.length(); a minimum of 0 turns the whole size
     * filter off.
     */
    var _mSizeMin = 0
    var _mSizeMax = 0

    // Groups are keyed by date string, sorted in descending order
    private val mImageGroup: NavigableMap<String, MutableList<ImageData>> =
            ConcurrentSkipListMap<String, MutableList<ImageData>> { key1, key2 -> key2.compareTo(key1) }

    /**
     * Appends data to the list for its date key, and creates a CopyOnWriteArrayList when the key
     * is absent or maps to null. The concurrent map and list types let the handler read the same
     * live map that the scan keeps adding to.
     */
    private fun add(lastModified: String, data: ImageData) {
        if (mImageGroup.containsKey(lastModified)) {
            val list: MutableList<ImageData>? = mImageGroup[lastModified]
            if (list != null) {
                list.add(data)
            } else {
                val newList: MutableList<ImageData> = CopyOnWriteArrayList()
                newList.add(data)
                mImageGroup[lastModified] = newList
            }
        } else {
            val list: MutableList<ImageData> = CopyOnWriteArrayList()
            list.add(data)
            mImageGroup[lastModified] = list
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
    }

    /**
     * Expects four arguments: the scan scope, the age window in days, then the minimum and maximum
     * file size. Indexing params[3] throws if fewer are passed.
     */
    override fun doInBackground(vararg params: String?): Map<String, List<ImageData>> {
        // A null argument becomes 0, and a non-numeric string makes toInt throw
        // NumberFormatException.
        _mTime = params[1]?.toInt() ?: 0
        _mSizeMin = params[2]?.toInt() ?: 0
        _mSizeMax = params[3]?.toInt() ?: 0
        val path: String
        // "all" scans the whole external storage root and two other names pick package folders
        // under Android/data. Anything else, null included, falls back to FileUtils.exportDir.
        if (params[0].equals("all", ignoreCase = true)) {
            path = Environment.getExternalStorageDirectory().absolutePath
        } else if (params[0].equals("wechat_images", ignoreCase = true)) {
            path =
                Environment.getExternalStorageDirectory().absolutePath + "/Android/data/com.tencent.mm"
        } else if (params[0].equals("qq_images", ignoreCase = true)) {
            path =
                Environment.getExternalStorageDirectory().absolutePath + "/Android/data/com.tencent.mobileqq"
        } else {
            path = FileUtils.exportDir
        }
        Log.e("scan model", path)
        // The count taken before scanning is the progress maximum; e.g. 500 files visited of 2000
        // counted gives 25 percent.
        totalLength = AppUtils.countFiles(File(path)).toLong()
        checkFileOfDirectory(getFileList(path))
        return mImageGroup
    }

    /**
     * Depth-first: a subdirectory is fully scanned before its later siblings, and a null listing
     * ends that branch.
     */
    private fun checkFileOfDirectory(files: Array<File>?) {
        if (null == files) {
            Log.i(TAG, "checkFileOfDirectory: scanner fileArr is null")
            return
        }
        for (file in files) {
            if (file.isDirectory) {
                checkFileOfDirectory(getFileList(file.path))
            } else {
                // Counted before any filter, so skipped files still advance progress.
                currentLength++
                if (currentLength % 2000 == 0 && !mImageGroup.isEmpty()) {
                    // Carries the live map itself, not a copy, under what = 2000.
                    val msg = Message.obtain()
                    msg.what = 2000
                    msg.obj = mImageGroup
                    if (handler != null) {
                        handler.sendMessage(msg)
                    }
                }
                // For example, with min 1024 and max 5000, an 800-byte file is skipped and a
                // 3000-byte file goes on.
                if (_mSizeMin != 0 && (file.length() < _mSizeMin || file.length() > _mSizeMax)) continue
                if (file.path.startsWith("/storage/emulated/0/DCIM/Camera/")) continue
                if (file.path.contains(FileUtils.exportDir)) continue
                if(file.path.contains("/icon_data/backup/")) continue
                try {
                    // The age comes from the file's creation date parsed as yyyy-MM-dd, while
                    // grouping later uses lastModified.
                    val resultDate: Date? = DateTimeUtils.stringToDate(
                        FileUtils.getFileCreateDate(file),
                        "yyyy-MM-dd"
                    )
                    // For example, with a 30-day window a file 45 days old is skipped and one 10
                    // days old is kept.
                    val days: Int = DateTimeUtils.daysBetween(resultDate, Date())
                    // Only the windows 7, 30 and 365 filter by age, dropping files that many days
                    // old or older. Any other value keeps files of every age.
                    if (_mTime == 7 && days >= 7 || _mTime == 30 && days >= 30 || _mTime == 365 && days >= 365) {
                        continue
                    }
                } catch (e: IOException) {
                    // A file whose date cannot be read is not filtered by age.
                    e.printStackTrace()
                }
                val options = BitmapFactory.Options()
                // A bounds-only decode reads the dimensions without allocating pixels; -1 means
                // BitmapFactory could not decode the file.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(file.path, options)
                if (options.outWidth == -1 || options.outHeight == -1) {
                    //不是图片
                    continue
                }
                // Runs after the decode check, so it only drops files with these suffixes that
                // still decoded as images.
                if (file.path.endsWith(".exo") || file.path.endsWith(".mp3") || file.path.endsWith(
                        ".mp4"
                    ) || file.path.endsWith(".pdf") || file.path.endsWith(
                        ".apk"
                    ) || file.path.endsWith(".txt") || file.path.endsWith(
                        ".doc"
                    ) || file.path.endsWith(".exi") || file.path.endsWith(
                        ".dat"
                    ) || file.path.endsWith(".m4a") || file.path.endsWith(
                        ".json"
                    ) || file.path.endsWith(
                        ".chck"
                    )
                ) {
                    continue
                }
                // Full decode: a square of at most 1000 px per side, e.g. 512x512, is skipped as
                // an icon, while 1080x1080 is kept; a null bitmap passes on.
                val bitmap = BitmapFactory.decodeFile(file.path)
                if (bitmap != null &&
                    (bitmap.width == bitmap.height && bitmap.width <= 1000)
                ) {
                    //图标
                    continue
                }
                // The following path checks skip files under these specific directories or with
                // this package name in their path.
                if (file.path.contains("/qzone/zip_cache/qboss_banner_")) {
                    continue
                }
                if (file.path.contains("/Tencent/MobileQQ/pddata/app/offline/html5/")) {
                    continue
                }
                if (file.path.contains("/Tencent/MobileQQ/newpoke")) {
                    continue
                }
                if (file.path.contains("/Tencent/MobileQQ/.vipicon")) {
                    continue
                }
                if (file.path.contains("/Tencent/MobileQQ/.apollo")) {
                    continue
                }
                if (file.path.contains("com.tencent.qqlive")) {
                    continue
                }
                imageLength++
                val progressData = ProgressData()
                progressData.count = imageLength
                progressData.max = totalLength.toInt()
                // For example, 300 files visited of 1200 gives 25.
                progressData.progress =
                    (currentLength.toDouble() / progressData.max.toDouble() * 100).toInt()
                publishProgress(progressData)
                // Dates go in as the map's keys, which it orders by descending string comparison.
                add(DateFormatter.formatDate(file.lastModified()), ImageData(file.path, false))
            }
        }
    }

    private fun getFileList(path: String): Array<File>? {
        val file = File(path)
        return if (file.isDirectory) {
            file.listFiles()
        } else null
    }

    /**
     * Runs on the main thread and forwards the single ProgressData passed by publishProgress under
     * what = 3000.
     */
    override fun onProgressUpdate(vararg progressData: ProgressData) {
        if (handler != null) {
            val msg = Message.obtain()
            msg.what = 3000
            msg.obj = progressData[0]
            handler.sendMessage(msg)
        }
    }

    /**
     * result is the same mImageGroup returned by doInBackground, sent under what = 1000.
     */
    override fun onPostExecute(result: Map<String, List<ImageData>>) {
        if (handler != null) {
            val msg = Message.obtain()
            msg.what = 1000
            msg.obj = result
            handler.sendMessage(msg)
        }
        super.onPostExecute(mImageGroup)
    }
}
