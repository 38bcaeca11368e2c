/*
 * Walks external storage on the calling thread and finds image files that pass size, date,
 * album-path, extension and decode checks, reporting each step to the given Handler. run first
 * sets a total from FileUtils.getDirLength, then filterFiles recurses through directories using
 * getFiles. Each accepted file goes into imageMap, grouped by a string made from its modification
 * time. The Handler receives code 2000 with the live imageMap, code 3000 with a ProgressData for
 * each match, and code 4000 once the walk ends. Another thread can call setFlag(false) to end the
 * walk early, and the done message is still sent.
 */
package com.belredor.photorecovery.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belredor.photorecovery.bean.ImageData;
import com.belredor.photorecovery.bean.ProgressData;
import com.belredor.photorecovery.utils.Config;
import com.belredor.photorecovery.utils.DateTimeUtil;
import com.belredor.photorecovery.utils.DateUtil;
import com.belredor.photorecovery.utils.FileUtils;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScannerImageRunnable implements Runnable {
    private String TAG = "FRED_ScannerImageRunnable";
    private int index = 0;
    /**
     * Volatile because setFlag is called from another thread, and filterFiles reads it on every
     * loop pass.
     */
    private volatile boolean flag = true;
    private int imageLen;
    /**
     * Counts every regular file visited, matched or not; it drives the every-second-file group
     * update and is sent as arg1 of progress messages.
     */
    private int currentLen;
    /**
     * Set once in run before the walk starts and copied into every progress message as both the
     * max and arg2.
     */
    private int totalLen;
    private Context context;
    private Handler handler;
    /**
     * Concurrent types because this same map object is handed to the Handler while this thread
     * keeps adding to it.
     */
    private Map<String, List<ImageData>> imageMap;
    private String filter_album;
    private String filter_size;
    private String filter_date;

    public ScannerImageRunnable(String filter_album, String filter_size, String filter_date, Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.flag = true;
        this.imageLen = 0;
        this.currentLen = 0;
        this.totalLen = 0;
        this.imageMap = new ConcurrentHashMap<String, List<ImageData>>();
        this.filter_album = filter_album;
        this.filter_size = filter_size;
        this.filter_date = filter_date;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    @Override
    public void run() {
        Log.e(TAG, "ScannerImageRunnable");
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        Log.e(TAG, "path:" + path);
        // totalLen must be set before filterFiles runs, since every progress message copies it.
        int length = FileUtils.getDirLength(new File(path));
        totalLen = length;
        Log.e(TAG, "length:" + length);
        File[] files = getFiles(path);
        filterFiles(files);
        // Sent after filterFiles returns, whether the walk finished, was stopped by
        // setFlag(false), or the root could not be listed.
        onProgressDone();
    }

    /**
     * Returns null for a path that is not a directory, and listFiles itself returns null when a
     * directory cannot be read; filterFiles treats both cases as nothing to scan.
     */
    private File[] getFiles(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            return file.listFiles();
        }
        return null;
    }

    private void filterFiles(File[] files) {
        if (files == null) {
            Log.e(TAG, "filterFiles: scanner files[] is null");
            return;
        }
        for (File file : files) {
            // setFlag(false) stops the walk.
            if (!flag) {
                return;
            }
            if (file.isDirectory()) {
                // Depth first: the flag check above runs at every level of recursion, so a stop
                // makes each nested call return in turn.
                filterFiles(getFiles(file.getPath()));
            } else {
                currentLen++;
                // On every second file visited (the 2nd, 4th, 6th and so on) the whole map is
                // pushed as code 2000, but only once at least one match exists.
                if (currentLen % 2 == 0) {
                    if (!imageMap.isEmpty()) {
                        onImageGroupUpdate();
                    }
                }
                // Size filter in bytes, with inclusive bounds. A null filter_size keeps 102400 to
                // 512000 bytes. Config.sizes[0] keeps at least 10240; [1] keeps 10240 to 102400;
                // [2] keeps 102400 to 512000; [3] keeps 512000 to 1024000; [4] keeps at least
                // 1024000. Any other value keeps at least 307200. For example, a 204800-byte file
                // passes with a null filter but fails [1].
                if (filter_size == null ? file.length() >= 100 * 1024 && file.length() <= 500 * 1024 : filter_size.equals(Config.sizes[0]) ? file.length() >= 10 * 1024 : filter_size.equals(Config.sizes[1]) ? file.length() >= 10 * 1024 && file.length() <= 100 * 1024 : filter_size.equals(Config.sizes[2]) ? file.length() >= 100 * 1024 && file.length() <= 500 * 1024 : filter_size.equals(Config.sizes[3]) ? file.length() >= 500 * 1024 && file.length() <= 1000 * 1024 : filter_size.equals(Config.sizes[4]) ? file.length() >= 1000 * 1024 : file.length() >= 300 * 1024) {

                    // Converted to seconds to match the cutoffs below, which are also divided by
                    // 1000.
                    long time = file.lastModified() / 1000;
                    // Config.dates[1] keeps files modified in the last 7 days, [2] the last 30
                    // days, and [3] files from January 1 of the current year onward; any other
                    // value accepts every date. For example, with [1], a file changed 3 days ago
                    // passes and one changed 10 days ago does not.
                    if (filter_date.equals(Config.dates[1]) ? time >= DateTimeUtil.dateIncreaseByDay(new Date(), -7).getTime() / 1000 : filter_date.equals(Config.dates[2]) ? time >= DateTimeUtil.dateIncreaseByDay(new Date(), -30).getTime() / 1000 : filter_date.equals(Config.dates[3]) ? time >= DateTimeUtil.stringToDate(DateTimeUtil.getYear(new Date()) + "-01-01", "yyyy-MM-dd").getTime() / 1000 : true) {

                        // Config.albums[1] to [5] each require one fixed substring in the path,
                        // compared in upper case so letter case does not matter. albums[6]
                        // requires that none of those five appear, and any other value accepts
                        // every path.
                        if (filter_album.equals(Config.albums[1]) ? file.getPath().toUpperCase().contains("whatsapp".toUpperCase()) : filter_album.equals(Config.albums[2]) ? file.getPath().toUpperCase().contains("facebook".toUpperCase()) : filter_album.equals(Config.albums[3]) ? file.getPath().toUpperCase().contains("com.tencent.mm".toUpperCase()) : filter_album.equals(Config.albums[4]) ? file.getPath().toUpperCase().contains("com.tencent.mobileqq".toUpperCase()) : filter_album.equals(Config.albums[5]) ? file.getPath().toUpperCase().contains("telegram".toUpperCase()) : filter_album.equals(Config.albums[6]) ? !file.getPath().toUpperCase().contains("whatsapp".toUpperCase()) && !file.getPath().toUpperCase().contains("facebook".toUpperCase()) && !file.getPath().toUpperCase().contains("com.tencent.mm".toUpperCase()) && !file.getPath().toUpperCase().contains("com.tencent.mobileqq".toUpperCase()) && !file.getPath().toUpperCase().contains("telegram".toUpperCase()) : true) {
                            // Each empty branch rejects the file: anything under the primary
                            // camera folder or containing one of these fixed directory substrings
                            // is skipped.
                            if (file.getPath().startsWith("/storage/emulated/0/DCIM/Camera/")) {

                            } else if (file.getPath().contains("/icon_data/backup/")) {

                            } else if (file.getPath().contains("/qzone/zip_cache/qboss_banner_")) {

                            } else if (file.getPath().contains("/Tencent/MobileQQ/pddata/app/offline/html5/")) {

                            } else if (file.getPath().contains("/Tencent/MobileQQ/newpoke")) {

                            } else if (file.getPath().contains("/Tencent/MobileQQ/.vipicon")) {

                            } else if (file.getPath().contains("/Tencent/MobileQQ/.apollo")) {

                            } else if (file.getPath().indexOf(".") != -1) {
                                String name = file.getPath();
                                // name keeps the leading slash of the last segment, so the dot
                                // test applies to the file name alone: /a.b/file passes the
                                // full-path test above but fails here.
                                name = name.substring(name.lastIndexOf("/"));
                                if (name.indexOf(".") != -1) {
                                    // The empty branches reject one fixed path substring and a
                                    // list of non-image extensions; the extension test is
                                    // case-sensitive, so a file ending in .MP3 is not rejected
                                    // here and goes on to the decode check.
                                    if (file.getPath().contains("com.tencent.qqlive")) {

                                    } else if (file.getPath().endsWith(".exo") || file.getPath().endsWith(".mp3") || file.getPath().endsWith(".mp4") || file.getPath().endsWith(".pdf") || file.getPath().endsWith(".apk") || file.getPath().endsWith(".txt") || file.getPath().endsWith(".doc") || file.getPath().endsWith(".exi") || file.getPath().endsWith(".dat") || file.getPath().endsWith(".m4a") || file.getPath().endsWith(".json") || file.getPath().endsWith(".chck")) {
                                    } else {
                                        BitmapFactory.Options mOptions = new BitmapFactory.Options();
                                        // A bounds-only decode reads the dimensions without
                                        // building pixels; an outWidth or outHeight of -1 means
                                        // the file could not be decoded, and it is skipped.
                                        mOptions.inJustDecodeBounds = true;
                                        BitmapFactory.decodeFile(file.getPath(), mOptions);
                                        if (mOptions.outWidth != -1 && mOptions.outHeight != -1) {
                                            // The full decode decides the square rule below; if it
                                            // returns null, the file still counts, because its
                                            // bounds were readable.
                                            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                                            if (bitmap != null) {
                                                // Square images count only when their side exceeds
                                                // 1000 pixels, while non-square ones always count:
                                                // 1200x1200 and 800x600 are added, but 800x800 is
                                                // not.
                                                if (bitmap.getWidth() == bitmap.getHeight()) {
                                                    if (bitmap.getWidth() > 1000) {
                                                        // 回调进度
                                                        ProgressData progressData = new ProgressData();
                                                        // Pre-increment, so the first match reports a count
                                                        // of 1; the same increment appears in each of the
                                                        // three accepting branches.
                                                        progressData.setCount(++imageLen);
                                                        progressData.setMax(totalLen);
                                                        progressData.setProgress(3);
                                                        onProgressUpdate(progressData, currentLen, totalLen);
                                                        // Files whose modification times give the same
                                                        // string from DateUtil.millis2String share one list.
                                                        String key = DateUtil.millis2String(file.lastModified());
                                                        ImageData imageData = new ImageData(file.getPath(), false);
                                                        add(key, imageData);
                                                    }
                                                } else {
                                                    ProgressData progressData = new ProgressData();
                                                    progressData.setCount(++imageLen);
                                                    progressData.setMax(totalLen);
                                                    progressData.setProgress(3);
                                                    onProgressUpdate(progressData, currentLen, totalLen);
                                                    String key = DateUtil.millis2String(file.lastModified());
                                                    ImageData imageData = new ImageData(file.getPath(), false);
                                                    add(key, imageData);
                                                }
                                            } else {
                                                ProgressData progressData = new ProgressData();
                                                progressData.setCount(++imageLen);
                                                progressData.setMax(totalLen);
                                                progressData.setProgress(3);
                                                onProgressUpdate(progressData, currentLen, totalLen);
                                                String key = DateUtil.millis2String(file.lastModified());
                                                ImageData imageData = new ImageData(file.getPath(), false);
                                                add(key, imageData);
                                            }
                                        }

                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends to the list stored under key, creating a CopyOnWriteArrayList when the key is new;
     * the put stores the list back in every branch.
     */
    private void add(String key, ImageData imageData) {
        if (imageMap.containsKey(key)) {
            List<ImageData> list = imageMap.get(key);
            if (list != null) {
                list.add(imageData);
            } else {
                list = new CopyOnWriteArrayList<ImageData>();
                list.add(imageData);
            }
            imageMap.put(key, list);
        } else {
            List<ImageData> list = new CopyOnWriteArrayList<ImageData>();
            list.add(imageData);
            imageMap.put(key, list);
        }
    }


    /**
     * Sends the live map, not a copy, so the receiver also sees entries added after this message
     * was sent.
     */
    private void onImageGroupUpdate() {
        if (handler != null) {
            Message message = Message.obtain();
            message.what = 2000;
            message.obj = imageMap;
            handler.sendMessage(message);
        }
    }


    /**
     * arg1 carries the number of files visited and arg2 the total set in run.
     */
    private void onProgressUpdate(ProgressData progress, int position, int length) {
        if (handler != null) {
            Message message = Message.obtain();
            message.what = 3000;
            message.obj = progress;
            message.arg1 = position;
            message.arg2 = length;
            handler.sendMessage(message);
        }
    }


    private void onProgressDone() {
        if (handler != null) {
            Message message = Message.obtain();
            message.what = 4000;
            handler.sendMessage(message);
        }
    }
}
