/*
 * Shows a payment dialog in which the user picks one of three pay_type radio options and taps
 * either the WeChat or the Alipay card. Both taps map the selection to an item code and ask
 * HttpReqUtil to create an order, passing reqHandle so that the reply comes back as a message on
 * the main thread. A 8002 reply starts the Alipay SDK payV2 on a new thread, and a 7200 reply
 * passes the bean to WeChatPayUtil.pay. Either reply then cancels the dialog. The Alipay result is
 * only logged.
 */
package com.belredor.photorecovery.widgets

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.Toast
import androidx.cardview.widget.CardView
import com.alibaba.fastjson.JSONObject
import com.alipay.sdk.app.PayTask
import com.belredor.photorecovery.R
import app.util.AppConfig as Config
import com.belredor.photorecovery.utils.HttpReqUtil
import com.belredor.photorecovery.wxapi.WeChatPayBean
import com.belredor.photorecovery.wxapi.WeChatPayUtil

class PayDialog(context: Context) : Dialog(context, R.style.DefaultDialogStyle) {
    val TAG = "fred_PayDialog"

    /**
     * Inflated with a null parent and then set as the whole content view in init, so every
     * findViewById call below searches this layout.
     */
    private val mView: View = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.dialog_pay, null, false)

    /**
     * Runs on the main thread. 8002 carries Alipay order info as a String, 7200 carries a
     * WeChatPayBean, and 505 shows a network toast. Any other code is only logged.
     */
    private val reqHandle = Handler(Looper.getMainLooper()) {
        Log.e(TAG, "" + it.what)
        when (it.what) {
            8002 -> {
                Log.e(TAG, "ALI_PAY_OK 唤起支付宝支付 ${it.what}")
                // The cast assumes that the sender put a String in obj for this code; any other
                // type throws ClassCastException here on the main thread.
                val orderInfo: String = it.obj as String
                Log.e(TAG, orderInfo)
                // payV2 returns its result map synchronously, so the call runs on a fresh thread
                // rather than blocking the main-thread handler.
                val payRun = Runnable {
                    // 构造PayTask对象
                    val alipay = PayTask(context as Activity)

                    // 调用支付接口，获取支付结果
                    val result: Map<String, String> = alipay.payV2(orderInfo, true)
                    // The result map is written out as JSON text and parsed back so that
                    // resultStatus can be read with getString.
                    val retJson = JSONObject.toJSONString(result)
                    Log.e(TAG, "ALIPAY_$retJson")

                    val jsonObject = JSONObject.parseObject(retJson)
                    if (jsonObject != null) {
                        Log.e(TAG, "ALIPAY_${jsonObject.getString("resultStatus")}")

                        // Only the exact status "9000" counts as success; any other value,
                        // including a missing one, is logged as failure.
                        if (jsonObject.getString("resultStatus").equals("9000")) {
                            Log.e(TAG, "ALIPAY_支付成功")
                        } else {
                            Log.e(TAG, "ALIPAY_支付失败")
                        }
                    }
                }
                val payThread = Thread(payRun)
                payThread.start()

                // Cancelling right after start does not wait for the payment thread, which keeps
                // running with its own reference to the context.
                cancel()
            }
            7200 -> {
                Log.e(TAG, "WECHAT_PAY_OK 唤起微信支付${it.what}")
                val weChatPayBean: WeChatPayBean = it.obj as WeChatPayBean
                Log.e(TAG, JSONObject.toJSONString(it.obj))
                // A false return from WeChatPayUtil.pay shows a long toast, and the dialog is
                // closed in both cases.
                if (!WeChatPayUtil.pay(context, weChatPayBean)) {
                    CustomToast.show(context, R.drawable.ic_tips, "请求失败,请检查本机微信是否已安装！", Toast.LENGTH_LONG)
                }
                cancel()
            }
            505 -> CustomToast.show(context, R.drawable.ic_tips, "网络异常，请检查网络是否可用！", Toast.LENGTH_LONG)
        }
        // Returning false leaves the message unhandled by this callback, so the Handler's own
        // handleMessage still runs after it.
        return@Handler false
    }

    /**
     * Each card starts one payment path, and the user can close the dialog with back or a tap
     * outside it.
     */
    init {
        setContentView(mView)

        mView.findViewById<CardView>(R.id.btn_pay_wxpay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                wxpay()
            }

        })
        mView.findViewById<CardView>(R.id.btn_pay_alipay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                alipay()
            }
        })

        setCancelable(true)
        setCanceledOnTouchOutside(true)
    }

    /**
     * Reads the checked state of the three radio buttons, picks an item code and requests a WeChat
     * order; the reply arrives later at reqHandle.
     */
    fun wxpay() {
        val pay1 = findViewById<RadioButton>(R.id.pay_type_1)!!.isChecked
        val pay2 = findViewById<RadioButton>(R.id.pay_type_2)!!.isChecked
        val pay3 = findViewById<RadioButton>(R.id.pay_type_3)!!.isChecked

        Log.e(TAG, "xxxxxxxxx_wxpay pay1:$pay1,pay2:$pay2,pay3:$pay3")

        // The default is 1002, so pay_type_2 checked or nothing checked gives 1002. pay_type_1
        // gives 1001, and pay_type_3 is tested last, so it wins if it is checked along with
        // pay_type_1.
        var payitem = 1002L
        if (pay1) payitem = 1001L
        if (pay3) payitem = 1003L

        Log.e(TAG, "xxxxxxxxx_wxpay pay1:$pay1,pay2:$pay2,pay3:$pay3,payitem:$payitem,deviceId:${Config.deviceId},context:$context")

        HttpReqUtil.createOrderByWechat(context, reqHandle, payitem.toString())
    }

    /**
     * Uses the same selection-to-code mapping as wxpay but asks for an Alipay order; reqHandle
     * treats a reply with code 8002 as the order info string.
     */
    fun alipay() {
        val pay1 = findViewById<RadioButton>(R.id.pay_type_1)!!.isChecked
        val pay2 = findViewById<RadioButton>(R.id.pay_type_2)!!.isChecked
        val pay3 = findViewById<RadioButton>(R.id.pay_type_3)!!.isChecked

        Log.e(TAG, "xxxxxxxxx_wxpay pay1:$pay1,pay2:$pay2,pay3:$pay3")

        var payitem = 1002L
        if (pay1) payitem = 1001L
        if (pay3) payitem = 1003L

        HttpReqUtil.createOrderByAli(context, reqHandle, payitem.toString())

        Log.e(TAG, "xxxxxxxxx_wxpay pay1:$pay1,pay2:$pay2,pay3:$pay3,payitem:$payitem,deviceId:${Config.deviceId},context:$context")
    }

}
