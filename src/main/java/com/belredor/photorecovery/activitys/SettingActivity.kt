/*
 * Settings screen that shows the app version, the remaining quota and expiry synced from a server,
 * and the login state read from default shared preferences under the "userinfo" key. A refresh
 * opens a wait dialog and passes reqHandle to HttpReqUtil.sync. The handler closes that dialog,
 * then fills the quota fields or shows a toast, depending on the message code. The "userinfo"
 * value acts as the shared login flag: onResume, pay and logout_wx all treat an empty string as
 * logged out, and logout_wx writes that empty string then re-runs onResume to redraw the login
 * cards.
 */
package com.belredor.photorecovery.activitys

import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView

import com.alibaba.fastjson.JSONObject
import com.belredor.photorecovery.R
import com.belredor.photorecovery.base.BaseActivity
import com.belredor.photorecovery.model.CustomCommit
import com.belredor.photorecovery.utils.DeviceIdUtils
import com.belredor.photorecovery.utils.HttpReqUtil
import com.belredor.photorecovery.utils.Logger
import com.belredor.photorecovery.utils.OpenBrowser
import com.belredor.photorecovery.widgets.CustomToast
import com.belredor.photorecovery.widgets.DefaultDialog
import com.belredor.photorecovery.widgets.PayDialog
import com.belredor.photorecovery.widgets.WaitDialog
import com.belredor.photorecovery.wxapi.WXLoginUserInfo
import com.belredor.photorecovery.wxapi.WXLoginUtil
import app.common.AppUtils

class SettingActivity : BaseActivity() {

    val TAG = "fred_SettingActivity"

    private var vip: Boolean = false
    private var dueDate: String = ""
    private var freeCount: Int = 3
    private var usedCount: Int = 0
    var mWaitDialog: WaitDialog? = null
    /**
     * Bound to the main looper, so view updates and dialogs run on the UI thread whatever thread
     * the sync result is sent from. It dismisses whichever WaitDialog refresh last stored in
     * mWaitDialog.
     */
    private val reqHandle = Handler(Looper.getMainLooper(), Handler.Callback {
        if (mWaitDialog != null) {
            mWaitDialog?.dismiss()
        } //dismiss dialog
        Log.e("fred_res", "" + it.what)
        when (it.what) {
            200 -> {
                //同步成功
                Log.e("fred_res", "SYNC_OK " + it.what)
                // For code 200, obj must be a CustomCommit; any other object makes this cast throw
                // ClassCastException.
                val info = it.obj as CustomCommit
                findViewById<AppCompatTextView>(R.id.txt_photo_cap).text =
                    info.txt_canBeUseCount()
                findViewById<AppCompatTextView>(R.id.txt_due_date).text =
                    info.txt_canBeUseDate()
                // A count of zero or below, for example 0, prompts a purchase. Its buy button goes
                // through pay, which still checks for a login first.
                if (info.val_canBeUseCount() <= 0) {
                    DefaultDialog(this)
                        .setTitle("温馨提示")
                        .setContent("额度已用完,如需使用请购买服务")
                        .setPositive("购买", View.OnClickListener {
                            pay()
                        })
                        .setNegative("取消", View.OnClickListener {

                        })
                        .show()
                }
            }
            // Failure codes only show a toast and leave the previous quota text on screen.
            500 -> {
                //服务器维护
                Log.e("fred_res", "SYNC_FARIL " + it.what)
                CustomToast.show(this, R.drawable.ic_tips, "服务器维护，请稍后再试！", Toast.LENGTH_LONG)
            }
            505 -> {
                //网络异常
                CustomToast.show(this, R.drawable.ic_tips, "网络异常，请检查网络是否可用！", Toast.LENGTH_LONG)
            }
        }
        // Returning false leaves the message unconsumed, so Handler.handleMessage also runs. Codes
        // other than 200, 500 and 505 only close the wait dialog.
        false
    })

    /**
     * Created in initView; pay uses a safe call, so before that it does nothing.
     */
    private var mPayDialog: PayDialog? = null

    override fun getLayoutResID(): Int {
        return R.layout.activity_setting
    }

    override fun initView() {
        Logger.d(TAG, "ui 初始化")
        // append adds the version after whatever text the layout already gives text_version; getid
        // later replaces the whole text.
        findViewById<AppCompatTextView>(R.id.text_version).append(AppUtils.getVersionName(this))
        mPayDialog = PayDialog(this)
    }

    fun getid() {
        // Overwrites the version line with the version and the Android ID on two lines, so
        // repeated taps give the same text.
        findViewById<AppCompatTextView>(R.id.text_version).text = "version:" + AppUtils.getVersionName(this) + "\n" + "id:" + DeviceIdUtils.getAndroidId(this)
    }

    override fun onStart() {
        super.onStart()
        Log.e("fred", "settingActivity onstart")
    }

    override fun onRestart() {
        super.onRestart()
        Log.e("fred", "settingActivity onRestart")
    }

