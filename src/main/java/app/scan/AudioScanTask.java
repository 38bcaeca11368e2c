/*
 * Walks the whole external storage tree on the calling thread, picks audio files that pass the
 * size, date and app-path filters, and groups them by a formatted modification date in a
 * concurrent map of copy-on-write lists. run counts files first, then scanFiles recurses
 * depth-first through listFiles, sharing foundCount, fileCounter and the map across every level.
 * The handler gets a 3000 message for each match and a 2000 message carrying the live map on every
 * second file once something is found. At the end it gets one more 2000 followed by 4000.
 */
package app.scan;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.belredor.photorecovery.bean.AudioData;
import com.belredor.photorecovery.bean.ProgressData;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.util.AppConfig;
import app.util.DateFormatter;
import app.common.AppUtils;
import app.util.DateUtils;

public class AudioScanTask implements Runnable {
    /**
     * Each send is guarded, so with a null handler the scan still runs but reports nothing.
     */
    public Handler handler;
    /**
     * Used only to look up a file's media type through AppUtils.getMediaType.
     */
    public Context context;
    /**
     * appFilter and dateFilter are dereferenced with equals for every file that gets that far, so
     * both must be non-null before run; sizeFilter may be null.
     */
    public String appFilter;
    public String sizeFilter;
    public String dateFilter;

    /**
     * Number of accepted files so far. Each match pre-increments it, so the first match reports 1.
     */
    public int foundCount;
    /**
     * Counts every regular file visited, accepted or not, and decides which files trigger the
     * even-count 2000 sends.
     */
    public int fileCounter;
    /**
     * Set by run before the walk starts and reported as the maximum in each 3000 message.
     */
    public int totalFiles;
    public Map<String, List<AudioData>> audioByDate;

    public AudioScanTask(String appFilter, String sizeFilter, String dateFilter, Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.foundCount = 0;
        this.fileCounter = 0;
        this.totalFiles = 0;
        // This map object itself is posted in 2000 messages while this thread keeps writing to it,
        // so it is a concurrent map, and the lists stored inside it are copy-on-write lists.
        this.audioByDate = new ConcurrentHashMap();
        this.appFilter = appFilter;
        this.sizeFilter = sizeFilter;
        this.dateFilter = dateFilter;
    }

