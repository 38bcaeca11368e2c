/*
 * Drives the phone login dialog of the membership screen under Robolectric, against the server
 * inherited from TestServer. Each test opens the screen, waits for its loading dialog to close,
 * and taps the phone login button. The server's private codes map is read by reflection so a test
 * can learn the code it issued. Results are checked through toast text, dialog state and the
 * stored userinfo preference.
 */
package app.dialog;

import android.preference.PreferenceManager;
import android.view.View;

import com.belredor.photorecovery.R;
import com.belredor.photorecovery.TestServer;
import com.belredor.photorecovery.activitys.MembershipActivity;
import com.belredor.photorecovery.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Phone login from the membership screen, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBindDialogTest extends TestServer {
    private ActivityController<MembershipActivity> controller;
    private MembershipActivity activity;
    private PhoneBindDialog dialog;
    /**
     * Maps each phone number to the verification code the server issued for it.
     */
    private Map<String, String> codes;

    @Before
    @SuppressWarnings("unchecked")
    public void open() throws Exception {
        // the codes the stand-in "texts" to the phones
        Field field = AppServer.class.getDeclaredField("codes");
        field.setAccessible(true);
        codes = (Map<String, String>) field.get(server);
        controller = Robolectric.buildActivity(MembershipActivity.class).setup();
        activity = controller.get();
        // The button is clicked only after the loading dialog opened during setup has closed.
        waitFor(() -> !activity.loadingDialog.isShowing());
        activity.findViewById(R.id.btn_login_phone).performClick();
        dialog = activity.phoneLoginDialog;
        assertTrue(dialog.isShowing());
    }

    @After
    public void stop() {
        // Takes the activity through pause, stop and destroy so each test ends with the screen
        // torn down.
        controller.pause().stop().destroy();
    }

    /** Types the phone and code, taps the view and waits for a toast: "server: " marks one that came with a reply. */
    private String tap(int id, String phone, String code) throws InterruptedException {
        dialog.phoneInput.setText(phone);
        dialog.codeInput.setText(code);
        ShadowToast.reset();
        dialog.findViewById(id).performClick();
        // Checked right after the click, before waiting: a toast already shown came from a local
        // check, while one that appears later came back from the server. ShadowToast.reset above
        // starts the count at zero for this click.
        String from = ShadowToast.shownToastCount() > 0 ? "" : "server: ";
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        return from + ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aCodeFromTheServerLogsIn() throws Exception {
        assertEquals("手机号码错误", tap(R.id.btn_txt_checkcode, "12345678901", ""));
        // A number starting with 12 is rejected locally, so no code was issued.
        assertTrue(codes.isEmpty());

        dialog.phoneInput.setText("13912345678");
        dialog.checkCodeButton.performClick();
        waitFor(() -> dialog.checkCodeButton.getText().toString().endsWith("秒后重发"));
        assertTrue(dialog.counting);
        String code = codes.get("13912345678");
        // the countdown jumps to its end
        dialog.countdownTask.countdown = 90;
        waitFor(() -> dialog.checkCodeButton.getText().toString().equals("获取验证码"));
        assertFalse(dialog.counting);

        // Picks a wrong code that cannot equal the issued one: 111111 if the real code is 000000,
        // otherwise 000000.
        assertEquals("server: 验证码错误", tap(R.id.btn_txt_ok, "13912345678", code.equals("000000") ? "111111" : "000000"));
        assertTrue(dialog.isShowing());
        assertEquals("server: 登录成功", tap(R.id.btn_txt_ok, "13912345678", code));
        assertFalse(dialog.isShowing());
        // The login reply is saved as JSON under userinfo, the same key that
        // AppUtils.clearUserData removes.
        String userinfo = PreferenceManager.getDefaultSharedPreferences(activity).getString("userinfo", "");
        assertTrue(userinfo.contains("\"phone\":\"13912345678\""));
        // "refresh" reached the screen: it shows the logout card and syncs again
        assertEquals(View.VISIBLE, activity.logoutCard.getVisibility());
        assertEquals(View.GONE, activity.phoneLoginCard.getVisibility());
        assertEquals(activity.loadingDialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void onlyMainlandMobileNumbersAreSent() throws Exception {
        // Accepted: these 11-digit numbers, bare or after +86 or 0086, with or without a space.
        // Each reaches the server, which rejects the code 1.
        for (String phone : new String[]{"13912345678", "+8613912345678", "0086 13912345678", "+86 18612345678"}) {
            assertEquals(phone, "server: 验证码错误", tap(R.id.btn_txt_ok, phone, "1"));
        }
        // Rejected locally: ten digits, a 12 prefix, country code 85, and 86 without the plus.
        for (String phone : new String[]{"1391234567", "12345678901", "+8513912345678", "86 13912345678"}) {
            assertEquals(phone, "手机号码错误", tap(R.id.btn_txt_ok, phone, "1"));
        }
    }

    @Test
    public void noNetworkIsReported() throws Exception {
        // With the server stopped, the code request fails and the countdown never starts.
        server.stop();
        assertEquals("server: 网络异常，请检查网络", tap(R.id.btn_txt_checkcode, "13912345678", ""));
        assertFalse(dialog.counting);
    }
}
