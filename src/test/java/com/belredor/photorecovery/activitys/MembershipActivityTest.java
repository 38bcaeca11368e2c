/*
 * Exercises MembershipActivity against the test server's device records and settings. Opening the
 * screen starts a sync shown by loadingDialog, and the sync button repeats it. The term text and
 * AppConfig.isVip follow the device record the server holds, so tests change that record and sync
 * again. A stored "userinfo" preference counts as a login, which buying needs unless the server's
 * config turns login off. The controller is kept so each test's activity can be paused, stopped
 * and destroyed afterwards.
 */
package com.belredor.photorecovery.activitys;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.TestServer;
import com.belredor.photorecovery.server.AppServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import app.dialog.TwoButtonDialog;
import app.util.ApiClient;
import app.util.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MembershipActivityTest extends TestServer {
    /**
     * Also drives pause().resume() when a test needs onResume to reread the login.
     */
    private ActivityController<MembershipActivity> controller;
    private MembershipActivity activity;

    @After
    public void stop() {
        // Null when a test failed or returned before opening the screen.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Opens the screen and waits for the sync that opening starts. */
    private void open() throws InterruptedException {
        controller = Robolectric.buildActivity(MembershipActivity.class).setup();
        activity = controller.get();
        // Right after setup the latest dialog is the loading dialog, which shows that opening
        // starts a sync.
        assertEquals(activity.loadingDialog, ShadowDialog.getLatestDialog());
        // The dialog closes once the sync ends, whether it succeeded or failed.
        waitFor(() -> !activity.loadingDialog.isShowing());
    }

    private void sync() throws InterruptedException {
        activity.findViewById(R.id.btn_sync).performClick();
        // Showing right after the click means the sync starts synchronously on the click.
        assertTrue(activity.loadingDialog.isShowing());
        waitFor(() -> !activity.loadingDialog.isShowing());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void logIn() {
        // commit writes synchronously so the next click already sees the login; a JSON object with
        // a userId is enough.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("userinfo", "{\"userId\":1}").commit();
    }

    @Test
    public void openingAndTheSyncButtonShowTheTerm() throws Exception {
        open();
        // Shown for a fresh device the server has not marked paid.
        assertEquals("服务有效期: 免费体验期", text(R.id.txt_due_date));
        // The server keeps a mutable record per device id; changing its fields changes what the
        // next sync returns.
        AppServer.Device device = server.device(ApiClient.getDeviceId(activity));
        device.paid = true;
        device.expires = "2099-12-31";
        sync();
        assertEquals("服务有效期: 2099-12-31", text(R.id.txt_due_date));
        assertTrue(AppConfig.isVip);
        // A past expiry date gives the expired suffix and turns isVip off again.
        device.expires = "2000-01-01";
        sync();
        assertEquals("服务有效期: 2000-01-01 已过期", text(R.id.txt_due_date));
        assertFalse(AppConfig.isVip);
    }

    @Test
    public void aFailedSyncOnlyClosesTheLoadingDialog() throws Exception {
        // With the server down the sync fails; the term text stays empty and open() still sees the
        // dialog close.
        server.stop();
        open();
        assertEquals("", text(R.id.txt_due_date));
    }

    @Test
    public void buyingNeedsALoginFirst() throws Exception {
        open();
        activity.findViewById(R.id.btn_pay).performClick();
        Toast toast = ShadowToast.getLatestToast();
        // The app shows a custom toast view, so its text is read from tvContent rather than with
        // getTextOfLatestToast.
        assertEquals("请登录后再进行购买服务", ((TextView) toast.getView().findViewById(R.id.tvContent)).getText().toString());
        assertFalse(activity.payDialog.isShowing());
        logIn();
        activity.findViewById(R.id.btn_pay).performClick();
        assertTrue(activity.payDialog.isShowing());
    }

    @Test
    public void buyingNeedsNoLoginWhenTheServerTurnsItOff() throws Exception {
        // Set before open() so the opening sync already fetches the config with login off.
        server.settings.getJSONObject("appCfg").getJSONObject("cfg").put("login", false);
        open();
        activity.findViewById(R.id.btn_pay).performClick();
        assertTrue(activity.payDialog.isShowing());
    }

    @Test
    public void thePayDialogCreatesOrdersThatStayUnpaid() throws Exception {
        open();
        logIn();
        activity.findViewById(R.id.btn_pay).performClick();
        // Pay type 3 with WeChat Pay; the loop below expects productId "3" for the wxpay order.
        activity.payDialog.findViewById(R.id.pay_type_3).performClick();
        activity.payDialog.findViewById(R.id.btn_pay_wxpay).performClick();
        waitFor(() -> !activity.payDialog.isShowing());
        // Robolectric has no WeChat installed, so this path ends in the missing-app toast after
        // the order is created.
        assertEquals("请检查本机微信是否已安装", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_pay).performClick();
        activity.payDialog.findViewById(R.id.pay_type_2).performClick();
        activity.payDialog.findViewById(R.id.btn_pay_alipay).performClick();
        waitFor(() -> !activity.payDialog.isShowing());
        // PayTask.payV2 (the served Alipay SDK) returns here: its thread ends
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass() == Thread.class && t.getState() != Thread.State.TERMINATED
            && java.util.Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getClassName().startsWith("app.dialog.PayDialog"))));

        String deviceId = ApiClient.getDeviceId(activity);
        // One order per payment way.
        assertEquals(2, server.orders.size());
        for (JSONObject order : server.orders.values()) {
            assertEquals(deviceId, order.getString("deviceId"));
            // wxpay orders carry product "3", the other way carries "2", matching the pay types
            // clicked above.
            assertEquals(order.getString("way").equals("wxpay") ? "3" : "2", order.getString("productId"));
            assertFalse(order.getBooleanValue("paid"));
        }
        // Syncing after the purchases shows unpaid orders leave the free term and isVip unchanged.
        sync();
        assertEquals("服务有效期: 免费体验期", text(R.id.txt_due_date));
        assertFalse(AppConfig.isVip);
    }

    @Test
    public void weChatLoginAsksTheWeChatSdk() throws Exception {
        open();
        // Clearing first ensures the failure log comes from this click.
        ShadowLog.clear();
        activity.findViewById(R.id.btn_login_wx).performClick();
        // no WeChat here: the SDK turns the request down
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(log -> log.msg.startsWith("sendReq failed")));
    }

    @Test
    public void logoutAndAccountDeletionClearTheLoginAndSyncAgain() throws Exception {
        open();
        // Each button clears the login, so logIn runs again before each pass.
        for (int id : new int[]{R.id.btn_logout_wx, R.id.btn_account_del}) {
            logIn();
            // pause and resume make onResume reread the stored login and show the logout card.
            controller.pause().resume();
            assertEquals(View.VISIBLE, activity.logoutCard.getVisibility());
            assertEquals("退出登录", text(R.id.btn_logout_wx_value));
            activity.findViewById(id).performClick();
            // Account deletion asks for confirmation first; its negative button carries the
            // confirming label.
            if (id == R.id.btn_account_del) {
                TwoButtonDialog dialog = (TwoButtonDialog) ShadowDialog.getLatestDialog();
                assertEquals("注销", dialog.negativeButton.getText().toString());
                dialog.negativeButton.performClick();
                assertFalse(dialog.isShowing());
            }
            assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("userinfo", ""));
            // The default true makes the check fail unless loginState was actually written as
            // false.
            assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("loginState", true));
            assertEquals(View.GONE, activity.logoutCard.getVisibility());
            assertEquals(View.VISIBLE, activity.phoneLoginCard.getVisibility());
            // A showing loading dialog shows that clearing the login starts a new sync.
            assertTrue(activity.loadingDialog.isShowing());
            waitFor(() -> !activity.loadingDialog.isShowing());
        }
    }

    @Test
    public void customerServiceShowsTheWeChatIdOfTheStoredConfig() throws Exception {
        open();
        activity.findViewById(R.id.btn_services).performClick();
        // The customer-service dialog fills this view from the config the server returned during
        // the opening sync.
        TextView wx = ShadowDialog.getLatestDialog().findViewById(R.id.txt_kefu_wx);
        assertNotNull(wx);
        assertEquals("photo_recovery_kefu", wx.getText().toString());
    }

    @Test
    public void theEighthTapOnTheVersionShowsTheDeviceId() throws Exception {
        // Set directly because MainActivity never runs in this test.
        AppConfig.deviceId = "a1b2c3d4"; // MainActivity sets it from android_id
        open();
        assertEquals("version:4.0.1101", text(R.id.text_version));
        // Seven taps leave the plain version text; the eighth switches to the two-line version and
        // device form.
        for (int i = 0; i < 7; i++) activity.versionText.performClick();
        assertEquals("version:4.0.1101", text(R.id.text_version));
        activity.versionText.performClick();
        assertEquals("ver.4.0.1101\ndevice.a1b2c3d4", text(R.id.text_version));
    }

    @Test
    public void backClosesTheScreen() throws Exception {
        open();
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
