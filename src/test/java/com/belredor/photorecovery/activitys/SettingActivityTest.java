/*
 * Tests SettingActivity against the TestServer's fake device: opening it syncs the quota and
 * service term, and the wait dialog closes when the reply arrives. logIn stores a user JSON in
 * AppUtils.prefs and cycles pause and resume so the screen picks it up. The tests check the texts
 * and the visibility of the login, logout and account-deletion buttons, and they follow each
 * button to its dialog, toast or started intent.
 */
package com.belredor.photorecovery.activitys;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.belredor.photorecovery.R;
import com.belredor.photorecovery.TestServer;
import com.belredor.photorecovery.widgets.PayDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.common.AppUtils;
import app.util.AppConfig;

import static com.belredor.photorecovery.activitys.ScannerActivityTest.toast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends TestServer {
    private ActivityController<SettingActivity> controller;
    private SettingActivity activity;

    private void open() throws Exception {
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        activity = controller.get();
        synced();
    }

    /** Waits up to 10 s for the sync's reply, which closes the wait dialog. */
    private void synced() throws InterruptedException {
        waitFor(() -> !activity.getMWaitDialog().isShowing());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void logIn() {
        AppUtils.init(activity);
        // commit() writes synchronously, so the value is stored before the following resume reads
        // it.
        AppUtils.prefs.edit().putString("userinfo", "{nickname: '小明'}").commit();
        // The stored login is picked up on resume, as the assertLoggedIn calls that follow check.
        controller.pause().resume();
    }

    private void assertLoggedIn(boolean in) {
        assertEquals(in ? View.GONE : View.VISIBLE, activity.findViewById(R.id.btn_login_wx).getVisibility());
        assertEquals(in ? View.VISIBLE : View.GONE, activity.findViewById(R.id.btn_logout_wx).getVisibility());
        assertEquals(in ? View.VISIBLE : View.GONE, activity.findViewById(R.id.btn_account_del).getVisibility());
    }

    private static void assertPayDialogShows() {
        assertTrue(ShadowDialog.getLatestDialog() instanceof PayDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void opensWithTheVersionAndTheQuotaAndOffersThePurchaseWhenNoneIsLeft() throws Exception {
        // With the used count at 3, the remaining quota shows 0. Logging in then brings up a
        // dialog offering a purchase, and its positive button opens PayDialog.
        device().used = 3;
        open();
        assertEquals("version:4.0.1101", text(R.id.text_version));
        assertEquals("剩余额度: 0", text(R.id.txt_photo_cap));
        assertEquals("服务有效期至: 免费体验期", text(R.id.txt_due_date));
        logIn();
        assertEquals("额度已用完,如需使用请购买服务", dialogText(R.id.tvContent));
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        assertPayDialogShows();
    }

    @Test
    public void aPaidDeviceShowsItsTermAndNoOffer() throws Exception {
        device().paid = true;
        // A paid device with nothing used shows 3 remaining and the given expiry date, and sets
        // isVip. No offer appears: the latest dialog is still the wait dialog.
        device().expires = "2099-12-31";
        open();
        assertEquals("剩余额度: 3", text(R.id.txt_photo_cap));
        assertEquals("服务有效期至: 2099-12-31", text(R.id.txt_due_date));
        assertTrue(AppConfig.isVip);
        assertEquals(activity.getMWaitDialog(), ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutANetworkItSaysSo() throws Exception {
        // Port 1 on loopback refuses connections, so the sync fails and the network toast shows.
        AppConfig.server = "http://127.0.0.1:1";
        open();
        assertEquals("网络异常，请检查网络是否可用！", toast());
    }

    @Test
    public void buyingAsksForAWeChatLoginWhichLogoutAndAccountDeletionUndo() throws Exception {
        open();
        assertLoggedIn(false);
        activity.findViewById(R.id.btn_pay).performClick();
        assertEquals("请登录后再进行购买服务", toast());
        // Clearing the log ensures the SDK message checked next comes from this click.
        ShadowLog.clear();
        activity.findViewById(R.id.btn_login_wx).performClick();
        // no WeChat here: the SDK turns the request down
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(log -> log.msg.startsWith("sendReq failed")));

        logIn();
        assertLoggedIn(true);
        assertEquals("小明 (退出登录)", text(R.id.btn_logout_wx_value));
        activity.findViewById(R.id.btn_pay).performClick();
        assertPayDialogShows();
        ShadowDialog.getLatestDialog().dismiss();
        activity.findViewById(R.id.btn_logout_wx).performClick();
        assertLoggedIn(false);
        // Logout stores an empty userinfo string instead of removing the key.
        assertEquals("", AppUtils.prefs.getString("userinfo", null));

        logIn();
        activity.findViewById(R.id.btn_account_del).performClick();
        // Deletion asks first: the user stays logged in until the dialog's negative button
        // confirms.
        assertLoggedIn(true);
        assertEquals("注销", dialogText(R.id.tvNegative));
        ShadowDialog.getLatestDialog().findViewById(R.id.tvNegative).performClick();
        assertLoggedIn(false);
    }

    @Test
    public void refreshLinksFeedbackVersionAndBack() throws Exception {
        open();
        // The count is changed after open, so only the refresh sees it: 3 minus 1 used leaves 2.
        device().used = 1;
        activity.findViewById(R.id.btn_refresh).performClick();
        synced();
        assertEquals("剩余额度: 2", text(R.id.txt_photo_cap));

        int[] buttons = {R.id.btn_faq, R.id.btn_user_policy, R.id.btn_private_policy};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            // For i = 0, 1 and 2 the page name is the digit repeated three times, for example
            // 111.html for the user policy.
            assertEquals("https://www.app-site.example/" + i + i + i + ".html", page.getDataString());
        }

        activity.findViewById(R.id.btn_feedback).performClick();
        assertEquals("客服QQ：123456789", dialogText(R.id.tvContent));

        // on a device System's android_id reads Secure's; Robolectric keeps the two apart
        Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        activity.findViewById(R.id.text_version).performClick();
        // Tapping the version appends an id line read from the System table.
        assertEquals("version:4.0.1101\nid:a1b2c3d4", text(R.id.text_version));

        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