    override fun onResume() {
        super.onResume()
        Log.e("fred", "settingActivity onResume")
        // An absent key returns the default empty string, so a first launch counts as logged out.
        val str = PreferenceManager.getDefaultSharedPreferences(this).getString("userinfo", "")
        if (str == "") {
            //还没有登录
            Log.e("fred", "还没有登录")
            findViewById<CardView>(R.id.btn_login_wx).visibility = View.VISIBLE
            findViewById<CardView>(R.id.btn_logout_wx).visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.btn_account_del).visibility = View.GONE
        } else {
            Log.e("fred", "已经登录")
            findViewById<CardView>(R.id.btn_login_wx).visibility = View.GONE
            // Parses the stored JSON with fastjson. The nickname is shown beside the logout label,
            // since tapping this card calls logout_wx.
            val userinfo = JSONObject.parseObject(str).toJavaObject(WXLoginUserInfo::class.java)
            val nick = findViewById<AppCompatTextView>(R.id.btn_logout_wx_value)
            nick.text = "${userinfo.nickname} (退出登录)"
            findViewById<CardView>(R.id.btn_logout_wx).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.btn_account_del).visibility = View.VISIBLE
        }
    }

    override fun initEvent() {
        findViewById<AppCompatTextView>(R.id.text_version).setOnClickListener {
            getid()
        }
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            finish()
        }


        findViewById<LinearLayout>(R.id.btn_faq).setOnClickListener {
            faq()
        }
        findViewById<LinearLayout>(R.id.btn_user_policy).setOnClickListener {
            user_policy()
        }
        findViewById<LinearLayout>(R.id.btn_private_policy).setOnClickListener {
            private_policy()
        }
        findViewById<LinearLayout>(R.id.btn_pay).setOnClickListener {
            pay()
        }
        findViewById<LinearLayout>(R.id.btn_refresh).setOnClickListener {
            refresh()
        }
        findViewById<CardView>(R.id.btn_login_wx).setOnClickListener {
            login_wx()
        }
        findViewById<CardView>(R.id.btn_logout_wx).setOnClickListener {
            logout_wx()
        }
        findViewById<LinearLayout>(R.id.btn_feedback).setOnClickListener {
            feedback()
        }
        findViewById<AppCompatTextView>(R.id.btn_account_del).setOnClickListener {
            account_del()
        }

    }

    /**
     * The negative button only calls logout_wx, which clears the local userinfo and redraws the
     * cards; the close button has an empty listener.
     */
    fun account_del() {
        DefaultDialog(this)
            .setTitle("温馨提示")
            .setContent("注销账号后，该账号将在系统彻底删除。您仍然可以再次注册新账号,请谨慎操作！")
            .setNegative("注销", View.OnClickListener {
                logout_wx()
            })
            .setPositive("关闭", View.OnClickListener {
            })
            .show()

    }

    fun feedback() {
        DefaultDialog(this)
            .setTitle("温馨提示")
            .setContent("客服QQ：123456789")
            .setNegative("确定", View.OnClickListener {

            })
            .setPositive("关闭", View.OnClickListener {

            })
            .show()
    }

    fun logout_wx() {
        var sp = PreferenceManager.getDefaultSharedPreferences(this)
        var editor = sp.edit()
        // An empty string, not a removed key, is the logged-out marker that onResume and pay
        // compare against.
        editor.putString("userinfo", "")
        // commit writes synchronously, so the onResume call that follows already reads the empty
        // value.
        editor.commit()
        // Calls onResume directly instead of waiting for a lifecycle change, so the cards switch
        // back to the login state at once.
        onResume()
    }

    fun login_phone() {
        Log.e("fred", "login_phone")
    }

    fun login_wx() {
        Log.e("fred", "login_wx")
        // This screen only notices a new login when onResume next reads userinfo.
        WXLoginUtil.login(this)
    }

    fun faq() {
        Log.e("fred", "xxxxxxx")
        OpenBrowser.open(this, "https://www.app-site.example/000.html")
    }

    fun pay() {
        Log.e("fred", "xxxxxxxxx_pay")
        var sp = PreferenceManager.getDefaultSharedPreferences(this)
        var str = sp.getString("userinfo", "")
        // Purchases need a stored login; without one only a toast is shown and the pay dialog
        // stays closed.
        if (str == "") {
            //还没有登录
            Log.e("fred", "还没有登录")
            CustomToast.show(this, R.drawable.ic_tips, "请登录后再进行购买服务", Toast.LENGTH_LONG)
        } else {
            mPayDialog?.show()
        }
    }

    fun user_policy() {
        Log.e("fred", "xxxxxxx——user_policy")
        OpenBrowser.open(this, "https://www.app-site.example/111.html")
    }

    fun private_policy() {
        Log.e("fred", "xxxxxxxxx22")
        OpenBrowser.open(this, "https://www.app-site.example/222.html")
    }

    fun refresh() {
        // Each call makes a new WaitDialog and replaces the reference, so the handler dismisses
        // only the latest one.
        mWaitDialog = WaitDialog(this)
        mWaitDialog?.show()
        HttpReqUtil.sync(this, reqHandle)
    }

    override fun initData() {
        Logger.d(TAG, "数据初始化")
        // Syncs once during data setup, so the quota fields fill in without a tap on refresh.
        refresh()
    }
}
