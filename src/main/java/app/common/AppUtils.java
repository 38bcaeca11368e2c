/*
 * Stores member, configuration, login and user data in the default SharedPreferences as fastjson
 * text or booleans, and adds helpers for the version, the APK comment, MIME types and files. Each
 * preference method calls init first, so prefs is set before use. JsonUtils.saveUpdate reads prefs
 * without that call and relies on an earlier one. Writes use commit, which saves before returning,
 * and its boolean result is ignored.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.belredor.photorecovery.bean.AppCfg;
import com.belredor.photorecovery.bean.Member;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * 应用工具: 偏好存储 (会员、配置、登录状态)、版本、文件与分享
 */
public class AppUtils {

    /**
     * 应用唯一的偏好存储 (默认 SharedPreferences), init 之后可用
     */
    public static SharedPreferences prefs;
    /**
     * 当前显示的提示, 新提示显示前先取消它
     */
    public static Toast toast;

    public static void init(Context context) {
        // Takes the application context so the static field never keeps an activity alive.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static void saveMember(Context context, Member member) {
        init(context);
        prefs.edit().putString("member", JSON.toJSONString(member)).commit();
    }

    /**
     * @return 保存的会员, 没有时为 null
     */
    public static Member getMember(Context context) {
        init(context);
        String json = prefs.getString("member", "");
        // A missing key reads as the empty default and gives null without parsing.
        return json.isEmpty() ? null : JSON.parseObject(json, Member.class);
    }

    public static void clearMember(Context context) {
        init(context);
        prefs.edit().remove("member").commit();
    }

    public static void saveAppCfg(Context context, AppCfg appCfg) {
        init(context);
        prefs.edit().putString("appCfg", JSON.toJSONString(appCfg)).commit();
    }

    /**
     * @return 保存的配置, 没有时为 null
     */
    public static AppCfg getAppCfg(Context context) {
        init(context);
        String json = prefs.getString("appCfg", "");
        return json.isEmpty() ? null : JSON.parseObject(json, AppCfg.class);
    }

    public static void setLoginState(Context context, boolean login) {
        init(context);
        prefs.edit().putBoolean("loginState", login).commit();
    }

    /**
     * 清除登录用户的资料
     */
    public static void clearUserData(Context context) {
        init(context);
        prefs.edit().remove("userinfo").commit();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 读取 APK (zip) 末尾目录记录中的注释
     *
     * @return 注释, 没有注释或读不出时为 null
     */
    public static String readApkComment(File apk) {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long length = file.length();
            // 目录记录结尾 22 字节, 注释最长 65535 字节
            for (long pos = length - 22; pos >= Math.max(0, length - 22 - 65535); pos--) {
                // Steps back one byte at a time, so the record nearest the end is found first. A
                // file under 22 bytes starts below zero and returns null without reading.
                file.seek(pos);
                if (file.readInt() != 0x504b0506) continue;
                file.seek(pos + 20);
                // The length is stored little-endian at offset 20, but readShort is big-endian,
                // hence the swap. The mask keeps lengths above 32767 positive.
                int commentLength = Short.reverseBytes(file.readShort()) & 0xffff;
                // Example: a 1000-byte file with a 10-byte comment has its record at 968, and 968
                // + 22 + 10 = 1000 passes. A zero or mismatched length ends the search with null.
                if (commentLength == 0 || pos + 22 + commentLength != length) return null;
                byte[] comment = new byte[commentLength];
                file.readFully(comment);
                return new String(comment, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 由文件扩展名得到 MIME 类型, 如 video/mp4; 未知时为 null
     */
    public static String getMediaType(Context context, Uri uri) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        // When the platform helper finds no extension, the text after the last dot of the whole
        // URI is used. For example, MP4 is lowered to mp4 before the lookup.
        if (ext == null || ext.isEmpty()) {
            String path = uri.toString();
            int dot = path.lastIndexOf('.');
            ext = dot < 0 ? "" : path.substring(dot + 1);
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
    }

    /**
     * 目录下 (含子目录) 的文件数
     */
    public static int countFiles(File dir) {
        File[] files = dir.listFiles();
        // listFiles is null for a plain file or an unreadable directory. A file then counts as 1
        // and anything else as 0.
        if (files == null) return dir.isFile() ? 1 : 0;
        int count = 0;
        for (File file : files) {
            // Directories add the count of their contents rather than 1, so an empty tree gives 0.
            count += file.isDirectory() ? countFiles(file) : 1;
        }
        return count;
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /**
     * 允许以 file:// 分享文件
     */
    public static void prepareFileShare() {
        // Installs a VM policy with no detections, which drops every VM check set before, not only
        // the file URI one.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}
