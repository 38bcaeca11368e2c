/*
 * Walks external storage recursively and collects video files grouped by a day key. Before the
 * walk, run counts every file to set totalCount. Each non-directory file then passes filters on
 * size, modification time, app path marker, a fixed list of excluded paths and extension.
 * AppUtils.getMediaType must finally report a video MIME type. Progress goes to the optional
 * handler: code 3000 with a ProgressData for each video, and code 2000 with the live videosByDate
 * map during and after the walk. A final 4000 follows the last 2000. appFilter and timeFilter are
 * called with equals and must be non-null; fileSizeFilter may be null.
 */
package app.scan;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import app.common.AppUtils;
import app.util.AppConfig;
import app.util.DateFormatter;
import app.util.DateUtils;

import com.belredor.photorecovery.bean.ProgressData;
import com.belredor.photorecovery.bean.VideoData;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoScanner implements Runnable {
    public Context context;
    public Handler handler;
    /**
     * Number of files accepted as video so far.
     */
    public int videoCount;
    /**
     * Non-directory files visited, counted before any filter, so rejected files still advance it.
     */
    public int fileCount;
    /**
     * Total from AppUtils.countFiles, set in run before scanning starts; it stays 0 if scanFiles
     * is called directly.
     */
    public int totalCount;
    /**
     * Concurrent map with copy-on-write lists, because the same map object is sent to the
     * handler's thread while this thread keeps adding to it.
     */
    public Map<String, List<VideoData>> videosByDate;
    public String appFilter;
    public String fileSizeFilter;
    public String timeFilter;

    public VideoScanner(String appFilter, String fileSizeFilter, String timeFilter, Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.videoCount = 0;
        this.fileCount = 0;
        this.totalCount = 0;
        this.videosByDate = new ConcurrentHashMap<>();
        this.appFilter = appFilter;
        this.fileSizeFilter = fileSizeFilter;
        this.timeFilter = timeFilter;
    }

    public final void scanFiles(File[] files) {
        // listFiles yields null for a non-directory or an unreadable one, and that is treated as
        // empty.
        if (files == null) return;

        for (File file : files) {
            if (file.isDirectory()) {
                // Recursion depth follows the directory depth; directories themselves are never
                // counted.
                scanFiles(listFiles(file.getPath()));
                continue;
            }

            fileCount++;
            // A snapshot is sent on every even fileCount (2, 4, 6 and so on) once at least one
            // video has been found, rejected files included.
            if (fileCount % 2 == 0 && !videosByDate.isEmpty() && handler != null) {
                Message msg1 = Message.obtain();
                msg1.what = 2000;
                msg1.obj = videosByDate;
                handler.sendMessage(msg1);
            }

            // 文件大小过滤
            if (fileSizeFilter == null) {
                // With no size filter, the 100–500 KB band of sizeFilters[2] applies. Bounds are
                // inclusive: 100 * 1024 = 102400 bytes passes, 102399 does not.
                if (file.length() < 100 * 1024 || file.length() > 500 * 1024) continue;
            } else {
                // sizeFilters[0] requires at least 10 * 1024 = 10240 bytes, with no upper bound.
                if (fileSizeFilter.equals(AppConfig.sizeFilters[0])) {
                    if (file.length() < 10 * 1024) continue;
                } else if (fileSizeFilter.equals(AppConfig.sizeFilters[1])) {
                    // Inclusive band: 10240 to 102400 bytes.
                    if (file.length() < 10 * 1024 || file.length() > 100 * 1024) continue;
                } else if (fileSizeFilter.equals(AppConfig.sizeFilters[2])) {
                    if (file.length() < 100 * 1024 || file.length() > 500 * 1024) continue;
                } else if (fileSizeFilter.equals(AppConfig.sizeFilters[3])) {
                    // Inclusive band: 512000 to 1024000 bytes.
                    if (file.length() < 500 * 1024 || file.length() > 1000 * 1024) continue;
                } else if (fileSizeFilter.equals(AppConfig.sizeFilters[4])) {
                    // Minimum 1000 * 1024 = 1024000 bytes, with no upper bound.
                    if (file.length() < 1000 * 1024) continue;
                } else {
                    // A non-null value that matches no listed filter requires at least 300 * 1024
                    // = 307200 bytes.
                    if (file.length() < 300 * 1024) continue;
                }
            }

            // 时间过滤
            long modifiedSeconds = file.lastModified() / 1000;
            // Times are compared in whole seconds. dateFilters[0], or any value not listed, sets no
            // time limit.
            if (timeFilter.equals(AppConfig.dateFilters[1])) {
                // The cutoff is seven days before now in whole seconds; older files are skipped.
                if (modifiedSeconds < (DateUtils.addDays(new Date(), -7).getTime() / 1000)) continue;
            } else if (timeFilter.equals(AppConfig.dateFilters[2])) {
                // The same as above, with a 30-day window.
                if (modifiedSeconds < (DateUtils.addDays(new Date(), -30).getTime() / 1000)) continue;
            } else if (timeFilter.equals(AppConfig.dateFilters[3])) {
                // The cutoff is January 1 of the current year, built from the year string and
                // parsed back by DateUtils.
                Date yearStart = DateUtils.parseDate(DateUtils.formatYear(new Date()) + "-01-01", "yyyy-MM-dd");
                if (modifiedSeconds < (yearStart.getTime() / 1000)) continue;
            }

            // 应用过滤
            if (appFilter.equals(AppConfig.albumFilters[1])) {
                // Matching is case-insensitive over the whole path, so a directory name alone
                // qualifies a file. albumFilters[1] to [5] keep only paths with their marker; any
                // unlisted value sets no app filter.
                if (!file.getPath().toUpperCase().contains("whatsapp".toUpperCase())) continue;
            } else if (appFilter.equals(AppConfig.albumFilters[2])) {
                // Case-insensitive path match, as described for albumFilters[1].
                if (!file.getPath().toUpperCase().contains("facebook".toUpperCase())) continue;
            } else if (appFilter.equals(AppConfig.albumFilters[3])) {
                if (!file.getPath().toUpperCase().contains("com.tencent.mm".toUpperCase())) continue;
            } else if (appFilter.equals(AppConfig.albumFilters[4])) {
                if (!file.getPath().toUpperCase().contains("com.tencent.mobileqq".toUpperCase())) continue;
            } else if (appFilter.equals(AppConfig.albumFilters[5])) {
                if (!file.getPath().toUpperCase().contains("telegram".toUpperCase())) continue;
            } else if (appFilter.equals(AppConfig.albumFilters[6])) {
                // albumFilters[6] is the complement: it drops any path carrying one of the five
                // markers above.
                if (file.getPath().toUpperCase().contains("whatsapp".toUpperCase()) ||
                        file.getPath().toUpperCase().contains("facebook".toUpperCase()) ||
                        file.getPath().toUpperCase().contains("com.tencent.mm".toUpperCase()) ||
                        file.getPath().toUpperCase().contains("com.tencent.mobileqq".toUpperCase()) ||
                        file.getPath().toUpperCase().contains("telegram".toUpperCase())) {
                    continue;
                }
            }

            // 其他过滤条件
            if (file.getPath().startsWith("/storage/emulated/0/DCIM/Camera/")) continue;
            // Unlike the app markers, these exclusions are case-sensitive; the camera folder is
            // matched only as this exact prefix.
            if (file.getPath().contains("/icon_data/backup/")) continue;
            if (file.getPath().contains("/qzone/zip_cache/qboss_banner_")) continue;
            if (file.getPath().contains("/Tencent/MobileQQ/pddata/app/offline/html5/")) continue;
            if (file.getPath().contains("/Tencent/MobileQQ/newpoke")) continue;
            if (file.getPath().contains("/Tencent/MobileQQ/.vipicon")) continue;
            if (file.getPath().contains("/Tencent/MobileQQ/.apollo")) continue;
            // A path with no dot at all is dropped early; the last-segment check below narrows
            // this to the file name.
            if (file.getPath().indexOf(".") == -1) continue;

            // lastSegment is the last path segment with its leading slash, e.g. "/clip.mp4". A dot
            // only in a directory name, as in "/a.b/clip", is rejected here.
            String lastSegment = file.getPath().substring(file.getPath().lastIndexOf("/"));
            if (lastSegment.indexOf(".") == -1) continue;
            // Paths containing this package name are excluded, whichever app filter is active.
            if (file.getPath().contains("com.tencent.qqlive")) continue;

            // The MIME type is looked up from a Uri built from the plain path; a null result skips
            // the file.
            String mimeType = AppUtils.getMediaType(context, Uri.parse(file.getPath()));
            if (mimeType != null) {
                if (mimeType.startsWith("video")) {
                    ProgressData pd = new ProgressData();
                    videoCount++;
                    pd.setCount(videoCount);
                    pd.setMax(totalCount);
                    // Progress is always the constant 3, and the max is the precounted total.
                    pd.setProgress(3);

                    if (handler != null) {
                        Message msg = Message.obtain();
                        msg.what = 3000;
                        msg.obj = pd;
                        // arg1 and arg2 let the receiver compute visited files over the total: 500
                        // and 2000 would mean one quarter walked.
                        msg.arg1 = fileCount;
                        msg.arg2 = totalCount;
                        handler.sendMessage(msg);
                    }

                    // Videos are grouped by the formatted modification time, so files from the
                    // same day share a list.
                    String dateKey = DateFormatter.formatDate(file.lastModified());
                    VideoData videoData = new VideoData(file.getPath(), false);

                    // An existing day list is appended to; a missing key starts a new
                    // copy-on-write list.
                    if (videosByDate.containsKey(dateKey)) {
                        List<VideoData> videos = videosByDate.get(dateKey);
                        if (videos != null) {
                            videos.add(videoData);
                        } else {
                            videos = new CopyOnWriteArrayList<>();
                            videos.add(videoData);
                        }
                        // When the list already existed, this put stores the same list again and
                        // changes nothing.
                        videosByDate.put(dateKey, videos);
                    } else {
                        List<VideoData> newList = new CopyOnWriteArrayList<>();
                        newList.add(videoData);
                        videosByDate.put(dateKey, newList);
                    }
                }
            }
        }
    }

    /**
     * Returns null when the path is not a directory; scanFiles treats that as nothing to scan.
     */
    public final File[] listFiles(String path) {
        File file = new File(path);
        if (!file.isDirectory()) return null;
        return file.listFiles();
    }

    @Override
    public void run() {
        // The counting pass walks the whole tree once before the scan, so storage is traversed
        // twice.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        totalCount = AppUtils.countFiles(file);
        scanFiles(listFiles(Environment.getExternalStorageDirectory().getAbsolutePath()));
        if (handler != null) {
            // The final 2000 carries the complete map, and the 4000 sent after it marks the end;
            // the handler's queue keeps that order.
            handler.sendMessage(handler.obtainMessage(2000, videosByDate));
            Message m = Message.obtain();
            m.what = 4000;
            handler.sendMessage(m);
        }
    }
}
