/*
 * Reads the installed versionCode of this app's own package from the package manager.
 */
package app.update.apk;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 已安装应用的版本信息
 */
public class ApkUtils {

    /**
     * @return 已安装的 versionCode, 查不到时为 -1
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 marks a failed lookup, since a real versionCode is positive.
            return -1;
        }
    }
}
