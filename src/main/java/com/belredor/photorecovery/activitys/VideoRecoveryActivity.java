/*
 * Lets the user pick album, size and date filters, scans for matching videos in the background and
 * recovers the chosen ones. Each spinner choice calls startScan, which clears the list and the
 * selection and queues a VideoScanner on the single-thread executor. The scanner reports through
 * messageHandler with progress, hide and result messages, and the result map becomes key-sorted
 * groups in the adapter. The selection lives in selectedVideos and changes through VideoData
 * events from EventBus, the select-all toggle and the recover batch. Recovery needs
 * AppConfig.isVip and runs on the same executor, after any queued scan, then refreshes the screen
 * on the UI thread.
 */
package com.belredor.photorecovery.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.VideoData;
import com.belredor.photorecovery.bean.VideoGroup;

import app.recovery.adapter.VideoGroupAdapter;
import app.scan.VideoScanner;
import app.dialog.PayDialog;
import app.dialog.PhotoRecoveryProgressDialog;
import app.dialog.TwoButtonDialog;
import app.util.AppConfig;
import app.util.ApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoRecoveryActivity extends Activity implements View.OnClickListener {
    public String tag = "FRED_VideoRecoveryActivity";
    public AppCompatImageView backButton;
    public Button recoverButton;
    public TextView selectAllText;
    public TextView selectedCountText;
    public PhotoRecoveryProgressDialog progressDialog;
    public TextView dateText;
    public RecyclerView recyclerView;
    public Spinner albumSpinner;
    public Spinner sizeSpinner;
    public Spinner dateSpinner;
    public PayDialog noticeDialog;
    public TwoButtonDialog confirmDialog;
    public String selectedAlbum;
    public String selectedSize;
    public String selectedDate;
    public VideoScanner scanTask;
    public VideoGroupAdapter adapter;
    public ExecutorService executor;
    /**
     * Videos the user has ticked. It is read and changed only on the UI thread, and its size
     * drives the count label.
     */
    public List<VideoData> selectedVideos = new ArrayList<>();
    /**
     * Flipped by each select-all tap; startScan and the recover button reset it to false.
     */
    public boolean allSelected = false;
    /**
     * Used only by the select-all branch to build its count label.
     */
    public int selectedCount = 0;
    /**
     * Bound to the main looper, so the scanner can post from its worker thread while these
     * branches still touch views. Message 2000 carries the finished result map in obj.
     */
    public final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // progress update: arg1 done, arg2 total
            if (message.what == 3000) {
                String total = "" + message.arg2;
                String done = "" + message.arg1;
                // Worked example: arg1 3 and arg2 12 give 3.0 / 12.0 * 100 = 25, shown as "25%"
                // with "3" as the done count.
                int percentage = (int) (Double.valueOf(done) / Double.valueOf(total) * 100);
                progressDialog.updateProgress(percentage, percentage + "%", done);
            }

            // hide progress
            if (message.what == 4000) {
                progressDialog.dismiss();
            }

            // scan result
            if (message.what == 2000) {
                try {
                    // The cast expects a ConcurrentHashMap; any other type throws
                    // ClassCastException, which the catch below swallows, leaving the list as it
                    // was.
                    Map<String, List<VideoData>> result = (ConcurrentHashMap<String, List<VideoData>>) message.obj;
                    List<VideoGroup> groupList = new ArrayList<>();
                    for (Map.Entry<String, List<VideoData>> entry : result.entrySet()) {
                        VideoGroup group = new VideoGroup();
                        group.setKey(entry.getKey());
                        group.setVideoDataList(entry.getValue());
                        groupList.add(group);
                    }
                    // o2's key is compared with o1's, so groups end up in descending key order:
                    // keys "b", "a", "c" are listed as "c", "b", "a".
                    Collections.sort(groupList, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            String s1 = ((VideoGroup) o2).getKey();
                            String s2 = ((VideoGroup) o1).getKey();
                            return s1.compareTo(s2);
                        }
                    });
                    // An empty result leaves the adapter untouched; startScan has already cleared
                    // it, so the list stays empty.
                    if (!result.isEmpty()) {
                        adapter.getData().clear();
                        adapter.addData(groupList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Given to ApiClient.syncMember on each resume as its callback handler, bound to the main
     * looper.
     */
    @SuppressLint("HandlerLeak")
    public final Handler eventHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

            }
        }
    };

    /**
     * Does nothing until all three filters have a value. Android fires onItemSelected for each
     * spinner's initial choice after layout, so the first scan starts once the last of the three
     * reports. Each later change clears the list, the selection and its label before queuing a new
     * scan, so old results and ticks never mix with new ones.
     */
    public static void startScan(VideoRecoveryActivity activity) {
        if (activity.selectedAlbum != null) {
            if (activity.selectedSize != null) {
                if (activity.selectedDate != null) {
                    activity.adapter.getData().clear();
                    activity.adapter.notifyDataSetChanged();

                    activity.selectedVideos.clear();
                    activity.selectedCountText.setText("");
                    activity.allSelected = false;

                    activity.scanTask = new VideoScanner(activity.selectedAlbum, activity.selectedSize, activity.selectedDate, activity, activity.messageHandler);
                    // The executor has one thread, so scans and recover batches run one after
                    // another in the order they were queued.
                    activity.executor.execute(activity.scanTask);
                    // The dialog stays up until the scanner sends message 4000.
                    activity.progressDialog.show();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_recover:
                // With nothing selected the button does nothing.
                if (selectedVideos.size() > 0) {
                    if (AppConfig.isVip) {
                        // The copies run on the executor, so a large video does not hold up the
                        // screen. The selection is taken now; a video that could not be recovered
                        // is selected again when the batch is done, so it can be tried again.
                        final List<VideoData> recovering = new ArrayList<>(selectedVideos);
                        // Clearing the live selection at once lets the user pick other videos
                        // while the batch runs; failures are merged back on the UI thread at the
                        // end.
                        selectedVideos.clear();
                        selectedCountText.setText("");
                        allSelected = false;
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                final List<VideoData> failed = new ArrayList<>();
                                for (VideoData vd : recovering) {
                                    boolean saved = false;
                                    // From Android 11 on, the video is copied into the app's
                                    // private files directory; older versions move it into a
                                    // folder on external storage instead.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        // Name from the current milliseconds and the item's
                                        // position: a clock of 5000 and index 2 give 5000_2.mp4,
                                        // so two items written in the same millisecond still get
                                        // different names.
                                        String name = System.currentTimeMillis() + "_" + recovering.indexOf(vd) + ".mp4";
                                        // Same path that openFileOutput writes to, needed only to
                                        // build the Uri for the media scan broadcast.
                                        File destFile = new File(getFilesDir(), name);
                                        try {
                                            try (FileOutputStream fos = openFileOutput(name, Context.MODE_PRIVATE);
                                                 FileInputStream fis = new FileInputStream(new File(vd.getPath()))) {
                                                // Copied a block at a time, so no video is held in memory whole.
                                                byte[] bytes = new byte[8192];
                                                int read;
                                                while ((read = fis.read(bytes)) != -1) {
                                                    fos.write(bytes, 0, read);
                                                }

                                                Uri fileUri = Uri.fromFile(destFile);
                                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                                                saved = true;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // A failed copy removes any partly written file, so no
                                            // broken video is left behind.
                                            deleteFile(name);
                                        }
                                    } else {
                                        // Before Android 11, the destination is a folder directly
                                        // under the external storage root.
                                        String destDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "wxxg_video";
                                        File destDir = new File(destDirPath);
                                        if (!destDir.exists()) {
                                            // mkdir creates only this last level; if the folder
                                            // cannot be made, renameTo fails below and the video
                                            // counts as failed.
                                            destDir.mkdir();
                                        }

                                        String name = System.currentTimeMillis() + "_" + recovering.indexOf(vd) + ".mp4";
                                        File destFile = new File(destDir, name);
                                        File srcFile = new File(vd.getPath());
                                        try {
                                            // renameTo fails, for one, across storage volumes.
                                            if (srcFile.renameTo(destFile)) {
                                                // On this branch the source is moved, not copied, so
                                                // it no longer exists at its scanned path.
                                                Uri fileUri = Uri.fromFile(destFile);
                                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                                                saved = true;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Saved videos are unticked and failed ones stay ticked, so
                                    // after the refresh the checkboxes match what is put back into
                                    // selectedVideos.
                                    vd.setSelected(!saved);
                                    if (!saved) {
                                        failed.add(vd);
                                    }
                                }

                                // Views and selectedVideos are touched only on the UI thread, so
                                // the batch result is handed over here.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                        // Failures join whatever the user picked while the batch
                                        // ran.
                                        selectedVideos.addAll(failed);
                                        selectedCountText.setText(selectedVideos.isEmpty() ? "" : selectedVideos.size() + " " + getString(R.string.selected));
                                        Toast.makeText(VideoRecoveryActivity.this, getString(failed.isEmpty() ? R.string.toast_1 : R.string.toast_recover_failed), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                    } else {
                        noticeDialog.show();
                    }
                }
                break;
            case R.id.tv_select_all:
                // Each tap flips between ticking every video in every group and clearing all
                // ticks, whatever was ticked by hand. Example: groups of 3 and 4 videos give a
                // count of 7.
                allSelected = !allSelected;
                selectedCount = 0;
                selectedVideos.clear();
                for (VideoGroup vg : adapter.getData()) {
                    for (VideoData vd : vg.getVideoDataList()) {
                        vd.setSelected(allSelected);
                        if (allSelected) {
                            selectedVideos.add(vd);
                            selectedCount++;
                        }
                    }
                }
                // When toggling off, the loop added nothing, so only the label needs emptying.
                if (!allSelected) {
                    selectedVideos.clear();
                    selectedCountText.setText("");
                } else {
                    selectedCountText.setText(selectedCount + " " + getString(R.string.selected));
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so EventBus holds no reference to a stopped
        // activity.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Work already queued still runs; then the worker thread ends.
        executor.shutdown();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_video_recovery);

        ((TextView) findViewById(R.id.title)).setText(getString(R.string.activity_title_6));
        dateText = findViewById(R.id.tvGroupDate);

        albumSpinner = findViewById(R.id.spinner1);
        sizeSpinner = findViewById(R.id.spinner2);
        dateSpinner = findViewById(R.id.spinner3);
        // The filter labels are also stored in AppConfig. The spinner listeners pass the chosen
        // label itself, not its index.
        AppConfig.albumFilters = getResources().getStringArray(R.array.filter_ablums);
        AppConfig.sizeFilters = getResources().getStringArray(R.array.filter_sizes);
        AppConfig.dateFilters = getResources().getStringArray(R.array.filter_dates);
        String[] albums = AppConfig.albumFilters;
        String[] sizes = AppConfig.sizeFilters;
        String[] dates = AppConfig.dateFilters;
        ArrayAdapter adapter1 = new ArrayAdapter(this, R.layout.filter_text_item, albums);
        ArrayAdapter adapter2 = new ArrayAdapter(this, R.layout.filter_text_item, sizes);
        ArrayAdapter adapter3 = new ArrayAdapter(this, R.layout.filter_text_item, dates);
        adapter1.setDropDownViewResource(R.layout.filter_text_item_select);
        adapter2.setDropDownViewResource(R.layout.filter_text_item_select);
        adapter3.setDropDownViewResource(R.layout.filter_text_item_select);
        albumSpinner.setAdapter(adapter1);
        sizeSpinner.setAdapter(adapter2);
        dateSpinner.setAdapter(adapter3);
        albumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // i indexes the same array the adapter shows, so the label matches the visible
                // choice.
                selectedAlbum = albums[i];
                startScan(VideoRecoveryActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedSize = sizes[i];
                startScan(VideoRecoveryActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedDate = dates[i];
                startScan(VideoRecoveryActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        backButton = findViewById(R.id.btn_back);
        recoverButton = findViewById(R.id.btn_recover);
        selectAllText = findViewById(R.id.tv_select_all);
        selectedCountText = findViewById(R.id.tv_selected_count);

        backButton.setOnClickListener(this);
        recoverButton.setOnClickListener(this);
        selectAllText.setOnClickListener(this);

        // The dialog spans the full screen width and cannot be cancelled. It is shown here so it
        // covers the first scan until message 4000 hides it.
        progressDialog = new PhotoRecoveryProgressDialog(VideoRecoveryActivity.this);
        int width = getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams layoutParams = progressDialog.getWindow().getAttributes();
        layoutParams.width = width;
        progressDialog.getWindow().setAttributes(layoutParams);
        progressDialog.setCancelable(false);
        progressDialog.show();

        confirmDialog = new TwoButtonDialog(VideoRecoveryActivity.this);
        confirmDialog.title = getString(R.string.info_2);
        confirmDialog.negativeText = getString(R.string.upgrade);
        confirmDialog.negativeListener = new TwoButtonDialog.NegativeListener() {
            @Override
            public void onClick() {
            }
        };
        confirmDialog.positiveText = getString(R.string.cancel);
        confirmDialog.positiveListener = new TwoButtonDialog.PositiveListener() {
            @Override
            public void onClick() {
                confirmDialog.dismiss();
            }
        };

        // Shown by the recover button when AppConfig.isVip is false.
        noticeDialog = new PayDialog(VideoRecoveryActivity.this);

        // Created here in onCreate, before layout; Android delivers the spinners' initial
        // selection callbacks after layout, so this executor and the adapter exist before
        // startScan first runs.
        executor = Executors.newSingleThreadExecutor();

        // Starts with no data; message 2000 fills it.
        adapter = new VideoGroupAdapter(this, null);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // show the date of the group at the top of the list
                View topView = recyclerView.findChildViewUnder(0.0F, 0.0F);
                // With nothing under the top-left corner, as with an empty list, the header is
                // blanked.
                if (topView == null) {
                    dateText.setText("");
                    return;
                }

                // The header changes only when the top view carries a description; a view without
                // one leaves the previous label in place.
                if (topView.getContentDescription() == null || dateText.getText() == null || topView.getContentDescription() == dateText.getText()) {

                } else {
                    dateText.setText(topView.getContentDescription());
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Called on each resume with eventHandler as its callback handler.
        ApiClient.syncMember(this, eventHandler);
    }

    /**
     * Delivered on the main thread, so selectedVideos and the label change on the UI thread as
     * they do everywhere else. remove drops the first equal entry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectEvent(VideoData event) {
        if (event.isSelected()) {
            selectedVideos.add(event);
        } else {
            selectedVideos.remove(event);
        }
        if (selectedVideos.size() == 0) {
            selectedCountText.setText("");
        } else {
            selectedCountText.setText(selectedVideos.size() + " " + getString(R.string.selected));
        }
    }

    public static final int DEFAULT_INDEX = 0;
}
