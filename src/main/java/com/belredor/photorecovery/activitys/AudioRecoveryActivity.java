/*
 * Lets the user scan for recoverable audio under three filters (album, size and date), pick files,
 * and save them into the app's recovery location. Each filter spinner stores its choice and calls
 * startScan, which clears the list and selection and queues an AudioScanTask on a single-thread
 * executor. The task reports to updateHandler, which moves the progress dialog, closes it, and
 * turns the grouped result map into AudioGroups sorted by key. Selection changes arrive as
 * AudioData events on EventBus while the activity is started. The recover button saves the picked
 * items for VIP members only and otherwise shows the pay dialog.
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
import android.util.DisplayMetrics;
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
import com.belredor.photorecovery.bean.AudioData;
import com.belredor.photorecovery.bean.AudioGroup;

import app.recovery.adapter.AudioGroupAdapter;
import app.scan.AudioScanTask;
import app.dialog.PayDialog;
import app.dialog.PhotoRecoveryProgressDialog;
import app.dialog.TwoButtonDialog;
import app.util.AppConfig;
import app.util.ApiClient;

import java.io.DataInputStream;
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

/**
 * 描述:此类用于音频恢复
 */
public class AudioRecoveryActivity extends Activity implements View.OnClickListener {
    public static final int defaultIndex = 0;//默认位置
    public String logTag = "ALEX_AudioRecoveryActivity";
    public Spinner albumSpinner;
    public Spinner sizeSpinner;
    public Spinner dateSpinner;
    /**
     * These stay null until each spinner first reports a choice; startScan does nothing until all
     * three are set.
     */
    public String albumFilter;
    public String sizeFilter;
    public String dateFilter;
    public AppCompatImageView backButton;
    public Button recoverButton;
    public TextView selectAllView;
    public TextView selectedCountView;
    public TextView groupDateView;
    /**
     * Holds the items the user has picked; onSelectEvent, select-all and recovery keep it in step
     * with the selected flag on each AudioData.
     */
    public List<AudioData> selectedData = new ArrayList<>();
    /**
     * Toggled by the select-all text. It is reset to false whenever a scan starts or a recovery
     * finishes, so the next tap selects everything.
     */
    public boolean allSelected = false;
    public int selectedCount = 0;
    public AudioGroupAdapter audioAdapter;
    public RecyclerView recyclerView;
    public PhotoRecoveryProgressDialog progressDialog;
    public TwoButtonDialog infoDialog;
    public PayDialog lockedDialog;
    public AudioScanTask scanTask;
    /**
     * There is one worker thread, so scans queued by quick filter changes run one at a time in the
     * order they were started.
     */
    public ExecutorService executor;//线程池

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_audio_recovery);//设置布局界面
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.activity_title_7));
        groupDateView = findViewById(R.id.tvGroupDate);
        albumSpinner = findViewById(R.id.spinner1);
        sizeSpinner = findViewById(R.id.spinner2);
        dateSpinner = findViewById(R.id.spinner3);
        // The filter labels are stored in the static AppConfig fields as well as used locally for
        // the spinners.
        AppConfig.albumFilters = getResources().getStringArray(R.array.filter_ablums);//所有专辑
        AppConfig.sizeFilters = getResources().getStringArray(R.array.filter_sizes);//按大小过滤
        AppConfig.dateFilters = getResources().getStringArray(R.array.filter_dates);//按日期过滤
        final String[] albumNames = AppConfig.albumFilters;
        final String[] sizeNames = AppConfig.sizeFilters;
        final String[] dateNames = AppConfig.dateFilters;
        //创建适配器 albumSpinner
        final ArrayAdapter adapter_a = new ArrayAdapter<>(this,R.layout.filter_text_item,albumNames);
        final ArrayAdapter adapter_s = new ArrayAdapter<>(this,R.layout.filter_text_item,sizeNames);
        final ArrayAdapter adapter_d = new ArrayAdapter<>(this,R.layout.filter_text_item,dateNames);
        //设置下拉列表风格
        adapter_a.setDropDownViewResource(R.layout.filter_text_item_select);
        adapter_s.setDropDownViewResource(R.layout.filter_text_item_select);
        adapter_d.setDropDownViewResource(R.layout.filter_text_item_select);
        //将适配器加载到spinner中
        albumSpinner.setAdapter(adapter_a);
        sizeSpinner.setAdapter(adapter_s);
        dateSpinner.setAdapter(adapter_d);
        //设置选中事件
        albumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Setting a filter restarts the scan; no scan starts until the size and date
                // spinners have also delivered a choice.
                albumFilter = albumNames[position];
                startScan(AudioRecoveryActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sizeFilter = sizeNames[position];
                startScan(AudioRecoveryActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                dateFilter = dateNames[position];
                startScan(AudioRecoveryActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        backButton = findViewById(R.id.btn_back);
        recoverButton = findViewById(R.id.btn_recover);
        selectAllView = findViewById(R.id.tv_select_all);
        selectedCountView = findViewById(R.id.tv_selected_count);
        backButton.setOnClickListener(this);
        recoverButton.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        // Shown right away and cannot be cancelled with Back; it stays up until the scan task
        // sends message 4000 to updateHandler.
        progressDialog = new PhotoRecoveryProgressDialog(this);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Widens the dialog window to the full screen width in pixels.
        WindowManager.LayoutParams params = progressDialog.getWindow().getAttributes();
        params.width = dm.widthPixels;
        progressDialog.getWindow().setAttributes(params);
        progressDialog.setCancelable(false);//设置点击返回键不取消
        progressDialog.show();
        infoDialog = new TwoButtonDialog(this);
        infoDialog.title = getString(R.string.info_2);
        infoDialog.negativeText = getString(R.string.upgrade);
        infoDialog.negativeListener = new TwoButtonDialog.NegativeListener() {
            @Override
            public void onClick() {
            }
        };
        infoDialog.positiveText = getString(R.string.cancel);
        infoDialog.positiveListener = new TwoButtonDialog.PositiveListener() {
            @Override
            public void onClick() {
                infoDialog.dismiss();
            }
        };
        lockedDialog = new PayDialog(this);
        executor = Executors.newSingleThreadExecutor();
        // Starts without groups; updateHandler later fills it through getData and addData.
        audioAdapter = new AudioGroupAdapter(this, null);
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(audioAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //通过x,y轴坐标得到view, x,y坐标是相对于 recyclerview边框的左上角的坐标
                //通过左上，顶部xy=0 得到 在顶部的view
                //但该处不一定都是一个item
                @SuppressLint("WrongConstant") View topView = recyclerView.findChildViewUnder(0, 0);
                // When no child sits at the top-left corner, the header is cleared. Otherwise the
                // top child's content description becomes the sticky date header text.
                if (topView == null) {
                    groupDateView.setText("");
                } else if (topView.getContentDescription() != null && groupDateView.getText() != null) {
                    if (topView.getContentDescription() != groupDateView.getText()) {
                        groupDateView.setText(topView.getContentDescription());
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.btn_recover:
                // With an empty selection the button does nothing.
                if (selectedData.size() > 0) {
                    if (AppConfig.isVip) {
                        // A file that could not be recovered stays selected, so it can be tried
                        // again.
                        List<AudioData> failed = new ArrayList<>();
                        for (AudioData audioData : selectedData) {
                            boolean saved = false;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                // 建立输出字节流
                                FileOutputStream fos = null;
                                // The name is the current millisecond count, an underscore, and
                                // the item's indexOf position in selectedData, for example
                                // 1234_2.mp3 for the third item.
                                String file_name = System.currentTimeMillis() + "_" + selectedData.indexOf(audioData) + ".mp3";
                                File savedFile = new File(getFilesDir(), file_name); // 创建的文件对象
                                try {
                                    // The file is created or truncated and is readable only by
                                    // this app.
                                    fos = this.openFileOutput(file_name, Context.MODE_PRIVATE);//建立文件，得到文件输出流对象
                                    File file = new File(audioData.getPath());
                                    // The whole source is read into one array sized from
                                    // file.length(). A missing source gives length 0, then
                                    // FileInputStream throws, and the catch below removes the
                                    // empty output file.
                                    byte[] buf = new byte[(int) file.length()];
                                    // readFully reads the whole file or throws.
                                    try (FileInputStream in = new FileInputStream(file)) {
                                        new DataInputStream(in).readFully(buf);
                                    }
                                    fos.write(buf); // 将字节数组中的数据写入到输出流中
                                    Uri uri = Uri.fromFile(savedFile);
                                    // Asks the media scanner to index the new file.
                                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                                    saved = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Removes a partly written copy so that the album screen,
                                    // which lists every .mp3 in the files directory, does not show
                                    // it.
                                    deleteFile(file_name);
                                } finally {
                                    try {
                                        if (fos != null) {
                                            fos.close();// 关闭文件输出流对象
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // Older versions save into a folder named acme_audio at the root
                                // of external storage, which is the same path text that
                                // AudioAlbumActivity searches the media store for.
                                String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                                String recPath = sdDir + File.separator + "acme_audio";
                                File recFile = new File(recPath);
                                if (!recFile.exists()) {
                                    recFile.mkdir();
                                }
                                String file_name = System.currentTimeMillis() + "_" + selectedData.indexOf(audioData) + ".mp3";
                                File newfile = new File(recFile, file_name);
                                File oldFile = new File(audioData.getPath());
                                try {
                                    // Moves rather than copies, so after a successful rename the
                                    // source path no longer holds the file. renameTo fails, for
                                    // one, across storage volumes.
                                    if (oldFile.renameTo(newfile)) {
                                        Uri uri = Uri.fromFile(newfile);
                                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                                        saved = true;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Saved items are deselected; failed ones keep their selected flag and
                            // are added to failed.
                            audioData.setSelected(!saved);
                            if (!saved) {
                                failed.add(audioData);
                            }
                        }
                        audioAdapter.notifyDataSetChanged();//必须调用此方法更新界面
                        // After the loop, selectedData holds only the failures. For example, 5
                        // picked with 2 failing leaves 2 selected, and the count view shows 2 with
                        // the selected label.
                        selectedData.clear();
                        selectedData.addAll(failed);
                        selectedCountView.setText(failed.isEmpty() ? "" : failed.size() + " " + getString(R.string.selected));
                        allSelected = false;
                        // One toast shows for full success and another when any item failed.
                        Toast.makeText(this, getString(failed.isEmpty() ? R.string.toast_1 : R.string.toast_recover_failed), Toast.LENGTH_LONG).show();
                    } else {
                        lockedDialog.show();
                    }
                }
                break;
            case R.id.tv_select_all:
                // Each tap flips the mode and rebuilds selectedData from scratch across every
                // group in the adapter.
                allSelected = !allSelected;
                selectedCount = 0;
                selectedData.clear();
                for (AudioGroup ag : this.audioAdapter.getData()) {
                    for (AudioData audioData : ag.getAudioDataList()) {
                        audioData.setSelected(allSelected);
                        if (allSelected) {
                            selectedData.add(audioData);
                            selectedCount++;
                        }
                    }
                }
                // With no groups loaded, turning select-all on still sets the count text to 0 with
                // the selected label.
                if (!allSelected) {
                    selectedData.clear();
                    selectedCountView.setText("");
                } else {
                    selectedCountView.setText(selectedCount + " " + getString(R.string.selected));
                }
                this.audioAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ApiClient.syncMember(this, eventHandler);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectEvent(AudioData audioData) {
        if (audioData.isSelected()) {
            selectedData.add(audioData);
        } else {
            selectedData.remove(audioData);
        }
        if (selectedData.size() == 0) {
            selectedCountView.setText("");
        } else {
            selectedCountView.setText(selectedData.size() + " " + getString(R.string.selected));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //注册监听
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        //清除监听
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Work already queued still runs; then the worker thread ends.
        executor.shutdown();
    }

    // 三个过滤条件都已选定时，按当前条件开始扫描
    public static void startScan(AudioRecoveryActivity audioRecoveryActivity) {
        String aFilter = audioRecoveryActivity.albumFilter;
        String sFilter = audioRecoveryActivity.sizeFilter;
        String dFilter = audioRecoveryActivity.dateFilter;
        // All three filters must be non-null, so earlier spinner callbacks return without
        // scanning.
        if (aFilter != null && sFilter != null && dFilter != null) {
            // Old results and the selection are cleared before the scan is queued, so the list is
            // empty while the new scan runs.
            audioRecoveryActivity.audioAdapter.getData().clear();
            audioRecoveryActivity.audioAdapter.notifyDataSetChanged();
            audioRecoveryActivity.selectedData.clear();
            audioRecoveryActivity.selectedCountView.setText("");
            audioRecoveryActivity.allSelected = false;
            audioRecoveryActivity.scanTask = new AudioScanTask(
                    audioRecoveryActivity.albumFilter,
                    audioRecoveryActivity.sizeFilter,
                    audioRecoveryActivity.dateFilter,
                    audioRecoveryActivity,
                    audioRecoveryActivity.updateHandler);
            // Queued behind any scan still running on the single worker.
            audioRecoveryActivity.executor.execute(audioRecoveryActivity.scanTask);
            // Reopened for each scan; message 4000 closes it.
            audioRecoveryActivity.progressDialog.show();
        }
    }

    /**
     * 用于更新日组数据
     */
    @SuppressLint("HandlerLeak")
    public final Handler updateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            // Message 3000 reports progress, with arg1 as the current count and arg2 as the total.
            // For example, 25 of 200 gives 25 / 200 * 100 = 12.5, which is cut to 12 and shown as
            // 12%.
            if (what == 3000) {
                int total = msg.arg2;
                String totalStr = "" + total;
                int current = msg.arg1;
                String currentStr = "" + current;
                Double trans = Double.valueOf(currentStr);
                int percent = (int) (trans / Double.valueOf(totalStr) * 100);
                progressDialog.updateProgress(percent, percent + "%", currentStr);
            }
            if (what == 4000) {
                progressDialog.dismiss();
            }
            // Message 2000 carries the scan result in obj as a ConcurrentHashMap from group key to
            // its AudioData list. Any other type fails the cast, and the catch below only prints
            // it.
            if (msg.what == 2000) {
                try {
                    Map<String, List<AudioData>> map = (ConcurrentHashMap<String, List<AudioData>>) msg.obj;
                    ArrayList<AudioGroup> groups = new ArrayList<>();
                    for (Map.Entry<String, List<AudioData>> entry : map.entrySet()) {
                        AudioGroup ag = new AudioGroup();
                        ag.setKey(entry.getKey());
                        ag.setAudioDataList(entry.getValue());
                        groups.add(ag);
                    }
                    // Sorts in descending order of key by String compareTo, so key b comes before
                    // key a.
                    Collections.sort(groups, new Comparator<Object>() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            AudioGroup v1 = (AudioGroup) o1;
                            AudioGroup v2 = (AudioGroup) o2;
                            return v2.getKey().compareTo(v1.getKey());
                        }
                    });
                    // An empty map skips the update, leaving the list that startScan already
                    // cleared.
                    if (!map.isEmpty()) {
                        audioAdapter.getData().clear();
                        audioAdapter.addData(groups);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @SuppressLint("HandlerLeak")
    public final Handler eventHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
}
