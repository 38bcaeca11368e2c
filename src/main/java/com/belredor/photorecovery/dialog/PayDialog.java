/*
 * Lets the user pick a plan with three radio buttons and then pay with one of two channels. Each
 * channel asks HttpReqUtil to create an order and passes reqHandle, which later receives the order
 * as a message on the main thread. Message 7200 carries a WeChatPayBean that goes to
 * WeChatPayUtil.pay. Message 8002 carries an order string that the Alipay PayTask processes on a
 * new thread. The dialog cancels itself as soon as it hands the order off, whichever channel is
 * used.
 */
package com.belredor.photorecovery.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.utils.HttpReqUtil;
import com.belredor.photorecovery.wxapi.WeChatPayBean;
import com.belredor.photorecovery.wxapi.WeChatPayUtil;

import java.util.Map;

public class PayDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private String  TAG  = "FRED_PayDialog";

    private RadioButton pay_type_1, pay_type_2, pay_type_3;
    private CardView btn_pay_alipay, btn_pay_wxpay;

    public PayDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay);
        pay_type_1 = (RadioButton) findViewById(R.id.pay_type_1);
        pay_type_2 = (RadioButton) findViewById(R.id.pay_type_2);
        pay_type_3 = (RadioButton) findViewById(R.id.pay_type_3);
        btn_pay_alipay = (CardView) findViewById(R.id.btn_pay_alipay);
        btn_pay_wxpay = (CardView) findViewById(R.id.btn_pay_wxpay);
        btn_pay_alipay.setOnClickListener(this);
        btn_pay_wxpay.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two payment cards are registered with this listener, so any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.btn_pay_alipay:
                aliPay();
                break;
            case R.id.btn_pay_wxpay:
                wxPay();
                break;
        }

    }

    private void accountDel() {
    }

    private void wxLogin(){

    }

    private void wxLogout(){

    }

    private void wxPay() {
        // Defaults to "1" and is overridden by later checks, so if both type 2 and type 3 were
        // checked, "3" would win.
        String payType = "1";
        if (pay_type_2.isChecked()){
            payType = "2";
        }
        if (pay_type_3.isChecked()){
            payType = "3";
        }
        HttpReqUtil.createOrderByWechat(context,reqHandle,payType);
    }

    /**
     * Picks the plan the same way as wxPay but sends the request down the Alipay order path.
     */
    private void aliPay() {
        String payType = "1";
        if (pay_type_2.isChecked()){
            payType = "2";
        }
        if (pay_type_3.isChecked()){
            payType = "3";
        }
        HttpReqUtil.createOrderByAli(context,reqHandle,payType);
    }

    /**
     * Bound to the main looper, so showing a Toast and calling cancel() in the handler both run on
     * the UI thread. The field is initialised when the dialog is constructed, before either pay
     * method can be clicked.
     */
    final Handler reqHandle = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 7200:
                    WeChatPayBean weChatPayBean = (WeChatPayBean) msg.obj;
                    Log.e(TAG,JSONObject.toJSONString(weChatPayBean));
                    // A false result only adds a Toast, and the dialog is cancelled either way.
                    boolean isPaySuccess = WeChatPayUtil.pay(context, weChatPayBean);
                    if (!isPaySuccess){
                        Log.e(TAG,"请求失败,请检查本机微信是否已安装！");
                        Toast.makeText(context, "请检查本机微信是否已安装", Toast.LENGTH_LONG).show();
                    }
                    PayDialog.this.cancel();
                    break;
                case 8002:
                    String orderInfo = (String) msg.obj;
                    // 在子线程中调起支付宝支付
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            // The context must be an Activity, or this cast throws on the
                            // background thread.
                            PayTask alipay = new PayTask((Activity) context);
                            Map<String, String> result = alipay.payV2(orderInfo, true);
                            // The result map is round-tripped through JSON only to read
                            // resultStatus. The outcome is logged and changes nothing else.
                            String result_net = JSONObject.toJSONString(result);
                            Log.e(TAG,result_net);
                            JSONObject result_json = JSONObject.parseObject(result_net);
                            if (result_json != null){
                                Log.e(TAG,"ALIPAY_"+result_json.getString("resultStatus"));
                                // Only resultStatus "9000" is logged as success. Every other
                                // status is logged as failure.
                                if (result_json.getString("resultStatus").equals("9000")){
                                    Log.e(TAG,"ALIPAY_支付成功");
                                }else {
                                    Log.e(TAG,"ALIPAY_支付失败");
                                }
                            }
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                    // Runs right after starting the thread, so the dialog closes without waiting
                    // for the payment result.
                    PayDialog.this.cancel();
                    break;
            }
        }
    };

}
