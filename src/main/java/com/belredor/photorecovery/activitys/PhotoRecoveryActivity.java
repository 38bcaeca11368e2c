/*
 * Lists images found by a background scan, grouped under keys, and saves the ones the user selects
 * as JPEG copies. Each spinner listener stores its chosen filter and calls startScan, which only
 * proceeds once album, size and date are all set; it then clears the list and selection and
 * submits an ImageScanTask to a single-thread executor. The task reports back through
 * messageHandler on the main thread, which moves the progress dialog, closes it, and fills the
 * adapter with groups sorted by key in descending order. selectedImages is shared by the EventBus
 * select handler, the select-all toggle and the recover button, and the recover button saves
 * images only when AppConfig.isVip holds, otherwise it shows the pay dialog.
 */
package com.belredor.photorecovery.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.belredor.photorecovery.bean.ImageData;
import com.belredor.photorecovery.bean.ImageGroup;

import app.recovery.adapter.ImageGroupAdapter;
import app.dialog.PayDialog;
import app.dialog.PhotoRecoveryProgressDialog;
import app.dialog.TwoButtonDialog;
import app.scan.ImageScanTask;
import app.util.ApiClient;
import app.util.AppConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoRecoveryActivity extends Activity implements View.OnClickListener {
    public String logTag = "APP_PhotoRecoveryActivity";
    /**
     * Replaced with a new task on every startScan; the earlier task is not kept.
     */
    public ImageScanTask scanTask;// 照片扫描任务
    //进度条以及提示框
    public PhotoRecoveryProgressDialog progressDialog;
    public TwoButtonDialog confirmDialog;
    /**
     * Shown by the recover button when AppConfig.isVip is false, instead of saving anything.
     */
    public PayDialog tipDialog;
    //复用线程池
    public ExecutorService executor;
    //组件
    public RecyclerView recyclerView;
    /**
     * Holds the ImageGroup list that startScan clears, the scan result fills, and select-all
     * walks.
     */
    public ImageGroupAdapter photoAdapter;
    //筛选 相册/尺寸/日期
    public Spinner albumSpinner;//相册
    public Spinner sizeSpinner;//尺寸
    public Spinner dateSpinner;//日期
    public TextView groupDateView;
    /**
     * The three filters stay null until their spinner first reports a selection, and startScan
     * does nothing while any is null.
     */
    public String albumFilter;
    public String sizeFilter;
    public String dateFilter;
    public static final int DEFAULT_POSITION = 0;
    //顶部信息栏
    public AppCompatImageView backButton;
    //底部操作栏
    public Button recoverButton;
    public TextView selectAllView;
    public TextView selectedCountView;
    /**
     * Current selection, changed by onSelectEvent, by select-all and by recovery, which leaves
     * only the images that failed to save.
     */
    public List<ImageData> selectedImages = new ArrayList<>();

    /**
     * Flipped by each select-all click; startScan and recovery reset it to false, so the next
     * click selects everything again.
     */
    public boolean allSelected = false;
    /**
     * Counted only by the select-all branch; onSelectEvent uses selectedImages.size() for its
     * label instead.
     */
    public int selectedCount = 0;

    //在Activity中创建一个Handler实例，这个Handler负责接收来自子线程的消息。
    public final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main looper, so the dialog and adapter can be updated directly from
            // messages posted by the scan thread.
            super.handleMessage(msg);
            //更新扫描进度
            if (msg.what == 3000) {
                // arg1 carries the scanned count and arg2 the total, for example arg1 = 45 and
                // arg2 = 180 gives a ratio of 0.25, a bar value of 25 and the label "25%".
                String total = "" + msg.arg2;
                String scannedNum = "" + msg.arg1;
                Double ratio = Double.valueOf(scannedNum) / Double.valueOf(total);
                int barValue = (int) (ratio * 100);
                progressDialog.updateProgress(barValue, barValue + "%", scannedNum);
            }
            //关闭进度框
            if (msg.what == 4000)
                progressDialog.dismiss();
            // obj must be a ConcurrentHashMap from group key to images; a wrong type fails the
            // cast and is caught below, leaving the list unchanged.
            if (msg.what == 2000) {
                //扫描到的图片
                try {
                    Map<String, List<ImageData>> maps = (ConcurrentHashMap<String, List<ImageData>>) msg.obj;
                    List<ImageGroup> imageGroups = new ArrayList<>();
                    for (Map.Entry<String, List<ImageData>> entry : maps.entrySet()) {
                        ImageGroup imageGroup = new ImageGroup();
                        imageGroup.setKey(entry.getKey());
                        imageGroup.setImageDataList(entry.getValue());
                        imageGroups.add(imageGroup);
                    }
                    //按分组键降序
                    Collections.sort(imageGroups, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            ImageGroup vo1 = (ImageGroup) o1;
                            ImageGroup vo2 = (ImageGroup) o2;
                            return vo2.getKey().compareTo(vo1.getKey());
                        }
                    });
                    // An empty result adds nothing, and because startScan already cleared the
                    // adapter the list stays empty.
                    if (!maps.isEmpty()) {
                        photoAdapter.getData().clear();
                        //填充RecyclerView
                        photoAdapter.addData(imageGroups);
                    }
                } catch (Exception ex) {
                    // Any failure while building groups is only printed; the adapter keeps
                    // whatever it held before.
                    ex.printStackTrace();
                }
            }
        }
    };
    public final Handler eventHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    /**
     * 扫描相册图片逻辑
     */
    public static void startScan(PhotoRecoveryActivity activity) {
        String album = activity.albumFilter;
        String size = activity.sizeFilter;
        String date = activity.dateFilter;
        // Each spinner fires its own listener, so during setup scans start only after the last of
        // the three filters has been stored.
        if (album != null && size != null && date != null) {
            activity.photoAdapter.getData().clear();
            activity.photoAdapter.notifyDataSetChanged();
            activity.selectedImages.clear();
            activity.selectedCountView.setText("");
            activity.allSelected = false;
            //文件扫描
            activity.scanTask = new ImageScanTask(activity.albumFilter, activity.sizeFilter, activity.dateFilter, activity, activity.messageHandler);
            // The single-thread executor runs scans one at a time in the order they were
            // submitted, so a new filter queues behind a running scan.
            activity.executor.execute(activity.scanTask);
            // The dialog stays open until messageHandler receives the dismiss message.
            activity.progressDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_recover) {
            //恢复
            if (selectedImages.size() > 0) {
                if (AppConfig.isVip) {
                    // A photo that could not be saved stays selected, so it can be tried again.
                    List<ImageData> failed = new ArrayList<>();
                    for (ImageData imageData : selectedImages) {
                        // The whole file is decoded into memory and re-encoded as JPEG at quality
                        // 100 rather than copied byte for byte.
                        Bitmap bitmap = BitmapFactory.decodeFile(imageData.getPath());
                        boolean saved = false;
                        // A file that no longer decodes has no image to save.
                        if (bitmap != null) {
                            // On API 30 and later the copy goes to the app's private files
                            // directory; on older versions it goes to a folder under external
                            // storage.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                // The name is the current millisecond and the file's place in the
                                // selection, so two saves in the same millisecond keep both files.
                                String fileName = System.currentTimeMillis() + "_" + selectedImages.indexOf(imageData) + ".jpg";
                                File saveFile = new File(getFilesDir(), fileName);
                                try (FileOutputStream fos = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                                    saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    fos.flush();
                                    fos.close();
                                    Uri uri = Uri.fromFile(saveFile);
                                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                                    sendBroadcast(intent);//发送广播通知系统更新多媒体数据库
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    // A write that throws removes whatever part of the file was
                                    // written under that name.
                                    deleteFile(fileName);
                                }
                            } else {
                                // The folder is created with mkdir, so only this one level is made
                                // under the external storage root.
                                String saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "wxxg_photo";
                                File wxxgPhotoDir = new File(saveDir);
                                if (!wxxgPhotoDir.exists())
                                    wxxgPhotoDir.mkdir();
                                FileOutputStream fos;
                                try {
                                    String fileName = System.currentTimeMillis() + "_" + selectedImages.indexOf(imageData) + ".jpg";
                                    File file = new File(wxxgPhotoDir, fileName);
                                    fos = new FileOutputStream(file);
                                    saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    fos.flush();
                                    fos.close();
                                    // 通知图库更新
                                    Uri uri = Uri.fromFile(file);
                                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                                    sendBroadcast(intent);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Saved images are deselected, and an image that failed stays selected, so
                        // the loop's result decides what the list shows.
                        imageData.setSelected(!saved);
                        if (!saved) {
                            failed.add(imageData);
                        }
                    }
                    // For example, with 5 images selected and 1 failing, the selection becomes
                    // that 1 image, the label shows 1 followed by the selected string, and the
                    // failure toast is chosen.
                    photoAdapter.notifyDataSetChanged();//恢复后的处理
                    selectedImages.clear();
                    selectedImages.addAll(failed);
                    selectedCountView.setText(failed.isEmpty() ? "" : failed.size() + " " + getString(R.string.selected));
                    allSelected = false;
                    Toast.makeText(PhotoRecoveryActivity.this, getString(failed.isEmpty() ? R.string.toast_1 : R.string.toast_recover_failed), Toast.LENGTH_LONG).show();
                } else {
                    tipDialog.show();
                }
            }
        } else if (id == R.id.tv_select_all) {
            // Turning on walks every group and selects every image, for example groups of 3 and 4
            // images give a count of 7; turning off unselects every image and empties the list.
            allSelected = !allSelected;
            selectedCount = 0;
            selectedImages.clear();
            List<ImageGroup> imageGroups = this.photoAdapter.getData();
            for (ImageGroup imageGroup : imageGroups) {
                List<ImageData> imageDataList = imageGroup.getImageDataList();
                for (ImageData imageData : imageDataList) {
                    imageData.setSelected(allSelected);
                    if (allSelected) {
                        selectedImages.add(imageData);
                        selectedCount++;
                    }
                }
            }
            if (!allSelected) {
                selectedImages.clear();
                selectedCountView.setText("");
            } else {
                selectedCountView.setText(selectedCount + " " + getString(R.string.selected));
            }
            photoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locked to portrait, so the screen does not rotate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_photo_recovery);
        //标题+时间段
        TextView title = findViewById(R.id.title);
        title.setText(getString(R.string.activity_title_2));
        groupDateView = findViewById(R.id.tvGroupDate);
        //筛选条件
        albumSpinner = findViewById(R.id.spinner1);
        sizeSpinner = findViewById(R.id.spinner2);
        dateSpinner = findViewById(R.id.spinner3);
        //下拉选项
        AppConfig.albumFilters = getResources().getStringArray(R.array.filter_ablums);
        AppConfig.sizeFilters = getResources().getStringArray(R.array.filter_sizes);
        AppConfig.dateFilters = getResources().getStringArray(R.array.filter_dates);
        final String[] albums = AppConfig.albumFilters;
        final String[] sizes = AppConfig.sizeFilters;
        final String[] dates = AppConfig.dateFilters;
        //1.创建垂直item
        ArrayAdapter<String> albums_ = new ArrayAdapter<>(this, R.layout.filter_text_item, albums);
        ArrayAdapter<String> sizes_ = new ArrayAdapter<>(this, R.layout.filter_text_item, sizes);
        ArrayAdapter<String> dates_ = new ArrayAdapter<>(this, R.layout.filter_text_item, dates);
        //2.设置垂直item的view
        albums_.setDropDownViewResource(R.layout.filter_text_item_select);
        sizes_.setDropDownViewResource(R.layout.filter_text_item_select);
        dates_.setDropDownViewResource(R.layout.filter_text_item_select);
        //3.设置适配器
        albumSpinner.setAdapter(albums_);
        sizeSpinner.setAdapter(sizes_);
        dateSpinner.setAdapter(dates_);
        // The stored value is the array entry at the chosen position, which is passed to
        // ImageScanTask as the album filter.
        albumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                albumFilter = albums[position];
                startScan(PhotoRecoveryActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        // Set before the listener is attached, so the size filter the first scan uses is the entry
        // at index 2 once the spinner reports its selection.
        sizeSpinner.setSelection(2);//设置默认显示的选项，从0开始计数
        sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sizeFilter = sizes[position];
                startScan(PhotoRecoveryActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        // As with size, the date filter the first scan uses is the entry at index 2.
        dateSpinner.setSelection(2);//设置默认显示的选项，从0开始计数
        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                dateFilter = dates[position];
                startScan(PhotoRecoveryActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        //返回、恢复、全选按钮
        backButton = findViewById(R.id.btn_back);
        recoverButton = findViewById(R.id.btn_recover);
        selectAllView = findViewById(R.id.tv_select_all);
        selectedCountView = findViewById(R.id.tv_selected_count);

        backButton.setOnClickListener(this);
        recoverButton.setOnClickListener(this);
        selectAllView.setOnClickListener(this);

        //进度条
        progressDialog = new PhotoRecoveryProgressDialog(this);
        // The progress dialog is stretched to the full screen width.
        int dialogWidth = getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams layoutParams = progressDialog.getWindow().getAttributes();
        layoutParams.width = dialogWidth;
        progressDialog.getWindow().setAttributes(layoutParams);
        // Not cancelable and shown at once, so the screen stays behind it until the scan result
        // handler dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        //confirmDialog
        confirmDialog = new TwoButtonDialog(this);
        confirmDialog.title = getString(R.string.info_2);
        String upgradeText = getString(R.string.upgrade);
        TwoButtonDialog.NegativeListener negativeListener = new TwoButtonDialog.NegativeListener() {
            @Override
            public void onClick() {
            }
        };
        confirmDialog.negativeText = upgradeText;
        confirmDialog.negativeListener = negativeListener;
        String cancelText = getString(R.string.cancel);
        TwoButtonDialog.PositiveListener positiveListener = new TwoButtonDialog.PositiveListener() {
            @Override
            public void onClick() {
                confirmDialog.dismiss();
            }
        };
        confirmDialog.positiveText = cancelText;
        confirmDialog.positiveListener = positiveListener;
        //购买弹窗
        tipDialog = new PayDialog(this);

        //适配器
        executor = Executors.newSingleThreadExecutor();
        photoAdapter = new ImageGroupAdapter(PhotoRecoveryActivity.this,null);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(photoAdapter);

        //滚动时更新顶部分组日期
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The child under the top-left point is the group at the top edge; its content
                // description becomes the group header, and the header is cleared when no child is
                // there.
                View itemView = recyclerView.findChildViewUnder(0f, 0f);
                if (itemView == null) {
                    groupDateView.setText("");
                    return;
                }
                if (itemView.getContentDescription() != null && groupDateView.getText() != null) {
                    if (itemView.getContentDescription() != groupDateView.getText()) {
                        groupDateView.setText(itemView.getContentDescription());
                    }
                }
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        // Membership is synced again on every resume; eventHandler only passes messages to the
        // base Handler.
        ApiClient.syncMember(this, this.eventHandler);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectEvent(ImageData imageData) {
        if (imageData.isSelected()) {
            selectedImages.add(imageData);
        } else {
            selectedImages.remove(imageData);
        }
        if (selectedImages.size() == 0)
            selectedCountView.setText("");
        else
            selectedCountView.setText(selectedImages.size() + " " + getString(R.string.selected));
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so select events posted while the activity
        // is stopped do not reach onSelectEvent.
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

}
