/*
 * Launcher screen that sets up app-wide state and the home UI. onCreate reads a channel name from
 * JSON stored in the APK comment and saves it, along with device and version details, into static
 * AppConfig fields. It then refreshes the login and VIP flags and starts a member sync that
 * reports back through handler. When that message arrives and this is not a first launch, handler
 * runs the self-update flow. onCreate then shows the first-launch dialog or asks for permissions,
 * and wires the drawer and the three recovery cards; each card checks storage permission before
 * opening its screen.
 */
package com.belredor.photorecovery;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;
import com.belredor.photorecovery.activitys.AudioAlbumActivity;
import com.belredor.photorecovery.activitys.AudioRecoveryActivity;
import com.belredor.photorecovery.activitys.MembershipActivity;
import com.belredor.photorecovery.activitys.PhotoAlbumActivity;
import com.belredor.photorecovery.activitys.PhotoRecoveryActivity;
import com.belredor.photorecovery.activitys.VideoAlbumActivity;
import com.belredor.photorecovery.activitys.VideoRecoveryActivity;
import com.belredor.photorecovery.activitys.WebViewActivity;
import com.belredor.photorecovery.bean.AppCfg;
import com.belredor.photorecovery.bean.Member;
import com.belredor.photorecovery.bean.Upd;
import com.belredor.photorecovery.wxapi.WeChatShareUtil;

