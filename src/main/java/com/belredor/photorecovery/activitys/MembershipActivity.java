/*
 * Shows the user's membership expiry and login controls, and sends each button tap to login,
 * logout, payment, customer support or account deletion. onCreate wires each clickable view to the
 * single onClick switch, builds the dialogs, then starts a member sync. The sync's reply comes
 * back on the main-thread handler, and a reply with code 200 refreshes the expiry text through
 * updateDueDate. Login state comes from the "userinfo" key in the default shared preferences
 * together with the shared AppConfig.isLogin flag. updateLoginViews uses these to swap the login
 * cards for the logout and delete controls. A "refresh" string posted on EventBus re-runs the view
 * update, the sync and the expiry text.
 */
package com.belredor.photorecovery.activitys;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.AppCfg;
import com.belredor.photorecovery.bean.Member;
import com.belredor.photorecovery.wxapi.WXLoginUtil;

import app.data.json.JsonUtils;
import app.common.AppUtils;
import app.dialog.KefuDialog;
import app.dialog.PayDialog;
import app.dialog.PhoneBindDialog;
import app.dialog.TwoButtonDialog;
import com.belredor.photorecovery.widgets.WaitDialog;
import app.util.AppConfig;
import app.util.ApiClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 会员计划
 */
public class MembershipActivity extends Activity implements View.OnClickListener {
    public String tag = "FRED_MembershipActivity";
    public SharedPreferences userPreferences;
    public PayDialog payDialog;
    public WaitDialog loadingDialog;
    public PhoneBindDialog phoneLoginDialog;
    public CardView phoneLoginCard;
    public CardView wxLoginCard;
    public CardView logoutCard;
    public AppCompatTextView deleteAccountButton;
    public AppCompatTextView versionText;
    /**
     * Static, so the count outlives a single activity instance, which is why onCreate resets it;
     * the eighth tap and every tap after it (count > 7) replace the version text with version plus
     * device id.
     */
    public static int versionClickCount = 0;
    public AppCompatTextView logoutWxValue;
    public AppCompatTextView dueDateText;

    /**
     * Bound to the main looper so sync replies can touch views. Every message closes the loading
     * dialog, but only code 200 refreshes the expiry text.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Relies on loadingDialog already existing; onCreate builds it before its first
            // syncMembership call.
            loadingDialog.dismiss();
            switch (msg.what) {
                case 200:
                    updateDueDate();
                    break;
            }
        }
    };

    /**
     * Sets the shared AppConfig.isLogin and AppConfig.isVip flags from cached config and member
     * data, then writes the expiry line. A null member means the free trial text and isVip false.
     */
    public final void updateDueDate() {
        AppCfg info = AppUtils.getAppCfg(this);

        if (info == null) {
            // With no cached config, login is treated as required, so updateLoginViews will still
            // manage the login cards.
            AppConfig.isLogin = true;
        } else {
            info.getCfg().isAd();
            info.getCfg().isAd();
            info.getCfg().isAd();
            info.getCfg().isAd();
            AppConfig.isLogin = info.getCfg().isLogin();
        }

        Member member = AppUtils.getMember(this);
        if (member == null) {
            AppConfig.isVip = false;
            this.dueDateText.setText("服务有效期: 免费体验期");
        } else if (AppConfig.isVip = member.isVip()) {
            this.dueDateText.setText(new StringBuilder("服务有效期: ").append(member.getExpires()).toString());
        } else {
            this.dueDateText.setText(new StringBuilder("服务有效期: ").append(member.getExpires()).append(" 已过期").toString());
        }

    }

