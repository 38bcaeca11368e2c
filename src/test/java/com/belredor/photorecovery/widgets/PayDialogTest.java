/*
 * Drives PayDialog through each item and pay way and reads back the order that TestServer's server
 * recorded for it. order snapshots the orders first and finds the new one by difference. That
 * works only while each pay click adds a single order.
 */
package com.belredor.photorecovery.widgets;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.util.ApiClient;

import static com.belredor.photorecovery.activitys.ScannerActivityTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class PayDialogTest extends TestServer {
    /** Picks item and pay way, and answers the order the server made. */
    JSONObject order(PayDialog dialog, int item, int way) throws Exception {
        List<JSONObject> before = new ArrayList<>(server.orders.values());
        dialog.show();
        dialog.findViewById(item).performClick();
        dialog.findViewById(way).performClick();
        // Waits for both the new order and the dialog closing, so the click's handling is over
        // before the results are read.
        waitFor(() -> server.orders.size() > before.size() && !dialog.isShowing());
        List<JSONObject> made = new ArrayList<>(server.orders.values());
        // removeAll compares by JSONObject equality; orders differ in orderId, so only the new
        // order is left.
        made.removeAll(before);
        return made.get(0);
    }

    @Test
    public void eachItemAndPayWayCreatesAnUnpaidOrder() throws Exception {
        PayDialog dialog = new PayDialog(Robolectric.buildActivity(Activity.class).setup().get());

        JSONObject wx = order(dialog, R.id.pay_type_2, R.id.btn_pay_wxpay);
        assertEquals("wxpay", wx.getString("way"));
        assertEquals("1002", wx.getString("productId"));
        assertEquals("请求失败,请检查本机微信是否已安装！", toast());

        JSONObject ali = order(dialog, R.id.pay_type_3, R.id.btn_pay_alipay);
        assertEquals("alipay", ali.getString("way"));
        assertEquals("1003", ali.getString("productId"));
        assertEquals(ApiClient.getDeviceId(dialog.getContext()), ali.getString("deviceId"));
        assertFalse(ali.getBooleanValue("paid"));

        // pay_type_1 is expected to map to 1001, as pay_type_2 and pay_type_3 mapped to 1002 and
        // 1003 above.
        assertEquals("1001", order(dialog, R.id.pay_type_1, R.id.btn_pay_wxpay).getString("productId"));
    }
}