import app.channel.apk.info.ChannelInfo;
import app.common.AppUtils;
import app.data.json.JsonUtils;
import app.dialog.FirstLaunchDialog;
import app.dialog.TwoButtonDialog;
import app.util.ApiClient;
import app.util.AppConfig;
import app.update.apk.ApkUtils;
import app.update.apk.callback.UpdateCallback;
import app.update.apk.manager.UpdateManager;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    public String TAG = "PHOTO_MainActivity";
    public static final int NO_FLAG = 0;
    /**
     * Read from preferences in onCreate and stays true for the life of this instance even after
     * the user taps "同意", because only the stored value is changed; while it is true, handler
     * skips the update check.
     */
    public boolean isFirstLaunch;
    /**
     * Built in onCreate and read by onSupportNavigateUp, which relies on onCreate having run
     * first.
     */
    public AppBarConfiguration mAppBarConfiguration;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;

    /**
     * Runs on the main looper, so a message sent during onCreate is handled only after onCreate
     * returns and isFirstLaunch is set. Only what == 200 is acted on; any other message does
     * nothing here.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 200) {
                // Reads the stored config and member again so the flags reflect whatever the sync
                // just saved.
                refreshUserState();

                if (!isFirstLaunch) {
                    AppCfg appCfg = AppUtils.getAppCfg(MainActivity.this);
                    if (appCfg != null) {
                        Upd upd = appCfg.getUpd();
                        // A status of 0, or a missing Upd, skips everything, including saving.
                        // Statuses 1 and 2 take the same steps except that 2 sets isChoose on the
                        // callback. Any other nonzero status is only saved.
                        if (upd != null && upd.getStatus() != 0) {
                            UpdateCallback updateCallback = new UpdateCallback();
                            // The updater reaches the activity through this soft reference, which
                            // is reset to the current instance on every check.
                            UpdateManager.activityRef = new SoftReference<>(MainActivity.this);
                            // Double-checked lazy creation of the shared UpdateManager, so every
                            // check reuses one instance.
                            if (UpdateManager.instance == null) {
                                synchronized (UpdateManager.class) {
                                    if (UpdateManager.instance == null) {
                                        UpdateManager.instance = new UpdateManager();
                                    }
                                }
                            }
                            UpdateManager updater = UpdateManager.instance;
                            // Same cache location and file name as the updater.fileName set below,
                            // so this check looks at the file a previous update downloaded.
                            String filePath = getExternalCacheDir().getPath() + "/appupdate.apk";
                            int versionCode = ApkUtils.getVersionCode(MainActivity.this);
                            try {
                                File apkFile = new File(filePath);
                                // Deletes a cached APK that is older than the installed app. For
                                // example, with installed 12 and cached 11 the file is deleted,
                                // while a cached 12 or 13 is kept. Any exception while reading the
                                // archive is printed, and the flow carries on.
                                if (apkFile.exists()) {
                                    PackageManager pm = MainActivity.this.getPackageManager();
                                    PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
                                    // getPackageArchiveInfo returns null when the file is not a
                                    // readable package; the resulting exception lands in the catch
                                    // below and the file stays.
                                    if (versionCode > info.versionCode) {
                                        apkFile.delete();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (upd.getStatus() == 1) {
                                // Downloads only when the server version is strictly higher and a
                                // URL is present. For example, server 15 against installed 14
                                // starts the updater, while 14 against 14 only saves the Upd.
                                if (upd.getVersionCode() > AppConfig.versionCode && upd.getDownloadUrl() != null) {
                                    JsonUtils.saveUpdate(upd);
                                    updater.fileName = "appupdate.apk";
                                    updater.url = upd.getDownloadUrl();
                                    updater.appIcon = R.mipmap.ic_launcher;
                                    updater.uiCallBack = updateCallback;
                                    updater.versionCode = upd.getVersionCode();
                                    updater.versionName = upd.getVersionName();
                                    updater.updateInfo = upd.getContent();
                                    // Size in KiB by integer division, stored as text: 5,000,000
                                    // bytes gives "4882".
                                    updater.fileSize = "" + upd.getApkSize() / 1024L;
                                    // The APK's MD5 from the server is handed to the updater as
                                    // securityCode.
                                    updater.securityCode = upd.getApkMd5();
                                    updater.updateApp();
                                } else {
                                    JsonUtils.saveUpdate(upd);
                                }
                            }
                            else if (upd.getStatus() == 2) {
                                if (upd.getVersionCode() > AppConfig.versionCode && upd.getDownloadUrl() != null) {
                                    JsonUtils.saveUpdate(upd);
                                    // The only step that differs from the status 1 branch.
                                    updateCallback.isChoose = true;
                                    updater.fileName = "appupdate.apk";
                                    updater.url = upd.getDownloadUrl();
                                    updater.appIcon = R.mipmap.ic_launcher;
                                    updater.uiCallBack = updateCallback;
                                    updater.versionCode = upd.getVersionCode();
                                    updater.versionName = upd.getVersionName();
                                    updater.updateInfo = upd.getContent();
                                    updater.fileSize = "" + upd.getApkSize() / 1024L;
                                    updater.securityCode = upd.getApkMd5();
                                    updater.updateApp();
                                } else {
                                    JsonUtils.saveUpdate(upd);
                                }
                            } else {
                                JsonUtils.saveUpdate(upd);
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    public boolean onSupportNavigateUp() {
        // At one of the three top-level destinations NavigationUI opens the drawer named in
        // mAppBarConfiguration; elsewhere it pops the nav back stack. super is used only when
        // neither applies.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }


    /**
     * Returns true below API 23, where there are no runtime permissions. On newer versions it
     * blocks and shows the dialog only when read and write are both denied; if either is granted
     * it returns true. Callers start their screen only on true.
     */
    public final boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                TwoButtonDialog dialog = new TwoButtonDialog(MainActivity.this);
                dialog.title = getString(R.string.info_5);
                dialog.negativeText = getString(R.string.cancel);
                dialog.negativeListener = new TwoButtonDialog.NegativeListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                    }
                };
                dialog.positiveText = getString(R.string.setting);
                dialog.positiveListener = new TwoButtonDialog.PositiveListener() {
                    @Override
                    public void onClick() {
                        // 如果不同意则提示跳转系统设置页面手动打开权限
                        dialog.dismiss();
                        Intent intent = new Intent();
                        // Needed because the intent may be started outside an activity context; it
                        // opens Settings in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The "package:<name>" URI selects this app's details page, where the user
                        // can grant the permission by hand.
                        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                };
                dialog.show();
                return false;
            }
        }
        return true;
    }

    /**
     * Called from onCreate after the channel step and again from handler, so the value written
     * here is the one left in AppConfig.isLogin. Without any stored AppCfg, login counts as on;
     * without a stored Member, VIP is off.
     */
    public final void refreshUserState() {
        AppCfg appCfg = AppUtils.getAppCfg(MainActivity.this);
        if (appCfg == null) {
            AppConfig.isLogin = true;
        } else {
            boolean isLogin = appCfg.getCfg().isLogin();
            //记录下来
            AppConfig.isLogin = isLogin;
        }

        Member member = AppUtils.getMember(MainActivity.this);
        if (member == null) {
            AppConfig.isVip = false;
        } else {
            boolean vip = member.isVip();
            AppConfig.isVip = vip;
        }
    }

    @Override
    public void onClick(View v) {
        // A denied check shows the settings dialog and opens nothing; the user must tap the card
        // again after granting.
        switch (v.getId()) {
            case R.id.btn_photo_recovery:
                if (checkStoragePermission()) {
                    startActivity(new Intent(MainActivity.this, PhotoRecoveryActivity.class));
                }
                break;

            case R.id.btn_video_recovery:
                if (checkStoragePermission()) {
                    startActivity(new Intent(MainActivity.this, VideoRecoveryActivity.class));
                }
                break;

            case R.id.btn_audio_recovery:
                if (checkStoragePermission()) {
                    startActivity(new Intent(MainActivity.this, AudioRecoveryActivity.class));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* 1. 强制Activity竖排显示(当前应用程序是竖排显示) */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        /* 2. 读取APK注释里面的渠道信息 */
        Context ctx = getApplicationContext();
        // Stays null if the application info is missing or throws, which leads to the "dev"
        // channel below.
        String sourceDir = null;
        try {
            ApplicationInfo appInfo = ctx.getApplicationInfo();
            if (appInfo != null) {
                sourceDir = appInfo.sourceDir;
            }
        } catch (Throwable ignore) {

        }
        ChannelInfo channelInfo = null;
        if (!TextUtils.isEmpty(sourceDir)) {
            File apkFile = new File(sourceDir);
            String apkComment = null;
            HashMap<String, String> values = null;
            try {
                // The APK comment must hold one flat JSON object. Each value is read with
                // getString, so numbers become text. The "channel" key is taken out and becomes
                // the channel name, and the rest are kept as extra values. For example,
                // {"channel":"www","x":1} gives channel "www" with extras {x:"1"}.
                apkComment = AppUtils.readApkComment(apkFile);
                if (apkComment != null) {
                    JSONObject j = new JSONObject(apkComment);
                    Iterator<?> keys = j.keys();
                    values = new HashMap<String, String>();
                    while (keys.hasNext()) {
                        String k = keys.next().toString();
                        String v = j.getString(k);
                        values.put(k, v);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                values = null;
            }
            if (values != null) {
                String channelName = values.get("channel");
                values.remove("channel");
                channelInfo = new ChannelInfo(channelName, values);
            }
        }
        String channelName;
        if (channelInfo == null) {
            channelName = "dev";
        } else {
            channelName = channelInfo.channel;
        }
        AppConfig.channelName = channelName;
        // These three channels turn off login and AppConfig.enabled. enabled == false also means a
        // first launch skips the dialog and asks for permissions at once.
        if (channelName.equals("www") || channelName.equals("other") || channelName.equals("wxxg")) {
            AppConfig.isLogin = false;
            AppConfig.enabled = false;
        }

        /* 3. 保存设备信息到全局变量 */
        AppConfig.deviceId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        AppConfig.packageName = getPackageName();

        try {
            // On failure the version code becomes -1, so handler treats any positive server
            // version as newer.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int version = pInfo.versionCode;
            AppConfig.versionCode = version;
        } catch (Exception e) {
            AppConfig.versionCode = -1;
        }

        AppConfig.versionName = AppUtils.getVersionName(MainActivity.this);
        try {
            getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //更新会员信息
        refreshUserState();
        // The sync gets handler so its result is handled on the main thread, which triggers the
        // refresh and update steps there.
        ApiClient.syncMember(MainActivity.this, handler);

        /* 4. 初始化配置并判断是否是第一次使用应用 */
        AppUtils.init(this);
        // A missing key counts as a first launch. On a first launch with AppConfig.enabled, only
        // the dialog is shown here: "同意" records that the first launch is over and asks for the
        // permissions, "暂不使用" leaves the app.
        isFirstLaunch = AppUtils.prefs.getBoolean("isFirstLaunch", true);
        if (isFirstLaunch) {
            // Only an enabled app shows the consent dialog; in the else branches permissions are
            // requested directly with the same request code 200.
            if (AppConfig.enabled) {
                FirstLaunchDialog dialog = new FirstLaunchDialog(MainActivity.this);
                FirstLaunchDialog.ExitCallback exitCallback = (new FirstLaunchDialog.ExitCallback() {
                    @Override
                    public void onExit() {
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.negativeText = "暂不使用";
                dialog.cancelCallback = exitCallback;
                FirstLaunchDialog.StartCallback startCallback = (new FirstLaunchDialog.StartCallback() {
                    @Override
                    public void onStart() {
                        dialog.dismiss();
                        // commit writes synchronously, so the flag is stored before the permission
                        // prompt appears and the next launch skips the dialog.
                        AppUtils.prefs.edit().putBoolean("isFirstLaunch", false).commit();
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 200);
                    }
                });
                dialog.positiveText = "同意";
                dialog.startCallback = startCallback;
                dialog.show();
            } else {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 200);
            }
        } else {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 200);
        }

        // Set after the dialog is built but before any view lookup or NavController lookup below,
        // both of which need this layout.
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        // The version label lives in the first drawer header.
        View drawerLayoutHeaderView = navigationView.getHeaderView(0);
        TextView version = drawerLayoutHeaderView.findViewById(R.id.tv_version);
        version.setText(AppUtils.getVersionName(MainActivity.this));

        // These three destinations count as top level: they show the drawer toggle instead of an
        // Up arrow.
        AppBarConfiguration.Builder builder = new AppBarConfiguration.Builder(R.id.nav_home, R.id.nav_gallery, R.id.nav_slideshow);
        builder.setOpenableLayout(drawerLayout);
        mAppBarConfiguration = builder.build();

        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);

        NavigationView.OnNavigationItemSelectedListener itemSelectedListener = new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Returning true for every item, including unknown ones, marks it handled. The
                // drawer is not closed here; onStop closes it once another activity covers this
                // one.
                switch (item.getItemId()) {
                    case R.id.nav_photo_restored:
                        Intent photoAlbumIntent = new Intent();
                        photoAlbumIntent.setClass(MainActivity.this, PhotoAlbumActivity.class);
                        startActivity(photoAlbumIntent);
                        break;

                    case R.id.nav_video_restored:
                        Intent videoAlbumIntent = new Intent();
                        videoAlbumIntent.setClass(MainActivity.this, VideoAlbumActivity.class);
                        startActivity(videoAlbumIntent);
                        break;

                    case R.id.nav_audio_restored:
                        Intent audioAlbumIntent = new Intent();
                        audioAlbumIntent.setClass(MainActivity.this, AudioAlbumActivity.class);
                        startActivity(audioAlbumIntent);
                        break;

                    case R.id.nav_share:
                        String shareUrl = "https://www.photo-recovery.example";
                        String shareTitle = "星光手机照片恢复";
                        String shareDescription = "手机照片恢复可快速恢复手机误删照片，功能强大，支持恢复相册、微信、QQ误删丢失的图片，一键扫描轻松恢复";
                        // Shares a fixed web page link with title and description through the
                        // WeChat helper.
                        WeChatShareUtil.shareWebpage(MainActivity.this, shareUrl, shareTitle, shareDescription);
                        break;

                    case R.id.nav_private:
                        Intent privacyIntent = new Intent();
                        privacyIntent.putExtra("title", "隐私政策");
                        privacyIntent.putExtra("url", "https://www.photo-recovery.example/222.html");
                        privacyIntent.setClass(MainActivity.this, WebViewActivity.class);
                        // If WebViewActivity is already in the task, the activities above it are
                        // cleared instead of stacking another copy.
                        privacyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(privacyIntent);
                        break;

                    case R.id.nav_memership:
                        Intent membershipIntent = new Intent(MainActivity.this, MembershipActivity.class);
                        startActivity(membershipIntent);
                        break;

                    default:
                        break;
                }
                return true;
            }
        };

        // This replaces the item listener that setupWithNavController installed above, so drawer
        // taps reach only the switch above and never navigate through the NavController. Handle
        // any new drawer destination in that switch.
        navigationView.setNavigationItemSelectedListener(itemSelectedListener);

        ((CardView) findViewById(R.id.btn_photo_recovery)).setOnClickListener(this);
        ((CardView) findViewById(R.id.btn_video_recovery)).setOnClickListener(this);
        ((CardView) findViewById(R.id.btn_audio_recovery)).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes a drawer left open after one of its items started another screen, so it is shut
        // when the user comes back.
        drawerLayout.closeDrawers();
    }
}
