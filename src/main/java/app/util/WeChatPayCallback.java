/*
 * OkHttp callback for a payment-order request. On code 200 it deserializes data into the imported
 * pay-info bean and sends it with what 7200. On any other code it sends msg with 7500, and a
 * network failure sends 505.
 */
package app.util;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belredor.photorecovery.wxapi.WeChatPayBean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

/**
 * 功能：Wxpay回调
 */
public final class WeChatPayCallback implements Callback {

    public final Message message;
    public final Handler handler;

    public WeChatPayCallback(final Message message, final Handler handler) {
        this.message = message;
        this.handler = handler;
    }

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
                message.what = 7200;
                // getObject maps the nested data object onto the bean's fields, so the handler
                // receives a typed object rather than a JSON string.
                WeChatPayBean wxPayInfo = json.getObject("data", WeChatPayBean.class);
                message.obj = wxPayInfo;
            } else {
                message.what = 7500;
                message.obj = json.getString("msg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The message goes out once on every path; if reading or parsing throws, it keeps the
            // what value the caller gave it.
            handler.sendMessage(message);
        }
    }
}
