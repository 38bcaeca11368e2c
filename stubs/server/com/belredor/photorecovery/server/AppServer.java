// A stand-in of the app's own server, for the start (./start) and the tests. It answers the app's
// calls on 127.0.0.1 at a free port, keeps its state in memory and reads its settings from
// stubs/server/app-config.json. It never marks an order paid: a device counts as paid only when a
// test sets it so in `devices`.
package com.belredor.photorecovery.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {

    /** A device as the server knows it. */
    public static class Device {
        /** Has bought a membership; only a test sets it. */
        public volatile boolean paid;
        /** The membership's last day, yyyy-MM-dd; null is no end. */
        public volatile String expires;
        /** Files recovered so far. */
        public volatile int used;
        /** The phone bound to the device by a login. */
        public volatile String phone;
    }

    /** The devices by deviceId. */
    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** The orders by order id; none is ever paid. */
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    /** app-config.json: appCfg, freeCount, products and the pay accounts. A test may replace it. */
    public volatile JSONObject settings;
    /** The folder whose files GET /download/NAME serves. */
    public volatile File downloads = new File("target/downloads");

    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, Integer> users = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private KeyPair alipayKey;
    private HttpServer http;

    public static AppServer start() throws IOException {
        AppServer server = new AppServer();
        server.settings = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/server/app-config.json")), StandardCharsets.UTF_8));
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public Device device(String deviceId) {
        return devices.computeIfAbsent(deviceId, id -> new Device());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject reply;
        try {
            if (path.startsWith("/download/")) {
                download(exchange, path.substring("/download/".length()));
                return;
            }
            JSONObject body = JSON.parseObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            if (!exchange.getRequestMethod().equals("POST")) reply = reply(405, "POST only", null);
            else if (body == null) reply = reply(400, "empty body", null);
            else switch (path) {
                case "/photorecovery/api/member/sync": reply = sync(body); break;
                case "/photorecovery/api/member/upd": reply = upd(body); break;
                case "/photorecovery/api/wxpay/createOrder": reply = createOrder(body, "wxpay"); break;
                case "/photorecovery/api/alipay/createOrder": reply = createOrder(body, "alipay"); break;
                case "/sdk/api/phone/checkcode": reply = checkcode(body); break;
                case "/sdk/api/login": reply = login(body); break;
                case "/s2s/client/check": reply = googleCheck(body); break;
                case "/s2s/client/callback": reply = googleOrder(body); break;
                default: reply = reply(404, "no such call: " + path, null);
            }
        } catch (IllegalArgumentException | JSONException e) {
            reply = reply(400, e.getMessage(), null);
        } catch (Exception e) {
            e.printStackTrace();
            reply = reply(500, e.toString(), null);
        }
        send(exchange, 200, "application/json; charset=utf-8", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** Paid devices get 200 with their membership, others 202 with the app's settings. */
    private JSONObject sync(JSONObject body) {
        Device device = device(required(body, "deviceId"));
        JSONObject appCfg = settings.getJSONObject("appCfg");
        if (device.paid) {
            JSONObject data = new JSONObject(true).fluentPut("durDate", device.expires).fluentPut("vip", vip(device)).fluentPut("appCfg", appCfg);
            return reply(200, "ok", counts(data, device));
        }
        return reply(202, "未付费", counts((JSONObject) appCfg.clone(), device));
    }

    /** The quota check before a recovery: freeCount files per device, any number while paid. */
    private JSONObject upd(JSONObject body) {
        Device device = device(required(body, "deviceId"));
        int count = body.getIntValue("count");
        if (count < 1) throw new IllegalArgumentException("count must be at least 1");
        int left = settings.getIntValue("freeCount") - device.used;
        if (!vip(device) && count > left) {
            String msg = left <= 0 ? "免费恢复次数已用完，请购买服务" : "免费恢复次数只剩" + left + "次，请购买服务";
            return reply(500, msg, counts(new JSONObject(true), device));
        }
        device.used += count;
        return reply(200, "ok", counts(new JSONObject(true), device));
    }

    private JSONObject checkcode(JSONObject body) {
        String phone = phone(body);
        if (boundElsewhere(phone, required(body, "deviceId"))) return reply(500, "该手机号已被其他设备绑定", null);
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("[AppServer SMS] " + phone + ": " + code);
        return reply(200, "ok", null);
    }

    /** A right code binds the phone to the device and answers the user's info as a JSON string. */
    private JSONObject login(JSONObject body) {
        String phone = phone(body);
        String deviceId = required(body, "deviceId");
        String code = codes.get(phone);
        if (code == null || !code.equals(body.getString("code"))) return reply(500, "验证码错误", null);
        if (boundElsewhere(phone, deviceId)) return reply(500, "该手机号已被其他设备绑定", null);
        codes.remove(phone);
        device(deviceId).phone = phone;
        int userId = users.computeIfAbsent(phone, p -> users.size() + 1);
        JSONObject user = new JSONObject(true).fluentPut("userId", userId).fluentPut("phone", phone)
            .fluentPut("nickname", "用户" + phone.substring(phone.length() - 4));
        return reply(200, "ok", user.toJSONString());
    }

    private JSONObject createOrder(JSONObject body, String way) throws Exception {
        String deviceId = required(body, "deviceId");
        String productId = body.getString("productId");
        JSONObject product = productId == null ? null : settings.getJSONObject("products").getJSONObject(productId);
        if (product == null) return reply(500, "没有这个商品: " + productId, null);
        String orderId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", random.nextInt(1000000));
        JSONObject order = new JSONObject(true).fluentPut("orderId", orderId).fluentPut("way", way)
            .fluentPut("deviceId", deviceId).fluentPut("productId", productId)
            .fluentPut("subject", product.getString("name")).fluentPut("amount", product.getString("price")).fluentPut("paid", false);
        orders.put(orderId, order);
        return reply(200, "ok", way.equals("wxpay") ? wxpay(order) : alipay(order));
    }

    /** The fields of a WeChat pay request, signed with the account's key (MD5). */
    private JSONObject wxpay(JSONObject order) throws Exception {
        JSONObject account = settings.getJSONObject("wxpay");
        Map<String, String> fields = new TreeMap<>();
        fields.put("appid", account.getString("appid"));
        fields.put("partnerid", account.getString("partnerid"));
        fields.put("prepayid", "wx" + order.getString("orderId"));
        fields.put("package", "Sign=WXPay");
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        fields.put("noncestr", hex(nonce));
        fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        byte[] md5 = MessageDigest.getInstance("MD5").digest((join(fields, false) + "&key=" + account.getString("key")).getBytes(StandardCharsets.UTF_8));
        fields.put("sign", hex(md5).toUpperCase());
        return new JSONObject(new LinkedHashMap<String, Object>(fields));
    }

    /** An Alipay app-pay order string, signed (RSA2) with a key made for this run. */
    private String alipay(JSONObject order) throws Exception {
        JSONObject biz = new JSONObject(true).fluentPut("out_trade_no", order.getString("orderId"))
            .fluentPut("total_amount", order.getString("amount")).fluentPut("subject", order.getString("subject"))
            .fluentPut("product_code", "QUICK_MSECURITY_PAY");
        Map<String, String> fields = new TreeMap<>();
        fields.put("app_id", settings.getJSONObject("alipay").getString("app_id"));
        fields.put("biz_content", biz.toJSONString());
        fields.put("charset", "utf-8");
        fields.put("method", "alipay.trade.app.pay");
        fields.put("sign_type", "RSA2");
        fields.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        fields.put("version", "1.0");
        if (alipayKey == null) alipayKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(alipayKey.getPrivate());
        signature.update(join(fields, false).getBytes(StandardCharsets.UTF_8));
        fields.put("sign", Base64.getEncoder().encodeToString(signature.sign()));
        return join(fields, true);
    }

    /** Google Play orders can't be checked with the store here, so the device is unpaid. */
    private JSONObject googleCheck(JSONObject body) {
        return reply(200, "unpaid", new JSONObject(true).fluentPut("deviceId", required(body, "deviceId")).fluentPut("vip", false));
    }

    /** Records a Google Play order; it can't be checked with the store, so it grants nothing. */
    private JSONObject googleOrder(JSONObject body) {
        String orderId = required(body, "orderId");
        required(body, "deviceId");
        orders.put(orderId, ((JSONObject) body.clone()).fluentPut("way", "google").fluentPut("paid", false));
        return reply(200, "ok", null);
    }

    private void download(HttpExchange exchange, String name) throws IOException {
        File file = new File(downloads, name);
        if (!exchange.getRequestMethod().equals("GET") || name.isEmpty() || name.startsWith(".") || name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", ("no file " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private boolean vip(Device device) {
        return device.paid && (device.expires == null || !LocalDate.parse(device.expires).isBefore(LocalDate.now()));
    }

    private boolean boundElsewhere(String phone, String deviceId) {
        for (Map.Entry<String, Device> entry : devices.entrySet()) {
            if (phone.equals(entry.getValue().phone) && !entry.getKey().equals(deviceId)) return true;
        }
        return false;
    }

    private JSONObject counts(JSONObject data, Device device) {
        return data.fluentPut("usedCount", device.used).fluentPut("freeCount", settings.getIntValue("freeCount"));
    }

    /** The phone of the body without a +86 or 0086 prefix; a mainland mobile number or an error. */
    private static String phone(JSONObject body) {
        Matcher matcher = Pattern.compile("(?:\\+86|0086)?\\s*(1[3-9]\\d{9})").matcher(required(body, "phone").trim());
        if (!matcher.matches()) throw new IllegalArgumentException("手机号码错误");
        return matcher.group(1);
    }

    private static String required(JSONObject body, String key) {
        String value = body.getString(key);
        if (value == null || value.isEmpty()) throw new IllegalArgumentException(key + " missing");
        return value;
    }

    private static JSONObject reply(int code, String msg, Object data) {
        return new JSONObject(true).fluentPut("code", code).fluentPut("msg", msg).fluentPut("data", data);
    }

    private static String join(Map<String, String> fields, boolean encode) throws IOException {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (out.length() > 0) out.append('&');
            out.append(field.getKey()).append('=').append(encode ? URLEncoder.encode(field.getValue(), "UTF-8") : field.getValue());
        }
        return out.toString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
