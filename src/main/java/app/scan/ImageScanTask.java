/*
 * Walks the external storage tree on the calling thread and collects image files that pass size,
 * date and app-path filters and decode as bitmaps. Matches are grouped by formatted modification
 * date in a concurrent map of copy-on-write lists. run counts all files first, then feeds the root
 * listing to scanFiles, which recurses depth-first and keeps foundCount, fileCounter and the map
 * across levels. The handler gets a 3000 message per match and a 2000 message with the live map on
 * every even file count once the map is non-empty. When the walk ends it gets a last 2000 followed
 * by 4000.
 */
package app.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.belredor.photorecovery.bean.ImageData;
import com.belredor.photorecovery.bean.ProgressData;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.common.AppUtils;
import app.util.AppConfig;
import app.util.DateFormatter;
import app.util.DateUtils;

public class ImageScanTask implements Runnable {
    /**
     * Every send checks for null first, so the scan runs the same with no handler, just without
     * progress reports.
     */
    public Handler handler;
    /**
     * appFilter and dateFilter are dereferenced for every file that gets far enough, so they must
     * be set before run; sizeFilter may be null.
     */
    public String appFilter;
    public String sizeFilter;
    public String dateFilter;

    /**
     * Running count of accepted images, pre-incremented so the first match reports 1.
     */
    public int foundCount;
    /**
     * Counts each regular file reached, whether or not it is accepted.
     */
    public int fileCounter;
    /**
     * Filled by run before scanning and reported both as the maximum and as arg2 in progress
     * messages.
     */
    public int totalFiles;
    public Map<String, List<ImageData>> imagesByDate;

    public ImageScanTask(String appFilter, String sizeFilter, String dateFilter, Context context, Handler handler) {
        this.handler = handler;
        this.foundCount = 0;
        this.fileCounter = 0;
        this.totalFiles = 0;
        // This map object is posted in 2000 messages while this thread keeps writing to it, so it
        // is a concurrent map, and the lists inside it are copy-on-write lists.
        this.imagesByDate = new ConcurrentHashMap();
        this.appFilter = appFilter;
        this.sizeFilter = sizeFilter;
        this.dateFilter = dateFilter;
    }

