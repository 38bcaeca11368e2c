package app.util;

public class AppConfig {
    /**
     * An empty or null value makes ApiClient.getDeviceId fall back to the id stored in
     * preferences.
     */
    public static String deviceId = "";
    public static String packageName = "";
    public static String channelName = "";
    public static int versionCode = -1;
    public static String versionName = "";

    public static boolean enabled = true;
    public static boolean isLogin = true;

    public static boolean isVip = false;

    public static boolean value_topon_banner_ad_removed = false;
    public static boolean value_topon_fullpop_ad_removed = false;
    public static boolean value_native_ad_removed = false;
    public static boolean value_banner_ad_removed = false;

    public static String[] tabNames;
    public static String[] tabIcons;
    public static String[] tabUrls;
}
