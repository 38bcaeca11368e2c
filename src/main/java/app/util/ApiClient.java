/*
 * Sends JSON requests with OkHttp and reports each outcome to the caller by sending a Message to
 * its Handler. Both request methods add the same device and app fields from AppConfig, and
 * getDeviceId supplies an identifier that is kept in shared preferences. postJson sends the
 * reply's data under what codes the caller chooses. syncMember also stores the member and app
 * configuration it receives and updates the VIP and login flags in AppConfig. Calls run
 * asynchronously, and OkHttp invokes one of the two callbacks, so each request sends its message
 * once.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import app.common.AppUtils;
import com.belredor.photorecovery.bean.AppCfg;
import com.belredor.photorecovery.bean.Member;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ApiClient {

    /**
     * Returns AppConfig.deviceId when it is set. Otherwise it reads the "deviceId" preference and,
     * when none is stored, saves a fresh random UUID so later calls return that same value. The
     * result is not copied into AppConfig.deviceId, so while that field is empty every call reads
     * preferences again.
     */
    public static String getDeviceId(Context context) {
        if (AppConfig.deviceId == null || AppConfig.deviceId.equals("")) {
            AppUtils.init(context);
            String deviceId = UUID.randomUUID().toString();
            String storedId = AppUtils.prefs.getString("deviceId", "");
            if (storedId == null || storedId.equals("")) {
                // commit writes synchronously, so the new id is stored before it is returned.
                AppUtils.prefs.edit().putString("deviceId", deviceId).commit();
            } else {
                deviceId = storedId;
            }
            return deviceId;
        }
        return AppConfig.deviceId;
    }

    /**
     * Adds the device and app fields to the caller's params map, overwriting keys with the same
     * names, and sends the map as the JSON body. It sends okWhat with the data string on reply
     * code 200 and errWhat with msg on any other code. It sends 505 when the call fails or the
     * body cannot be read or parsed.
     */
    public static void postJson(final Context context, final Handler handler, final String url, final String method, Map<String, Object> params, final int okWhat, final int errWhat) {
        final Message message = handler.obtainMessage();
        // 505 is the default, so a reply that throws before a code check still reports failure.
        message.what = 505;
        params.put("deviceId", getDeviceId(context));
        params.put("packageName", AppConfig.packageName);
        params.put("channelName", AppConfig.channelName);
        params.put("versionCode", AppConfig.versionCode);
        params.put("versionName", AppConfig.versionName);
        String httpMethod = "POST";
        // An empty or unrecognised method falls back to POST; e.g. "get" becomes "GET", while
        // "fetch" becomes "POST".
        if (method.length() == 0 || !Arrays.asList("POST", "GET", "PUT", "DELETE", "PATCH", "HEAD").contains(method.toUpperCase())) {
            httpMethod = "POST";
        } else {
            httpMethod = method.toUpperCase();
        }
        OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
        // With redirects off, a 3xx reply reaches onResponse as it is instead of being followed to
        // the new location.
        clientBuilder.followRedirects(false);
        OkHttpClient client = clientBuilder.build();
        MediaType mediaType = MediaType.Companion.get("application/json");
        RequestBody body = RequestBody.create(JSON.toJSONString(params), mediaType);
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // GET and HEAD may not carry a body, so they go out without one.
        builder.method(httpMethod, httpMethod.equals("GET") || httpMethod.equals("HEAD") ? null : body);
        builder.addHeader("User-Agent", "elseplussdk");
        builder.addHeader("nonce", "");
        builder.addHeader("timestamp", "-1");
        builder.addHeader("token", "");
        builder.addHeader("sign", "");
        builder.addHeader("userId", "-1");
        Request request = builder.build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                message.what = 505;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String content = response.body().string();
                    JSONObject json = JSON.parseObject(content);
                    int code = json.getIntValue("code");
                    message.obj = json.getString("msg");
                    // A non-200 code keeps msg as obj; the return still runs the finally block, so
                    // the message is sent exactly once.
                    if (code != 200) {
                        message.what = errWhat;
                        return;
                    }
                    String reqData = json.getString("data");
                    message.what = okWhat;
                    // On success obj is replaced by the raw data string, which is null when the
                    // reply has no data field.
                    message.obj = reqData;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Posts the device and app fields to the member sync endpoint, with the host chosen through
     * AppConfig.url. It sends what 200 for server codes 200 and 202, and 500 with msg for other
     * codes. It sends 505 when the call fails or the body is not valid JSON.
     */
    public static void syncMember(final Context context, final Handler handler) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("deviceId", getDeviceId(context));
        params.put("packageName", AppConfig.packageName);
        params.put("channelName", AppConfig.channelName);
        params.put("versionCode", AppConfig.versionCode);
        params.put("versionName", AppConfig.versionName);
        final Message message = handler.obtainMessage();
        message.what = 505;
        OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
        clientBuilder.followRedirects(false);
        OkHttpClient client = clientBuilder.build();
        MediaType mediaType = MediaType.Companion.get("application/json");
        RequestBody body = RequestBody.create(JSON.toJSONString(params), mediaType);
        Request.Builder builder = new Request.Builder();
        builder.url(AppConfig.url("https://api.app.example/photorecovery/api/member/sync"));
        builder.method("POST", body);
        builder.addHeader("User-Agent", "ua");
        builder.addHeader("Content-Type", "application/json");
        Request request = builder.build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                message.what = 505;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String content = response.body().string();
                    JSONObject json = JSON.parseObject(content);
                    if (json.getIntValue("code") == 200) {
                        message.what = 200;
                        String data = json.getString("data");
                        JSONObject dataJson = JSON.parseObject(data);
                        String expires = dataJson.getString("durDate");
                        boolean vip = dataJson.getBoolean("vip");
                        Member member = new Member();
                        member.setExpires(expires);
                        member.setVip(vip);
                        AppUtils.saveMember(context, member);
                        AppConfig.isVip = AppUtils.getMember(context).isVip();
                        AppCfg appCfg = dataJson.getObject("appCfg", AppCfg.class);
                        AppUtils.saveAppCfg(context, appCfg);
                        AppConfig.isLogin = appCfg.getCfg().isLogin();
                    } else if (json.getIntValue("code") == 202) {
                        message.what = 200;
                        AppCfg appCfg = json.getObject("data", AppCfg.class);
                        AppUtils.clearMember(context);
                        AppUtils.saveAppCfg(context, appCfg);
                        AppConfig.isLogin = appCfg.getCfg().isLogin();
                    } else {
                        message.what = 500;
                        message.obj = json.getString("msg");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    handler.sendMessage(message);
                }
            }
        });
    }
}
