/*
 * Shows an update dialog built from fields the caller fills in. It then downloads the package with
 * OkHttp, hashes it while writing, and hands it to the system installer. activityRef must be set
 * before updateApp, and a cleared reference ends the call silently. Download callbacks run on
 * OkHttp's background threads, so every toast and the install step are posted back to the main
 * looper through one Handler.
 */
package app.update.apk.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.belredor.photorecovery.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;

import app.common.AppUtils;
import app.update.apk.callback.UpdateCallback;
import app.util.AppConfig;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 应用自更新: 显示新版本信息, 下载安装包到 getExternalCacheDir()/fileName, 用 MD5 校验后交给系统安装
 */
public class UpdateManager {
    public static SoftReference<Activity> activityRef;
    public static volatile UpdateManager instance;

    public String fileName;
    public String url;
    public int appIcon;
    public UpdateCallback uiCallBack;
    public int versionCode;
    public String versionName;
    public String updateInfo;
    /** 安装包大小 (KB) */
    public String fileSize;
    /** 安装包的 MD5 */
    public String securityCode;

    /**
     * 显示新版本的名称、大小与说明. 可选更新 (uiCallBack.isChoose) 可以取消; 强制更新只有"立即更新"且不能关闭
     */
    public void updateApp() {
        final Activity activity = activityRef.get();
        if (activity == null) return;
        // A null uiCallBack counts as a forced update: the dialog cannot be cancelled and gets no
        // cancel button.
        boolean isChoose = uiCallBack != null && uiCallBack.isChoose;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setIcon(appIcon)
                .setTitle(activity.getString(R.string.update_title, versionName))
                .setMessage(activity.getString(R.string.update_info, fileSize, updateInfo))
                .setCancelable(isChoose)
                .setPositiveButton(R.string.update_now, (dialog, which) -> download(activity));
        if (isChoose) builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void download(final Activity activity) {
        // An earlier file with the same fileName is overwritten when the output stream opens.
        final File apk = new File(activity.getExternalCacheDir(), fileName);
        final Handler main = new Handler(Looper.getMainLooper());
        Toast.makeText(activity, R.string.update_downloading, Toast.LENGTH_SHORT).show();
        new OkHttpClient().newCall(new Request.Builder().url(AppConfig.url(url)).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                main.post(() -> Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // result holds a string resource id to show, with 0 meaning success; resource ids
                // are never 0, so the two cannot clash. It stays update_failed for a non-2xx reply
                // or any exception.
                int result = R.string.update_failed;
                // The output file is opened before the status check, so even a failed reply
                // creates it, and the failure branch deletes it. All three resources close before
                // posting, so install sees a complete file.
                try (Response r = response; InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(apk)) {
                    if (r.isSuccessful()) {
                        MessageDigest md5 = MessageDigest.getInstance("MD5");
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            md5.update(buffer, 0, n);
                        }
                        StringBuilder hex = new StringBuilder();
                        // Each byte becomes two lowercase hex digits (for example, byte -1 becomes
                        // ff), giving 32 characters for the 16-byte digest.
                        for (byte b : md5.digest()) hex.append(String.format("%02x", b));
                        // The comparison ignores case, so an upper-case MD5 still matches. A null
                        // securityCode never matches and shows the bad-MD5 message.
                        result = hex.toString().equalsIgnoreCase(securityCode) ? 0 : R.string.update_bad_md5;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final int failure = result;
                main.post(() -> {
                    if (failure == 0) {
                        install(activity, apk);
                    } else {
                        apk.delete();
                        Toast.makeText(activity, failure, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * 交给系统安装程序; file:// 地址在 API 24 起需放开 StrictMode 的检查
     */
    private void install(Activity activity, File apk) {
        AppUtils.prepareFileShare();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
