/*
 * OkHttp callback that turns a JSON reply into one Handler message. On code 200 it sends what 8002
 * with the data string. On any other code it sends 7500 with msg. On network failure it sends 505.
 * The caller supplies the Message and its Handler, and each call sends that message once.
 */
package app.util;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

public final class StringCallback implements Callback {

    public final Message message;
    public final Handler handler;

    public StringCallback(final Message message, final Handler handler) {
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
                message.what = 8002;
                String orderInfo = json.getString("data");
                message.obj = orderInfo;
            } else {
                message.what = 7500;
                message.obj = json.getString("msg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Sending in finally delivers the message even when reading or parsing throws, and in
            // that case it keeps the what value the caller set.
            handler.sendMessage(message);
        }
    }
}