    /**
     * Depth-first walk of one directory listing. Subdirectories recurse at once, so each level of
     * the tree adds a stack frame. Each regular file passes size, date, app, excluded-path,
     * file-name, media-type and extension checks in that order.
     */
    public final void scanFiles(File[] files) {
        // A null array comes from listFiles on a non-directory or on a folder that cannot be
        // listed, and it means there is nothing to scan.
        if(files == null) {
            return;
        }

        for(File file : files) {
            if(file.isDirectory()) {
                scanFiles(listFiles(file.getPath()));
            } else {
                // Incremented before any filtering, so rejected files are counted too.
                fileCounter++;

                // This check runs before the current file is examined. If the first match is the
                // third file, the map is first posted when the fourth file is counted; nothing is
                // posted while the map is empty.
                if(fileCounter % 2 == 0 && !audioByDate.isEmpty()) {
                    if(handler != null) {
                        final Message message = Message.obtain();
                        message.what = 2000;
                        message.obj = audioByDate;
                        handler.sendMessage(message);
                    }
                }

                boolean isValidSize = false;
                // A null filter defaults to 100 to 500 KiB. sizeFilters[0] means 10 KiB or more; [1]
                // 10 to 100 KiB; [2] 100 to 500; [3] 500 to 1000; [4] 1000 KiB or more; any other
                // value 300 KiB or more. The bounds are inclusive, so exactly 102,400 bytes passes
                // both [1] and [2].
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
                    // Seconds since the epoch. Each cutoff below is also divided by 1000, so the
                    // comparisons drop milliseconds on both sides.
                    final long fileTimestamp = (file.lastModified() / 1000);
                    boolean isValidDate = false;
                    // dateFilter must not be null, since equals is called on it. dateFilters[1] keeps
                    // the last 7 days, [2] the last 30 days, and [3] files since 1 January of the
                    // current year. Any other value keeps everything.
                    if(dateFilter.equals(AppConfig.dateFilters[1])) {
                        // The cutoff is now minus 7 days, recomputed for each file. A file
                        // modified within the 604,800 seconds before that moment passes.
                        if(fileTimestamp >= DateUtils.addDays(new Date(), -7).getTime() / 1000) {
                            isValidDate = true;
                        }
                    } else if(dateFilter.equals(AppConfig.dateFilters[2])) {
                        if(fileTimestamp >= DateUtils.addDays(new Date(), -30).getTime() / 1000) {
                            isValidDate = true;
                        }
                    } else if(dateFilter.equals(AppConfig.dateFilters[3])) {
                        // Builds a string from formatYear of today plus -01-01 and parses it with
                        // the yyyy-MM-dd pattern; the resulting instant, in seconds, is the
                        // cutoff.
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
                        // containing one fixed substring, with both sides upper-cased so case is
                        // ignored. albumFilters[6] keeps paths containing none of the five, and any
                        // other value keeps all.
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

                        // After the app check, this drops paths starting with the fixed
                        // camera-folder prefix and paths inside several fixed cache and icon
                        // folders. The whole path must also contain a dot somewhere.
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
                            // The substring starts at the last slash, so the dot must be in the
                            // file name itself: /music.d/track passes the check above but fails
                            // here. Paths containing com.tencent.qqlive are also dropped.
                            if(filePath.substring(filePath.lastIndexOf("/")).indexOf(".") != -1 &&
                                    !file.getPath().contains("com.tencent.qqlive")) {
                                // The media type is looked up from a URI parsed from the raw path.
                                // Only results starting with audio go on, and a null result drops
                                // the file.
                                Uri uri = Uri.parse(file.getPath());
                                String mimeType = AppUtils.getMediaType(context, uri);
                                if(mimeType != null && mimeType.startsWith("audio")) {
                                    // The path is lower-cased first, so SONG.MP3 passes. Other
                                    // audio types such as .m4a or .ogg are dropped even when their
                                    // media type says audio.
                                    if(file.getPath().toLowerCase().endsWith(".mp3") ||
                                            file.getPath().toLowerCase().endsWith(".aac") ||
                                            file.getPath().toLowerCase().endsWith(".wav")) {
                                        // Progress is fixed at 3 on every match; count is the
                                        // running match total and max is the file total from run.
                                        ProgressData progressData = new ProgressData();
                                        progressData.setCount(++foundCount);
                                        progressData.setMax(totalFiles);
                                        progressData.setProgress(3);

                                        if(handler != null) {
                                            Message message = Message.obtain();
                                            message.what = 3000;
                                            message.obj = progressData;
                                            // arg1 and arg2 carry the visited and total file
                                            // counts: the 250th file of 1,000 sends 250 and 1000.
                                            message.arg1 = fileCounter;
                                            message.arg2 = totalFiles;
                                            handler.sendMessage(message);
                                        }

                                        // Files are grouped by the string DateFormatter makes from
                                        // the modification time. That key must not be null,
                                        // because ConcurrentHashMap rejects null keys.
                                        final String formattedDate = DateFormatter.formatDate(file.lastModified());
                                        AudioData audioData = new AudioData(file.getPath(), false);
                                        // An existing list is appended to in place and put back
                                        // under the same key; otherwise a new one-element
                                        // copy-on-write list is stored.
                                        if(audioByDate.containsKey(formattedDate)) {
                                            List<AudioData> audioList = audioByDate.get(formattedDate);
                                            if(audioList != null) {
                                                audioList.add(audioData);
                                            } else {
                                                audioList = new CopyOnWriteArrayList<>();
                                                audioList.add(audioData);
                                            }
                                            audioByDate.put(formattedDate, audioList);
                                        } else {
                                            List<AudioData> newList = new CopyOnWriteArrayList<>();
                                            newList.add(audioData);
                                            audioByDate.put(formattedDate, newList);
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
     * Returns null both for a path that is not a directory and when File.listFiles itself fails;
     * scanFiles treats either case as empty.
     */
    public final File[] listFiles(String path) {
        File folder = new File(path);
        if (!folder.isDirectory()) {
            return null;
        }
        return folder.listFiles();
    }

    @Override
    public void run() {
        // The scan root is the primary external storage directory given by Environment, and
        // nothing outside it is visited.
        String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // Counting happens before the walk, so every 3000 message already carries the final total.
        totalFiles = AppUtils.countFiles(new File(sdCardPath));
        scanFiles(listFiles(sdCardPath));

        // The final 2000 is sent even when the map is empty, unlike the periodic ones, and 4000
        // follows it when a handler is set. Receivers can therefore treat 4000 as the end of the
        // scan.
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(2000, audioByDate));
            final Message message = Message.obtain();
            message.what = 4000;
            handler.sendMessage(message);
        }
    }
}
