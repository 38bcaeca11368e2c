/*
 * Sends JSON POST requests to remote payment and membership endpoints with OkHttp and reports each
 * outcome to the caller as one Message on the Handler it passes in, with the kind of result in
 * what and any payload in obj. Each public method follows the same path: build a body from a map
 * or bean with fastjson, route the URL through AppConfig.url, enqueue the call, then set what in
 * onFailure or onResponse and send the message. The callbacks run on OkHttp background threads, so
 * the Handler's Looper decides which thread sees the result. sync also saves member and app
 * configuration through AppUtils and rewrites static flags in AppConfig that other code reads.
 */
package com.belredor.photorecovery.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.belredor.photorecovery.bean.AppCfg;
import com.belredor.photorecovery.bean.GooglePayOrder;
import com.belredor.photorecovery.bean.Member;
import com.belredor.photorecovery.model.CustomCommit;
import com.belredor.photorecovery.wxapi.WeChatPayBean;

import app.common.AppUtils;
import app.util.ApiClient;
import app.util.AppConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpReqUtil {

    /**
     * Log tag shared by every Log.e call in this class.
     */
    private static final String  TAG              = "fred_HttpReqUtil";

    /**
     * Endpoint for checkOrderByGooglePay; like every URL field here it goes through AppConfig.url
     * before the request is built, so the final address comes from that call.
     */
    private static final String google_check_url ="https://www.pay.example/s2s/client/check";
    /**
     * Endpoint that createOrderByGooglePay posts the serialized order bean to.
     */
    private static final String  google_pay_url = "https://www.pay.example/s2s/client/callback";

    /**
     * Endpoint for sync; its reply decides the paid state and the app configuration that sync
     * stores.
     */
    private static String  member_sync_url = "https://api.photorecovery.example/photorecovery/api/member/sync";
    /**
     * Endpoint for createOrderByWechat, whose reply data is converted to a WeChatPayBean.
     */
    private static String  wechat_pay_url = "https://api.photorecovery.example/photorecovery/api/wxpay/createOrder";

    /**
     * Endpoint for createOrderByAli, whose reply data is passed on as a plain string.
     */
    private static String  ali_pay_url = "https://api.photorecovery.example/photorecovery/api/alipay/createOrder";

    /**
     * Endpoint for the quota check in upd.
     */
    private static String  member_upd_url = "https://api.photorecovery.example/photorecovery/api/member/upd";

    /**
     * Posts deviceId and packageName and answers with 6102 when the server returns code 200 and
     * msg "ok", 6103 for any other code or msg or a network failure, and 505 when the reply cannot
     * be read or parsed. The context argument is not read.
     */
    public static void checkOrderByGooglePay(Context context, final Handler handler, String deviceId, String packageName) {
        Log.e(TAG, "URL:" + google_check_url);

        Map<String, Object> param = new HashMap<>();
        param.put("deviceId", deviceId);
        param.put("packageName", packageName);

        // The message is taken from handler, so its target is already set; 505 remains the result
        // only if onResponse throws before a branch assigns what.
        final Message msg = handler.obtainMessage();
        msg.what = 505;
        // A new client is built for each call with redirects turned off, so a 3xx reply reaches
        // onResponse as it is and goes through the same code checks instead of being followed.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .followRedirects(false)
                .build();
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(JSONObject.toJSONString(param),mediaType);
        Request request = new Request.Builder()
                .url(AppConfig.url(google_check_url))
                .method("POST",body)
                .addHeader("User-Agent", "ua")
                .build();

        // enqueue returns at once; later, exactly one of onFailure or onResponse runs on an OkHttp
        // thread and sends msg.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.e(TAG, "ERROR");
                // A network failure is reported with the same value as a rejected check.
                msg.what = 6103;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String json = response.body().string();
                    Log.e(TAG, json);
                    JSONObject jsonObject = JSONObject.parseObject(json);
                    int code = jsonObject.getIntValue("code");

                    // Example: {"code":200,"msg":"ok"} gives 6102, while {"code":200,"msg":"fail"}
                    // or {"code":401} gives 6103; with code 200 and no msg, equals throws, the
                    // catch runs and 505 is sent.
                    if(code==200){
                        String msgstr = jsonObject.getString("msg");
                        if(msgstr.equals("ok")){
                            msg.what = 6102;
                        }else{
                            msg.what = 6103;
                        }
                    }else{
                        msg.what = 6103;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "ERROR22222");
                } finally {
                    Log.e(TAG, "HADNLER SEND MSG" + msg.what);
                    // Sending from finally means the caller gets a message even when parsing
                    // throws.
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Serializes the GooglePayOrder bean itself as the JSON body and reports 6002 when the server
     * answers code 200, 6005 for any other code or a network failure, and 505 when the reply
     * cannot be parsed. Only the code field of the reply is read.
     */
    public static void createOrderByGooglePay(Context context, final Handler handler, GooglePayOrder googlePayOrder) {
        Log.e(TAG, "URL:" + google_pay_url);

        final Message msg = handler.obtainMessage();
        msg.what = 505;
        OkHttpClient client = new OkHttpClient().newBuilder()
                .followRedirects(false)
                .build();
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(JSONObject.toJSONString(googlePayOrder),mediaType);
        Request request = new Request.Builder()
                .url(AppConfig.url(google_pay_url))
                .method("POST",body)
                .addHeader("User-Agent", "ua")
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.e(TAG, "ERROR");
                msg.what = 6005;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String json = response.body().string();
                    Log.e(TAG, json);
                    JSONObject jsonObject = JSONObject.parseObject(json);
                    int code = jsonObject.getIntValue("code");

                    if(code==200){
                        msg.what = 6002;
                    }else{
                        msg.what = 6005;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "ERROR22222");
                } finally {
                    Log.e(TAG, "HADNLER SEND MSG" + msg.what);
                    handler.sendMessage(msg);
                }
            }
        });
    }


    /**
     * Requests an order for productId, together with the device id and the package and channel
     * names from AppConfig. Code 200 gives 7200 with the "data" object converted to a
     * WeChatPayBean in obj; any other code gives 7500 with the server's msg text in obj; a network
     * failure or an unparsable reply gives 505.
     */
    public static void createOrderByWechat(Context context, final Handler handler,String productId) {
        Map<String, Object> param = new HashMap<>();
        param.put("productId",productId);
        param.put("deviceId",ApiClient.getDeviceId(context));
        param.put("packageName",AppConfig.packageName);
        param.put("channelName",AppConfig.channelName);

        final Message msg = handler.obtainMessage();
        msg.what = 505;
        OkHttpClient client = new OkHttpClient().newBuilder()
                .followRedirects(false)
                .build();
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(JSONObject.toJSONString(param),mediaType);
        Request request = new Request.Builder()
                .url(AppConfig.url(wechat_pay_url))
                .method("POST",body)
                .addHeader("User-Agent", "ua")
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.e(TAG, "ERROR");
                msg.what = 505;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String json = response.body().string();
                    Log.e(TAG, json);
                    JSONObject jsonObject = JSONObject.parseObject(json);
                    int code = jsonObject.getIntValue("code");

                    if(code==200){
                        msg.what = 7200;
                        // The bean travels in msg.obj, so the handler can cast obj to
                        // WeChatPayBean only when what is 7200.
                        WeChatPayBean weChatPayBean = jsonObject.getObject("data",WeChatPayBean.class);
                        Log.e(TAG, JSONObject.toJSONString(weChatPayBean));
                        msg.obj = weChatPayBean;
                    }else{
                        msg.what = 7500;
                        msg.obj = jsonObject.getString("msg");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "ERROR22222");
                } finally {
                    Log.e(TAG, "HADNLER SEND MSG" + msg.what);
                    handler.sendMessage(msg);
                }
            }
        });
    }


    /**
     * Sends the same fields as createOrderByWechat, but code 200 gives 8002 with the "data" field
     * as an unconverted string in obj; other codes give 7500 with the server msg, and failures
     * give 505.
     */
    public static void createOrderByAli(Context context, final Handler handler,String productId) {
        Map<String, Object> param = new HashMap<>();
        param.put("productId",productId);
        param.put("deviceId",ApiClient.getDeviceId(context));
        param.put("packageName",AppConfig.packageName);
        param.put("channelName",AppConfig.channelName);

        final Message msg = handler.obtainMessage();
        msg.what = 505;
        OkHttpClient client = new OkHttpClient().newBuilder()
                .followRedirects(false)
                .build();
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(JSONObject.toJSONString(param),mediaType);
        Request request = new Request.Builder()
                .url(AppConfig.url(ali_pay_url))
                .method("POST",body)
                .addHeader("User-Agent", "ua")
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.e(TAG, "ERROR");
                msg.what = 505;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String json = response.body().string();
                    Log.e(TAG, json);
                    JSONObject jsonObject = JSONObject.parseObject(json);
                    int code = jsonObject.getIntValue("code");

                    if(code==200){
                        msg.what = 8002;
                        // getString returns the data value as text, so if "data" holds an object
                        // it arrives as that object's JSON string.
                        String payInfoStr = jsonObject.getString("data");
                        Log.e(TAG, payInfoStr);
                        msg.obj = payInfoStr;
                    }else{
                        // 7500 is the same refusal value createOrderByWechat uses, with obj
                        // holding the server's text.
                        msg.what = 7500;
                        msg.obj = jsonObject.getString("msg");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "ERROR22222");
                } finally {
                    Log.e(TAG, "HADNLER SEND MSG" + msg.what);
                    handler.sendMessage(msg);
                }
            }
        });
    }


    /**
     * Reports the device, package, channel and version to the server and applies the reply. Codes
     * 200 and 202 both produce what 200 with a CustomCommit in obj, any other code produces 500
     * with the server msg, and a network failure produces 505. Both 200 and 202 save the app
     * configuration and reset the ad and login flags, while only 200 also saves a Member and sets
     * AppConfig.isVip.
     */
    public static void sync(Context context, final Handler handler) {
        Map<String, Object> param = new HashMap<>();
        param.put("deviceId",ApiClient.getDeviceId(context));
        param.put("packageName",AppConfig.packageName);
        param.put("channelName",AppConfig.channelName);
        param.put("versionCode",AppConfig.versionCode);
        param.put("versionName",AppConfig.versionName);
        Log.e(TAG, "--> REQ URL:" + member_sync_url);
        Log.e(TAG, "--> REQ BODY:" +JSONObject.toJSONString(param));

        final Message msg = handler.obtainMessage();
        msg.what = 505;
        OkHttpClient client = new OkHttpClient().newBuilder()
                .followRedirects(false)
                .build();
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(JSONObject.toJSONString(param),mediaType);
        // Only this request also sets the Content-Type header by hand; the body already carries
        // application/json as its media type.
        Request request = new Request.Builder()
                .url(AppConfig.url(member_sync_url))
                .method("POST",body)
                .addHeader("User-Agent", "ua")
                .addHeader("Content-Type", "application/json")
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.e(TAG, "ERROR");
                msg.what = 505;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String json = response.body().string();
                    Log.e(TAG, "--> RESP BODY:" + json);
                    JSONObject jsonObject = JSONObject.parseObject(json);
                    int code = jsonObject.getIntValue("code");

                    if(code==200){
                        //已付费
                        msg.what = 200;

                        // data is read as a string and parsed again, so this works whether the
                        // server sends it as a nested object or as a JSON string.
                        JSONObject data = JSONObject.parseObject(jsonObject.getString("data"));

                        /********** 保存付费数据到SP ***********/
                        String durDate = data.getString("durDate");
                        boolean vip = data.getBoolean("vip");
                        Member member = new Member();
                        member.setExpires(durDate);
                        member.setVip(vip);
                        // fluentPut stores durDate under the key dueDate in data itself and
                        // returns data, so CustomCommit is filled with the date under that name.
                        msg.obj = data.fluentPut("dueDate", durDate).toJavaObject(CustomCommit.class);


                        // The member is saved before AppConfig.isVip is set from it, so once this
                        // block finishes the stored copy and the static flag hold the same value.
                        AppUtils.saveMember(context,member);
                        AppConfig.isVip = member.isVip();
                        Log.e(TAG, "member:" + JSONObject.toJSONString(member));
                        // appCfg is read from the same data object, which now also holds the
                        // dueDate key added above.
                        AppCfg appCfg = data.getObject("appCfg",AppCfg.class);
                        /******* 保存app配置到SP ********/
                        AppUtils.saveAppCfg(context,appCfg);
                        Log.e(TAG, "");
                        Log.e(TAG, "曾付费过");
                        Log.e(TAG, "appcfg:" + JSONObject.toJSONString(appCfg));
                        Log.e(TAG, "cfg:" + JSONObject.toJSONString(appCfg.getCfg()));
                        Log.e(TAG, "upd:" + JSONObject.toJSONString(appCfg.getUpd()));
                        Log.e(TAG, "");

                        /**********应用全局变量设置***************/
                        AppConfig.value_topon_banner_ad_removed = !appCfg.getCfg().isAd();
                        // All four ad flags get the same value, the inverse of cfg.ad: ad true
                        // keeps every kind of ad, false removes them all.
                        AppConfig.value_topon_fullpop_ad_removed = !appCfg.getCfg().isAd();
                        AppConfig.value_native_ad_removed = !appCfg.getCfg().isAd();
                        AppConfig.value_banner_ad_removed = !appCfg.getCfg().isAd();
                        AppConfig.isLogin = appCfg.getCfg().isLogin();


                    }else if(jsonObject.getIntValue("code")==202){
                        //未付费
                        msg.what = 200;
                        // Code 202 means no payment on record: obj and appCfg are both read from
                        // the same data object, and no Member is saved, so AppConfig.isVip keeps
                        // the value it already had.
                        msg.obj = jsonObject.getObject("data",CustomCommit.class);
                        AppCfg appCfg = jsonObject.getObject("data",AppCfg.class);
                        Log.e(TAG, "");
                        Log.e(TAG, "未曾付费过");
                        Log.e(TAG, "appcfg:" + JSONObject.toJSONString(appCfg));
                        Log.e(TAG, "cfg:" + JSONObject.toJSONString(appCfg.getCfg()));
                        Log.e(TAG, "upd:" + JSONObject.toJSONString(appCfg.getUpd()));
                        Log.e(TAG, "");
                        /******* 保存app配置到SP ********/
                        AppUtils.saveAppCfg(context,appCfg);
                        /**********应用全局变量设置***************/
                        AppConfig.value_topon_banner_ad_removed = !appCfg.getCfg().isAd();
                        AppConfig.value_topon_fullpop_ad_removed = !appCfg.getCfg().isAd();
                        AppConfig.value_native_ad_removed = !appCfg.getCfg().isAd();
                        AppConfig.value_banner_ad_removed = !appCfg.getCfg().isAd();
                        AppConfig.isLogin = appCfg.getCfg().isLogin();
                    }else{
                        // Any code other than 200 or 202 is passed on as 500 with the server's msg
                        // text in obj.
                        msg.what = 500;
                        msg.obj = jsonObject.getString("msg");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Exception " + e.getMessage());
                } finally {
                    Log.e(TAG, "HADNLER SEND MSG" + msg.what);
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * 恢复前的额度检查: 200 可以恢复 count 个文件, 500 不可 (obj 为服务器的说明), 501 网络异常
     */
    public static void upd(Context context, int count, final Handler handler) {
        // Builds the quota request from the device id, the number of files, and the package and
        // channel names.
        Map<String, Object> param = new HashMap<>();
        param.put("deviceId",ApiClient.getDeviceId(context));
        param.put("count",count);
        param.put("packageName",AppConfig.packageName);
        param.put("channelName",AppConfig.channelName);

        final Message msg = handler.obtainMessage();
        // 501 is the default, so a network failure and an unreadable or unparsable reply both
        // reach the handler as 501.
        msg.what = 501;
        OkHttpClient client = new OkHttpClient().newBuilder()
                .followRedirects(false)
                .build();
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(JSONObject.toJSONString(param),mediaType);
        Request request = new Request.Builder()
                .url(AppConfig.url(member_upd_url))
                .method("POST",body)
                .addHeader("User-Agent", "ua")
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // what is not changed here, so the 501 set above is what gets sent.
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    JSONObject jsonObject = JSONObject.parseObject(response.body().string());
                    if(jsonObject.getIntValue("code")==200){
                        msg.what = 200;
                    }else{
                        msg.what = 500;
                        msg.obj = jsonObject.getString("msg");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    handler.sendMessage(msg);
                }
            }
        });
    }
}
