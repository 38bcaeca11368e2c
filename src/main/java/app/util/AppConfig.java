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

    public static String[] albumFilters;
    public static String[] sizeFilters;
    public static String[] dateFilters;

    /**
     * The app's server. When non-empty (e.g. "http://127.0.0.1:8080"), it replaces the scheme, host
     * and port of every server address; empty keeps the addresses the code gives.
     */
    public static String server = "";

    public static String url(String address) {
        if (server == null || server.isEmpty()) return address;
        int path = address.indexOf('/', address.indexOf("//") + 2);
        return path < 0 ? server : server + address.substring(path);
    }
}