    /**
     * Each directory entry recurses at once, so subfolders are finished before later siblings.
     * Each regular file goes through size, date, app-path, excluded-folder, name and extension
     * checks, then a bounds-only decode and a full decode.
     */
    public final void scanFiles(File[] files) {
        // Null arrives for a folder that cannot be listed, and also from run when the root is not
        // a directory.
        if(files == null) {
            return;
        }

        for(File file : files) {
            if(file.isDirectory()) {
                // The File is rebuilt from its path and checked again before listing. A folder
                // that stopped being a directory in between yields null, which the recursive call
                // ignores.
                File folder = new File(file.getPath());
                scanFiles(!folder.isDirectory() ? null : folder.listFiles());
            } else {
                fileCounter++;

                // This is checked before the current file is filtered, so a match found at file 5
                // is first posted with the map at file 6. Nothing is sent while the map is empty.
                if(fileCounter % 2 == 0 && !imagesByDate.isEmpty()) {
                    if(handler != null) {
                        final Message message = Message.obtain();
                        message.what = 2000;
                        message.obj = imagesByDate;
                        handler.sendMessage(message);
                    }
                }

                boolean isValidSize = false;
                // A null filter defaults to 100 to 500 KiB. sizeFilters[0] means 10 KiB or more; [1]
                // 10 to 100 KiB; [2] 100 to 500; [3] 500 to 1000; [4] 1000 KiB or more; any other
                // value 300 KiB or more. The bounds are inclusive, so exactly 512,000 bytes passes
                // both [2] and [3].
                if(sizeFilter == null) {
                    if(file.length() >= 100 * 1024 && file.length() <= 500 * 1024) {
                        isValidSize = true;
                    }
                } else {
                    if(sizeFilter.equals(AppConfig.sizeFilters[0])) {
                        if(file.length() >= 10 * 1024) {
                            isValidSize = true;
                        }
                    } else if(sizeFilter.equals(AppConfig.sizeFilters[1])) {
                        if(file.length() >= 10 * 1024 && file.length() <= 100 * 1024) {
                            isValidSize = true;
                        }
                    } else if(sizeFilter.equals(AppConfig.sizeFilters[2])) {
                        if(file.length() >= 100 * 1024 && file.length() <= 500 * 1024) {
                            isValidSize = true;
                        }
                    } else if(sizeFilter.equals(AppConfig.sizeFilters[3])) {
                        if(file.length() >= 500 * 1024 && file.length() <= 1000 * 1024) {
                            isValidSize = true;
                        }
                    } else if(sizeFilter.equals(AppConfig.sizeFilters[4])) {
                        if(file.length() >= 1000 * 1024) {
                            isValidSize = true;
                        }
                    } else {
                        if(file.length() >= 300 * 1024) {
                            isValidSize = true;
                        }
                    }
                }

                if(isValidSize) {
                    // Whole seconds; the date cutoffs below are also divided by 1000 before
                    // comparing.
                    final long fileTimestamp = (file.lastModified() / 1000);
                    boolean isValidDate = false;
                    // dateFilter must not be null. dateFilters[1] keeps the last 7 days, [2] the last
                    // 30 days, and [3] files since 1 January of the current year. Any other value
                    // keeps everything.
                    if(dateFilter.equals(AppConfig.dateFilters[1])) {
                        // The 7-day cutoff is read from the clock for each file, so during a long
                        // scan it moves forward. Files changed within the last 604,800 seconds
                        // pass.
                        if(fileTimestamp >= DateUtils.addDays(new Date(), -7).getTime() / 1000) {
                            isValidDate = true;
                        }
                    } else if(dateFilter.equals(AppConfig.dateFilters[2])) {
                        // Same rule over 30 days, which is 2,592,000 seconds.
                        if(fileTimestamp >= DateUtils.addDays(new Date(), -30).getTime() / 1000) {
                            isValidDate = true;
                        }
                    } else if(dateFilter.equals(AppConfig.dateFilters[3])) {
                        // The cutoff is 1 January, parsed from formatYear of today joined with
                        // -01-01 using the yyyy-MM-dd pattern.
                        String firstDayOfYear = DateUtils.formatYear(new Date()) + "-01-01";
                        if(fileTimestamp >= DateUtils.parseDate(firstDayOfYear, "yyyy-MM-dd").getTime() / 1000) {
                            isValidDate = true;
                        }
                    } else {
                        isValidDate = true;
                    }

                    if(isValidDate) {
                        boolean isValidApp = false;
                        // appFilter must not be null. albumFilters[1] to [5] each keep paths
                        // containing one fixed substring, compared case-insensitively. albumFilters[6]
                        // keeps paths containing none of the five, and any other value keeps all.
                        if(appFilter.equals(AppConfig.albumFilters[1])) {
                            isValidApp = file.getPath().toUpperCase().contains("whatsapp".toUpperCase());
                        } else if(appFilter.equals(AppConfig.albumFilters[2])) {
                            isValidApp = file.getPath().toUpperCase().contains("facebook".toUpperCase());
                        } else if(appFilter.equals(AppConfig.albumFilters[3])) {
                            isValidApp = file.getPath().toUpperCase().contains("com.tencent.mm".toUpperCase());
                        } else if(appFilter.equals(AppConfig.albumFilters[4])) {
                            isValidApp = file.getPath().toUpperCase().contains("com.tencent.mobileqq".toUpperCase());
                        } else if(appFilter.equals(AppConfig.albumFilters[5])) {
                            isValidApp = file.getPath().toUpperCase().contains("telegram".toUpperCase());
                        } else if(appFilter.equals(AppConfig.albumFilters[6])) {
                            if(!file.getPath().toUpperCase().contains("whatsapp".toUpperCase()) &&
                                    !file.getPath().toUpperCase().contains("facebook".toUpperCase()) &&
                                    !file.getPath().toUpperCase().contains("com.tencent.mm".toUpperCase()) &&
                                    !file.getPath().toUpperCase().contains("com.tencent.mobileqq".toUpperCase()) &&
                                    !file.getPath().toUpperCase().contains("telegram".toUpperCase())) {
                                isValidApp = true;
                            }
                        } else {
                            isValidApp = true;
                        }

                        // Beyond the app check, this drops paths starting with the fixed
                        // camera-folder prefix or lying inside several fixed cache and icon
                        // folders. A dot must also appear somewhere in the path.
                        if(isValidApp &&
                                !file.getPath().startsWith("/storage/emulated/0/DCIM/Camera/") &&
                                !file.getPath().contains("/icon_data/backup/") &&
                                !file.getPath().contains("/qzone/zip_cache/qboss_banner_") &&
                                !file.getPath().contains("/Tencent/MobileQQ/pddata/app/offline/html5/") &&
                                !file.getPath().contains("/Tencent/MobileQQ/newpoke") &&
                                !file.getPath().contains("/Tencent/MobileQQ/.vipicon") &&
                                !file.getPath().contains("/Tencent/MobileQQ/.apollo") &&
                                file.getPath().indexOf(".") != -1) {
                            String filePath = file.getPath();
                            // The substring from the last slash is the file name, so
                            // /pics.old/readme fails for lack of a dot in the name. The name must
                            // also not end with any listed non-image extension. endsWith is
                            // case-sensitive here, so NOTE.TXT still reaches the decode step.
                            if(filePath.substring(filePath.lastIndexOf("/")).indexOf(".") != -1 &&
                                    !file.getPath().contains("com.tencent.qqlive") &&
                                    !file.getPath().endsWith(".exo") &&
                                    !file.getPath().endsWith(".mp3") &&
                                    !file.getPath().endsWith(".mp4") &&
                                    !file.getPath().endsWith(".pdf") &&
                                    !file.getPath().endsWith(".apk") &&
                                    !file.getPath().endsWith(".txt") &&
                                    !file.getPath().endsWith(".doc") &&
                                    !file.getPath().endsWith(".exi") &&
                                    !file.getPath().endsWith(".dat") &&
                                    !file.getPath().endsWith(".m4a") &&
                                    !file.getPath().endsWith(".json") &&
                                    !file.getPath().endsWith(".chck")) {
                                // With inJustDecodeBounds set, decodeFile reads only the header
                                // and fills outWidth and outHeight without allocating pixels. Both
                                // stay -1 when BitmapFactory cannot read the file.
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(file.getPath(), options);
                                if(options.outWidth != -1 && options.outHeight != -1) {
                                    // Only files whose bounds were readable are decoded in full,
                                    // which loads every pixel of the image into memory.
                                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                                    // Square images up to 1000 pixels wide are dropped, so 512x512
                                    // and 1000x1000 fail. A 1080x1080 or 800x600 image is kept,
                                    // and so is a file whose full decode returns null.
                                    if(bitmap == null ||
                                            bitmap.getWidth() != bitmap.getHeight() ||
                                            bitmap.getWidth() > 1000) {
                                        // Progress is fixed at 3 on every match; count is the
                                        // match number and max is the total from run.
                                        ProgressData progressData = new ProgressData();
                                        progressData.setCount(++foundCount);
                                        progressData.setMax(totalFiles);
                                        progressData.setProgress(3);

                                        if(handler != null) {
                                            Message message = Message.obtain();
                                            // 3000 reports one match. arg1 is the number of files
                                            // visited so far, so the 40th file of 200 sends 40 and
                                            // 200.
                                            message.what = 3000;
                                            message.obj = progressData;
                                            message.arg1 = fileCounter;
                                            message.arg2 = totalFiles;
                                            handler.sendMessage(message);
                                        }

                                        // The group key is DateFormatter's string for the
                                        // modification time. It must not be null, because
                                        // ConcurrentHashMap refuses null keys.
                                        final String formattedDate = DateFormatter.formatDate(file.lastModified());
                                        ImageData imageData = new ImageData(file.getPath(), false);
                                        // A key already present gets the image appended to its
                                        // existing list, which is then put back under the same
                                        // key. A new key gets a one-element copy-on-write list.
                                        if(imagesByDate.containsKey(formattedDate)) {
                                            List<ImageData> imageList = imagesByDate.get(formattedDate);
                                            if(imageList != null) {
                                                imageList.add(imageData);
                                            } else {
                                                imageList = new CopyOnWriteArrayList<>();
                                                imageList.add(imageData);
                                            }
                                            imagesByDate.put(formattedDate, imageList);
                                        } else {
                                            List<ImageData> newList = new CopyOnWriteArrayList<>();
                                            newList.add(imageData);
                                            imagesByDate.put(formattedDate, newList);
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

    @Override
    public void run() {
        // Scanning starts at the primary external storage directory from Environment, and nothing
        // outside it is visited.
        String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // Counted before the walk, so every 3000 message already holds the final total.
        totalFiles = AppUtils.countFiles(new File(sdCardPath));
        File sdCardFile = new File(sdCardPath);
        File[] initialFiles;
        // A root that is not a directory leaves initialFiles null, so scanFiles returns at once
        // and only the final messages are sent.
        if(!sdCardFile.isDirectory()) {
            initialFiles = null;
        } else {
            initialFiles = sdCardFile.listFiles();
        }
        scanFiles(initialFiles);

        // The closing 2000 goes out even for an empty map, and 4000 follows it. A receiver can
        // therefore take 4000 as the end of the scan and the 2000 before it as the finished
        // result.
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(2000, imagesByDate));
            final Message message = Message.obtain();
            message.what = 4000;
            handler.sendMessage(message);
        }
    }
}