    /**
     * Returns without touching visibility when login is not required, leaving the layout's
     * defaults. Otherwise a non-empty "userinfo" hides both login cards and shows logout and
     * delete; empty or missing shows the reverse.
     */
    public final void updateLoginViews() {

        if (!AppConfig.isLogin) return;

        String userinfo = this.userPreferences.getString("userinfo", "");
        if (userinfo != null && !userinfo.equals("")) {
            this.phoneLoginCard.setVisibility(View.GONE);
            this.wxLoginCard.setVisibility(View.GONE);
            JsonUtils.parse(userinfo);
            this.logoutWxValue.setText("退出登录");
            this.logoutCard.setVisibility(View.VISIBLE);
            this.deleteAccountButton.setVisibility(View.VISIBLE);

        } else {
            this.phoneLoginCard.setVisibility(View.VISIBLE);
            this.wxLoginCard.setVisibility(View.VISIBLE);
            this.logoutCard.setVisibility(View.GONE);
            this.deleteAccountButton.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the loading dialog first; it is closed only when the handler receives a message.
     */
    public final void syncMembership() {
        loadingDialog.show();
        ApiClient.syncMember(this, handler);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_logout_wx:
                // "userinfo" is removed before updateLoginViews runs so that method sees an empty
                // string and brings back the login cards; the sync then refreshes the membership
                // for the logged-out state.
                userPreferences.edit().remove("userinfo").commit();
                AppUtils.setLoginState(MembershipActivity.this, false);
                AppUtils.clearUserData(this);
                updateLoginViews();
                syncMembership();

                break;
            case R.id.btn_login_wx:
                WXLoginUtil.login(this);
                break;
            case R.id.btn_login_phone:
                this.phoneLoginDialog.show();
                break;
            // When login is required but no "userinfo" is stored, a custom toast asks the user to
            // log in and the pay dialog is not opened; when login is not required, the pay dialog
            // opens directly.
            case R.id.btn_pay:
                // 检查是否已登录
                if (AppConfig.isLogin) {
                    String userinfo = MembershipActivity.this.userPreferences.getString("userinfo", "");
                    if (userinfo == null || userinfo.equals("")) {
                        // The toast is kept in the shared AppUtils.toast, so cancelling the
                        // previous one makes repeated taps replace the message rather than queue
                        // several.
                        Toast toast = AppUtils.toast;
                        if (toast != null) {
                            toast.cancel();
                        }
                        View inflaterView = LayoutInflater.from(this).inflate(R.layout.dialog_custom_toast, null);
                        ImageView iconImageView = inflaterView.findViewById(R.id.imgIcon);
                        iconImageView.setBackgroundResource(R.drawable.ic_tips);
                        ((TextView) inflaterView.findViewById(R.id.tvContent)).setText("请登录后再进行购买服务");
                        AppUtils.toast = new Toast(this);
                        AppUtils.toast.setGravity(Gravity.CENTER, 0, 0);
                        AppUtils.toast.setDuration(Toast.LENGTH_LONG);
                        AppUtils.toast.setView(inflaterView);
                        AppUtils.toast.show();

                    } else {
                        this.payDialog.show();
                    }
                } else {
                    this.payDialog.show();
                }

                break;
            case R.id.btn_services:
                new KefuDialog(this).show();
                break;
            case R.id.btn_sync:
                syncMembership();
                break;
            case R.id.btn_account_del:

                // Confirmation before deletion: the negative button ("注销") runs the same local
                // cleanup as logout, and the positive button only closes the dialog.
                final TwoButtonDialog dialog = new TwoButtonDialog(this);
                dialog.title = "注销账号后，该账号将在系统彻底删除。您仍然可以再次注册新账号,请谨慎操作！";
                dialog.negativeText = "注销";
                dialog.negativeListener = new TwoButtonDialog.NegativeListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                        // Same order as logout: clear stored user info, flag logged out, clear
                        // user data, then refresh the views and sync.
                        MembershipActivity.this.userPreferences.edit().remove("userinfo").commit();
                        AppUtils.setLoginState(MembershipActivity.this, false);
                        AppUtils.clearUserData(MembershipActivity.this);
                        MembershipActivity.this.updateLoginViews();
                        MembershipActivity.this.syncMembership();
                    }
                };
                dialog.positiveText = getString(R.string.cancel);
                dialog.positiveListener = new TwoButtonDialog.PositiveListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                    }
                };
                dialog.show();
                break;
            case R.id.text_version:
                versionClickCount++;
                if (versionClickCount > 7) {
                    String versionstr = new StringBuilder("ver.").append(AppUtils.getVersionName(this)).append("\ndevice.").append(AppConfig.deviceId).toString();
                    versionText.setText(versionstr);
                }

                break;

            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menbership);

        this.userPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        TextView titleTextView = findViewById(R.id.title);
        titleTextView.setText("会员计划");

        ImageView backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        findViewById(R.id.btn_sync).setOnClickListener(this);
        findViewById(R.id.btn_pay).setOnClickListener(this);
        findViewById(R.id.btn_services).setOnClickListener(this);

        this.phoneLoginCard = findViewById(R.id.btn_login_phone);
        this.wxLoginCard = findViewById(R.id.btn_login_wx);
        this.logoutCard = findViewById(R.id.btn_logout_wx);
        this.deleteAccountButton = findViewById(R.id.btn_account_del);
        this.versionText = findViewById(R.id.text_version);
        this.logoutWxValue = findViewById(R.id.btn_logout_wx_value);
        this.dueDateText = findViewById(R.id.txt_due_date);

        this.phoneLoginCard.setOnClickListener(this);
        this.wxLoginCard.setOnClickListener(this);
        this.logoutCard.setOnClickListener(this);
        this.deleteAccountButton.setOnClickListener(this);
        this.versionText.setOnClickListener(this);

        this.payDialog = new PayDialog(this);
        this.loadingDialog = new WaitDialog(this);

        // The sync is asynchronous, so the expiry text is filled later by the handler;
        // updateLoginViews runs right away from what is stored locally.
        syncMembership();
        updateLoginViews();

        versionClickCount = 0;

        this.versionText.setText(new StringBuilder("version:").append(AppUtils.getVersionName(this)).toString());
        phoneLoginDialog = new PhoneBindDialog(this);

        // Needed for onPayResultEvent to receive posts; it is balanced by unregister in onDestroy.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks stored user info every time the screen comes back to the front, so a login
        // finished elsewhere is reflected here.
        updateLoginViews();
    }

    /**
     * Receives every String posted on the default bus, but acts only on "refresh". updateDueDate
     * runs immediately on cached data and runs again when the sync reply arrives with 200.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPayResultEvent(String message) {
        if (message.equals("refresh")) {
            updateLoginViews();
            syncMembership();
            updateDueDate();
        }
    }


}
