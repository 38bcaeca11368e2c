/*
 * Offers three products and two payment buttons, WeChat Pay and Alipay. A tap builds a JSON order
 * request (product id, device id, package and channel names) and POSTs it asynchronously with
 * OkHttp to the matching createOrder endpoint. The reply goes to a callback object that holds a
 * message from this dialog's handler. The handler, on the main looper, acts on two codes: 7200
 * carries a WeChat pay bean handed to WeChatPayUtil.pay, and 8002 carries an Alipay order string
 * run through PayTask on a new thread. Both cases cancel the dialog.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import app.util.ApiClient;
import app.util.AppConfig;
import app.util.StringCallback;
import app.util.WeChatPayCallback;

import com.alipay.sdk.app.PayTask;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.wxapi.WeChatPayBean;
import com.belredor.photorecovery.wxapi.WeChatPayUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.util.HashMap;
import java.util.Map;

public class PayDialog extends Dialog implements View.OnClickListener {
    public String tag = "NOVA_" + PayDialog.class.getSimpleName();
    public Context context;
    public androidx.cardview.widget.CardView alipayButton;
    public androidx.cardview.widget.CardView wechatButton;
    public RadioButton productRadio2;
    public RadioButton productRadio3;
    /**
     * handleMessage runs on the UI thread; any code other than 7200 or 8002 is ignored.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 7200:
                    final WeChatPayBean weChatPayBean = (WeChatPayBean) msg.obj;
                    // A false return shows a toast asking whether WeChat is installed; the dialog
                    // is cancelled whether or not the call succeeded.
                    boolean isPaySuccess = WeChatPayUtil.pay(context, weChatPayBean);
                    if (!isPaySuccess) {
                        Toast.makeText(context, "请检查本机微信是否已安装", Toast.LENGTH_LONG).show();
                    }
                    cancel();
                    break;
                case 8002:
                    final String orderInfo = (String) msg.obj;
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            String aliPayResult = "";
                            // PayTask takes an Activity, so this cast requires the dialog to have
                            // been created with an Activity context.
                            PayTask alipay = new PayTask((Activity) context);
                            // payV2 blocks until the Alipay flow returns, which is why this runs
                            // on its own thread rather than the handler's.
                            Map<String, String> result = alipay.payV2(orderInfo, true);
                            // The result map is turned into a JSON string and parsed back so that
                            // resultStatus can be read as a field.
                            aliPayResult = JSON.toJSONString(result);
                            JSONObject payResult = JSON.parseObject(aliPayResult);
                            if (payResult != null) {
                                if (payResult.getString("resultStatus").equals("9000")) {
                                    // 支付成功
                                } else {
                                    // 支付失败
                                }
                            }
                        }
                    };
                    // 在子线程中调用支付
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                    // The dialog is cancelled at once, without waiting for the payment thread to
                    // finish.
                    cancel();
                    break;
                default:
                    break;
            }
        }
    };

    public PayDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pay_wxpay: {
                // Product "1" is the default; radio 3 is checked last, so if both 2 and 3 report
                // checked, "3" is sent.
                String wxpayProductId = "1";
                if (productRadio2.isChecked()) {
                    wxpayProductId = "2";
                }
                if (productRadio3.isChecked()) {
                    wxpayProductId = "3";
                }
                HashMap<String, Object> params = new HashMap<>();
                params.put("productId", wxpayProductId);
                params.put("deviceId", ApiClient.getDeviceId(context));
                params.put("packageName", AppConfig.packageName);
                params.put("channelName", AppConfig.channelName);
                // Taking the message from this handler makes the handler its target; the callback
                // receives it with code 505.
                Message message = handler.obtainMessage();
                message.what = 505;
                OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
                // Redirects are not followed, so a 3xx reply reaches the callback as the response
                // itself.
                clientBuilder.followRedirects(false);
                OkHttpClient client = clientBuilder.build();
                MediaType mediaType = MediaType.Companion.get("application/json");
                // The map becomes a JSON object body, e.g. productId "2" plus the device, package
                // and channel fields.
                RequestBody body = RequestBody.create(JSON.toJSONString(params), mediaType);
                Request.Builder requestBuilder = new Request.Builder();
                // The endpoint string is passed through AppConfig.url before use.
                requestBuilder.url(AppConfig.url("https://api.recovery-app.example/photorecovery/api/wxpay/createOrder"));
                requestBuilder.method("POST", body);
                requestBuilder.addHeader("User-Agent", "ua");
                Call call = client.newCall(requestBuilder.build());
                // WeChatPayCallback is given the message and handler; the Alipay branch uses
                // StringCallback instead.
                WeChatPayCallback callback = new WeChatPayCallback(message, handler);
                // enqueue returns immediately, and each tap sends a new order request.
                call.enqueue(callback);
                break;
            }
            case R.id.btn_pay_alipay: {
                // Same product selection as the WeChat branch.
                String alipayProductId = "1";
                if (productRadio2.isChecked()) {
                    alipayProductId = "2";
                }
                if (productRadio3.isChecked()) {
                    alipayProductId = "3";
                }
                HashMap<String, Object> params = new HashMap<>();
                params.put("productId", alipayProductId);
                params.put("deviceId", ApiClient.getDeviceId(context));
                params.put("packageName", AppConfig.packageName);
                params.put("channelName", AppConfig.channelName);
                Message message = handler.obtainMessage();
                message.what = 505;
                OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
                clientBuilder.followRedirects(false);
                OkHttpClient client = clientBuilder.build();
                MediaType mediaType = MediaType.Companion.get("application/json");
                RequestBody body = RequestBody.create(JSON.toJSONString(params), mediaType);
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(AppConfig.url("https://api.recovery-app.example/photorecovery/api/alipay/createOrder"));
                requestBuilder.method("POST", body);
                requestBuilder.addHeader("User-Agent", "ua");
                Call call = client.newCall(requestBuilder.build());
                StringCallback callback = new StringCallback(message, handler);
                // Same asynchronous request as the WeChat branch, only to the Alipay endpoint.
                call.enqueue(callback);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay);
        // Product 1 is implied whenever radios 2 and 3 are unchecked, so its view is not kept in a
        // field.
        RadioButton productRadio1 = findViewById(R.id.pay_type_1);
        productRadio2 = findViewById(R.id.pay_type_2);
        productRadio3 = findViewById(R.id.pay_type_3);
        alipayButton = findViewById(R.id.btn_pay_alipay);
        wechatButton = findViewById(R.id.btn_pay_wxpay);
        // Both pay buttons route to onClick, which tells them apart by view id.
        alipayButton.setOnClickListener(this);
        wechatButton.setOnClickListener(this);
    }
}
