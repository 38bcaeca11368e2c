/*
 * Calls HttpReqUtil and ApiClient directly against TestServer's server and checks the Message each
 * call sends to a handler on the main looper. Replies are gathered in arrival order. reply waits
 * for the first reply and removes it, so each call is read back before the next one starts.
 */
package com.belredor.photorecovery.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belredor.photorecovery.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util.ApiClient;
import app.util.AppConfig;

import static org.junit.Assert.assertEquals;

/** HttpReqUtil's and ApiClient's answers that no screen's test takes. */
@RunWith(RobolectricTestRunner.class)
public class HttpReqUtilTest extends TestServer {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Message> replies = new ArrayList<>();
    /**
     * Message.obtain(msg) copies the message because the looper recycles the original after the
     * callback; returning add's true marks the message as handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> replies.add(Message.obtain(msg)));

    private Message reply() throws InterruptedException {
        waitFor(() -> !replies.isEmpty());
        return replies.remove(0);
    }

    @Test
    public void googlePayOrderCheckAnswersUnpaid() throws Exception {
        // the stand-in can't check an order with Google Play: unpaid
        HttpReqUtil.checkOrderByGooglePay(context, handler, ApiClient.getDeviceId(context), context.getPackageName());
        assertEquals(6103, reply().what);
    }

    @Test
    public void refusalsAnswerTheServerMessage() throws Exception {
        HttpReqUtil.createOrderByWechat(context, handler, "9");
        Message msg = reply();
        assertEquals(7500, msg.what);
        // The refusal's text is expected to reach the handler unchanged as obj, under what 7500.
        assertEquals("没有这个商品: 9", msg.obj);

        HttpReqUtil.createOrderByAli(context, handler, "9");
        assertEquals(7500, reply().what);
    }

    @Test
    public void aGetRequestGoesOutWithoutABody() throws Exception {
        // the stand-in takes POST alone, so its refusal shows that the request went out
        ApiClient.postJson(context, handler, AppConfig.url("https://server.example/sdk/api/phone/checkcode"), "GET", new HashMap<>(), 211, 511);
        // 211 and 511 are the what codes passed in, and a refused request is expected back as the
        // second one, 511.
        assertEquals(511, reply().what);
    }
}
