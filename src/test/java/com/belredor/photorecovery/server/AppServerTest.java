package com.belredor.photorecovery.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The app's server calls, at the addresses the app names, reach the stand-in through AppConfig.server. */
public class AppServerTest {
    private static final String SYNC = "https://api.app.example/photorecovery/api/member/sync";
    private static final String UPD = "https://api.photorecovery.example/photorecovery/api/member/upd";
    private static final String CHECKCODE = "https://server.example/sdk/api/phone/checkcode";
    private static final String LOGIN = "https://server.example/sdk/api/login";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppServer server;

    @Before
    public void start() throws Exception {
        server = AppServer.start();
        AppConfig.server = server.url();
    }

    @After
    public void stop() {
        server.stop();
        AppConfig.server = "";
    }

    @Test
    public void syncAnswersTheAppCfgUntilTheDeviceIsPaid() throws Exception {
        JSONObject reply = post(SYNC, "deviceId", "d1", "packageName", "com.belredor.photorecovery", "versionCode", 1);
        assertEquals(202, reply.getIntValue("code"));
        JSONObject appCfg = reply.getJSONObject("data");
        assertTrue(appCfg.getJSONObject("cfg").getBoolean("login"));
        assertEquals(0, appCfg.getJSONObject("upd").getIntValue("status"));
        assertEquals(3, appCfg.getIntValue("freeCount"));

        AppServer.Device device = server.device("d1");
        device.paid = true;
        device.expires = "2099-12-31";
        JSONObject data = post(SYNC, "deviceId", "d1").getJSONObject("data");
        assertTrue(data.getBoolean("vip"));
        assertEquals("2099-12-31", data.getString("durDate"));
        assertNotNull(data.getJSONObject("appCfg").getJSONObject("cfg"));

        device.expires = "2000-01-01";
        reply = post(SYNC, "deviceId", "d1");
        assertEquals(200, reply.getIntValue("code"));
        assertFalse(reply.getJSONObject("data").getBoolean("vip"));

        AppConfig.server = "";
        assertEquals(SYNC, AppConfig.url(SYNC));
    }

    @Test
    public void theTextedCodeLogsInAndBindsThePhone() throws Exception {
        assertEquals(400, post(CHECKCODE, "phone", "12345", "deviceId", "d1").getIntValue("code"));
        String code = textedCode("13912345678", "d1");
        JSONObject wrong = post(LOGIN, "phone", "13912345678", "code", "x" + code, "type", 2, "deviceId", "d1");
        assertNotEquals(200, wrong.getIntValue("code"));
        assertFalse(wrong.getString("msg").isEmpty());

        JSONObject reply = post(LOGIN, "phone", "13912345678", "code", code, "type", 2, "deviceId", "d1");
        assertEquals(200, reply.getIntValue("code"));
        assertEquals("13912345678", JSON.parseObject(reply.getString("data")).getString("phone"));
        assertNotEquals(200, post(LOGIN, "phone", "13912345678", "code", code, "deviceId", "d1").getIntValue("code"));

        JSONObject elsewhere = post(CHECKCODE, "phone", "13912345678", "deviceId", "d2");
        assertNotEquals(200, elsewhere.getIntValue("code"));
        assertFalse(elsewhere.getString("msg").isEmpty());
        textedCode("13912345678", "d1");
    }

    @Test
    public void ordersAreMadeForKnownProductsAndNeverPaid() throws Exception {
        JSONObject wx = post("https://api.recovery-app.example/photorecovery/api/wxpay/createOrder", "productId", "2", "deviceId", "d1").getJSONObject("data");
        for (String key : new String[] {"appid", "partnerid", "prepayid", "noncestr", "timestamp", "sign"}) {
            assertFalse(key, wx.getString(key).isEmpty());
        }
        assertEquals("Sign=WXPay", wx.getString("package"));

        JSONObject ali = post("https://api.photorecovery.example/photorecovery/api/alipay/createOrder", "productId", 1003L, "deviceId", "d1");
        assertEquals(200, ali.getIntValue("code"));
        String order = URLDecoder.decode(ali.getString("data"), "UTF-8");
        assertTrue(order, order.contains("\"out_trade_no\"") && order.contains("\"total_amount\"") && order.contains("sign="));

        JSONObject unknown = post("https://api.recovery-app.example/photorecovery/api/alipay/createOrder", "productId", "9", "deviceId", "d1");
        assertNotEquals(200, unknown.getIntValue("code"));
        assertFalse(unknown.getString("msg").isEmpty());

        String google = "https://www.pay.example/s2s/client/";
        assertEquals(200, post(google + "callback", "deviceId", "d1", "orderId", "GPA.1", "purchaseToken", "t", "productId", "membership").getIntValue("code"));
        assertNotEquals("ok", post(google + "check", "deviceId", "d1", "packageName", "p").getString("msg"));
        assertEquals(202, post(SYNC, "deviceId", "d1").getIntValue("code"));
    }

    @Test
    public void freeRecoveriesRunOutUnlessPaid() throws Exception {
        assertEquals(200, post(UPD, "deviceId", "d1", "count", 2).getIntValue("code"));
        JSONObject over = post(UPD, "deviceId", "d1", "count", 2);
        assertEquals(500, over.getIntValue("code"));
        assertEquals(200, post(UPD, "deviceId", "d1", "count", 1).getIntValue("code"));
        over = post(UPD, "deviceId", "d1", "count", 1);
        assertEquals(500, over.getIntValue("code"));
        assertTrue(over.getString("msg"), over.getString("msg").contains("已用完"));
        assertEquals(3, post(SYNC, "deviceId", "d1").getJSONObject("data").getIntValue("usedCount"));
        assertEquals(200, post(UPD, "deviceId", "d2", "count", 1).getIntValue("code"));

        server.device("d1").paid = true;
        assertEquals(200, post(UPD, "deviceId", "d1", "count", 50).getIntValue("code"));
    }

    @Test
    public void anUpdatesApkIsDownloaded() throws Exception {
        server.downloads = folder.getRoot();
        Files.write(new File(folder.getRoot(), "app-2.apk").toPath(), new byte[] {1, 2, 3});
        try (InputStream in = new URL(server.url() + "/download/app-2.apk").openStream()) {
            assertEquals("\u0001\u0002\u0003", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        HttpURLConnection none = (HttpURLConnection) new URL(server.url() + "/download/none.apk").openConnection();
        assertEquals(404, none.getResponseCode());
        new Scanner(none.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Asks for a code and reads it from the SMS that the stand-in prints. */
    private static String textedCode(String phone, String deviceId) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream sms = new ByteArrayOutputStream();
        System.setOut(new PrintStream(sms, true, "UTF-8"));
        try {
            assertEquals(200, post(CHECKCODE, "phone", phone, "deviceId", deviceId).getIntValue("code"));
        } finally {
            System.setOut(out);
        }
        Matcher matcher = Pattern.compile(phone + ": (\\d+)").matcher(sms.toString("UTF-8"));
        assertTrue(sms.toString("UTF-8"), matcher.find());
        return matcher.group(1);
    }

    private static JSONObject post(String address, Object... pairs) throws Exception {
        JSONObject body = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
        HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.url(address)).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }
}
