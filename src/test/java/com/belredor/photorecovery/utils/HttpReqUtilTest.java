package com.belredor.photorecovery.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belredor.photorecovery.TestServer;
import com.belredor.photorecovery.wxapi.WeChatPayBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.common.AppUtils;
import app.util.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** HttpReqUtil's calls reach the stand-in server through AppConfig.server and answer their own codes. */
@RunWith(RobolectricTestRunner.class)
public class HttpReqUtilTest extends TestServer {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Message> replies = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> replies.add(Message.obtain(msg)));
    @Before
    public void start() {
        AppConfig.packageName = "com.belredor.photorecovery";
        AppConfig.channelName = "dev";
    }

    private Message reply() throws InterruptedException {
        waitFor(() -> !replies.isEmpty());
        return replies.remove(0);
    }

    @Test
    public void callsReachTheServerAndAnswerTheirCodes() throws Exception {
        HttpReqUtil.sync(context, handler);
        assertEquals(200, reply().what);
        assertEquals("photo_recovery_kefu", AppUtils.getAppCfg(context).getCfg().getWx());
        assertFalse(AppConfig.isVip);

        HttpReqUtil.createOrderByWechat(context, handler, "1");
        Message msg = reply();
        assertEquals(7200, msg.what);
        assertEquals("Sign=WXPay", ((WeChatPayBean) msg.obj).getPackageValue());

        HttpReqUtil.createOrderByAli(context, handler, "2");
        msg = reply();
        assertEquals(8002, msg.what);
        assertTrue(((String) msg.obj).contains("method=alipay.trade.app.pay"));
        assertEquals(2, server.orders.size());

        // the stand-in can't check an order with Google Play: unpaid
        HttpReqUtil.checkOrderByGooglePay(context, handler, AppConfig.deviceId, AppConfig.packageName);
        assertEquals(6103, reply().what);
    }

    @Test
    public void refusalsAnswerTheServerMessage() throws Exception {
        HttpReqUtil.createOrderByWechat(context, handler, "9");
        Message msg = reply();
        assertEquals(7500, msg.what);
        assertEquals("没有这个商品: 9", msg.obj);

        HttpReqUtil.createOrderByAli(context, handler, "9");
        assertEquals(7500, reply().what);
    }

    @Test
    public void unreachableServerAnswersEachCallsFailureCode() throws Exception {
        server.stop();
        HttpReqUtil.sync(context, handler);
        assertEquals(505, reply().what);
        HttpReqUtil.createOrderByWechat(context, handler, "1");
        assertEquals(505, reply().what);
        HttpReqUtil.createOrderByAli(context, handler, "1");
        assertEquals(505, reply().what);
        HttpReqUtil.checkOrderByGooglePay(context, handler, AppConfig.deviceId, AppConfig.packageName);
        assertEquals(6103, reply().what);
    }
}
