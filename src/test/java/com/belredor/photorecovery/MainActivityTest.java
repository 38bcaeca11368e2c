/*
 * Drives MainActivity under Robolectric against the app server that the TestServer base starts for
 * each test. Each test prepares its state before calling start, because the activity reads that
 * state while it is created. The state comes from the zip written as the installed APK, shared
 * preferences, granted permissions, or the server's device and settings records. Asynchronous work
 * such as the member sync and the update download is awaited with waitFor. Screens the activity
 * opens are read back through next, which pops recorded intents in order. The permission request
 * is recognised by request code 200 and the exact permission list.
 */
package com.belredor.photorecovery;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.alibaba.fastjson.JSONObject;
import com.belredor.photorecovery.activitys.AudioAlbumActivity;
import com.belredor.photorecovery.activitys.AudioRecoveryActivity;
import com.belredor.photorecovery.activitys.MembershipActivity;
import com.belredor.photorecovery.activitys.PhotoAlbumActivity;
import com.belredor.photorecovery.activitys.PhotoRecoveryActivity;
import com.belredor.photorecovery.activitys.VideoAlbumActivity;
import com.belredor.photorecovery.activitys.VideoRecoveryActivity;
import com.belredor.photorecovery.activitys.WebViewActivity;
import com.belredor.photorecovery.bean.AppCfg;
import com.belredor.photorecovery.bean.Cfg;
import com.belredor.photorecovery.bean.Member;

import app.common.AppUtils;
import app.dialog.FirstLaunchDialog;
import app.dialog.TwoButtonDialog;
import app.util.ApiClient;
import app.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestServer {
    /**
     * Order matters here: assertAsked compares this array element by element with the activity's
     * request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    private Application app;

    @Before
    public void setUp() {
        // the globals outlive a test in Robolectric's class loader
        AppConfig.enabled = true;
        app = RuntimeEnvironment.getApplication();
        // AppUtils.init runs before each test body, so the helpers that use AppUtils.prefs and the
        // stored member and config all run after it.
        AppUtils.init(app);
    }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume. Each call builds a new
        // instance, which is how a second app start is simulated.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Makes the installed APK a zip whose comment is the given text. */
    private void apkComment(String comment) throws Exception {
        // A minimal zip holding one empty entry and the comment, which is written at the end of
        // the archive when the stream closes. Pointing sourceDir at it makes the app read this
        // file as its installed APK.
        File apk = new File(Environment.getExternalStorageDirectory(), "installed.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.setComment(comment);
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
    }

    private static void notFirstLaunch() {
        // commit() writes synchronously, so the flag is stored before the next start() reads it.
        AppUtils.prefs.edit().putBoolean("isFirstLaunch", false).commit();
    }

    private static void assertAsked(MainActivity activity) {
        // Only the latest request is checked. A null request here would mean the activity never
        // asked.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
    }

    /** The next screen started, past the system's permission requests. */
    private Intent next() {
        // A permission request is recorded as a started activity, so those intents are skipped.
        // Each call consumes the intents it returns, and null means nothing else was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent;
    }

    @Test
    public void startReadsTheChannelSetsTheGlobalsAndSyncsTheMember() throws Exception {
        apkComment("{\"channel\":\"wxxg\",\"k\":\"v\"}");
        // The device record is marked paid before start, so the member sync that start triggers is
        // answered with a paid member.
        server.device(ApiClient.getDeviceId(app)).paid = true;
        MainActivity activity = start();

        // The channel name comes from the JSON in the APK comment; only its channel key is checked
        // here.
        assertEquals("wxxg", AppConfig.channelName);
        // this channel turns the consent dialog off: the first launch asks for the permissions
        assertFalse(AppConfig.enabled);
        assertNull(ShadowDialog.getLatestDialog());
        assertAsked(activity);
        assertEquals("com.belredor.photorecovery", AppConfig.packageName);
        assertEquals(BuildConfig.VERSION_CODE, AppConfig.versionCode);
        assertEquals(BuildConfig.VERSION_NAME, AppConfig.versionName);
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) activity.navigationView.getHeaderView(0).findViewById(R.id.tv_version)).getText().toString());
        // the stand-in server says this device is paid
        waitFor(() -> AppConfig.isVip);
        assertTrue(AppUtils.getMember(app).isVip());
        // the reply leaves the home screen resumed
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Lifecycle.State.RESUMED, activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment).getLifecycle().getCurrentState());
    }

    @Test
    public void aCommentThatIsNoJsonGivesDevAndTheStoredStateSetsTheGlobals() throws Exception {
        apkComment("not json");
        // Stopping the server first means no sync reply can arrive, so the globals can only come
        // from the member and config stored below.
        server.stop();
        Member member = new Member();
        member.setVip(true);
        AppUtils.saveMember(app, member);
        AppCfg appCfg = new AppCfg();
        appCfg.setCfg(new Cfg());
        appCfg.getCfg().setLogin(false);
        AppUtils.saveAppCfg(app, appCfg);
        start();

        // A comment that is not JSON falls back to the channel "dev", which leaves the consent
        // dialog on.
        assertEquals("dev", AppConfig.channelName);
        assertTrue(ShadowDialog.getLatestDialog() instanceof FirstLaunchDialog);
        // The stored VIP member and the stored config with login off become AppConfig.isVip and
        // AppConfig.isLogin.
        assertTrue(AppConfig.isVip);
        assertFalse(AppConfig.isLogin);
    }

    @Test
    public void agreeClosesTheConsentRecordsTheFirstLaunchAndAsksForThePermissions() {
        MainActivity activity = start();
        FirstLaunchDialog dialog = (FirstLaunchDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the consent dialog is open, no permission has been asked for yet.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        Spanned text = (Spanned) dialog.contentView.getText();
        // The content holds two clickable spans. Each opens WebViewActivity with its own policy
        // page in the url extra, the first span before the second.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        links[0].onClick(dialog.contentView);
        Intent intent = next();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://www.policy-site.example/111.html", intent.getStringExtra("url"));
        links[1].onClick(dialog.contentView);
        assertEquals("https://www.policy-site.example/222.html", next().getStringExtra("url"));

        // Agreeing dismisses the dialog and stores isFirstLaunch as false; only then are the
        // permissions requested. The flag is read with a default of true, so a missing key counts
        // as a first launch.
        dialog.positiveButton.performClick();
        assertFalse(dialog.isShowing());
        assertFalse(AppUtils.prefs.getBoolean("isFirstLaunch", true));
        assertAsked(activity);
        // the next start is no first launch: no dialog, the permissions at once
        MainActivity again = start();
        assertFalse(again.isFirstLaunch);
        assertAsked(again);
        // getLatestDialog still returns the dismissed consent dialog, so "not showing" means the
        // second start opened no new dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void exitClosesTheConsentAndLeavesTheApp() {
        MainActivity activity = start();
        FirstLaunchDialog dialog = (FirstLaunchDialog) ShadowDialog.getLatestDialog();
        // Exit dismisses the dialog and finishes the activity without storing the flag, so the
        // next start is still a first launch.
        dialog.negativeButton.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertTrue(AppUtils.prefs.getBoolean("isFirstLaunch", true));
    }

    @Test
    public void deniedStorageShowsTheDialogThatOpensTheAppSettings() {
        // No permissions are granted, so the card's storage check fails.
        notFirstLaunch();
        MainActivity activity = start();
        activity.findViewById(R.id.btn_photo_recovery).performClick();
        // No screen is started; a TwoButtonDialog titled with info_5 is shown instead.
        assertNull(next());
        TwoButtonDialog dialog = (TwoButtonDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.info_5), dialog.titleView.getText().toString());

        dialog.positiveButton.performClick();
        assertFalse(dialog.isShowing());
        // The settings intent targets this package's details page through a package: URI.
        Intent intent = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.belredor.photorecovery", intent.getDataString());
    }

    @Test
    public void grantedStorageOpensTheRecoveryScreens() {
        notFirstLaunch();
        // Permissions are granted before start, so the cards open their screens straight away.
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity activity = start();
        // cards and screens are parallel arrays: card i must open screens[i].
        int[] cards = {R.id.btn_photo_recovery, R.id.btn_video_recovery, R.id.btn_audio_recovery};
        Class<?>[] screens = {PhotoRecoveryActivity.class, VideoRecoveryActivity.class, AudioRecoveryActivity.class};
        for (int i = 0; i < cards.length; i++) {
            activity.findViewById(cards[i]).performClick();
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        notFirstLaunch();
        MainActivity activity = start();
        int[] items = {R.id.nav_photo_restored, R.id.nav_video_restored, R.id.nav_audio_restored, R.id.nav_memership, R.id.nav_private};
        Class<?>[] screens = {PhotoAlbumActivity.class, VideoAlbumActivity.class, AudioAlbumActivity.class, MembershipActivity.class, WebViewActivity.class};
        Intent intent = null;
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction returns true when the drawer's menu handled the item. Each
            // item's screen is popped with next before the following item is tried.
            assertTrue(activity.navigationView.getMenu().performIdentifierAction(items[i], 0));
            intent = next();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
        }
        // After the loop, intent holds the last item's intent, so only the privacy page's url is
        // checked.
        assertEquals("https://www.photo-recovery.example/222.html", intent.getStringExtra("url"));
        // sharing goes to WeChat, which is not installed here: nothing opens
        assertTrue(activity.navigationView.getMenu().performIdentifierAction(R.id.nav_share, 0));
        assertNull(next());
    }

    /** Starts after a sync whose reply offers the update; the downloads hold new.apk. */
    private MainActivity startWithUpdate(int status, String md5) throws Exception {
        // The server serves downloads from this folder, and new.apk is the file the update's
        // download link names.
        server.downloads = new File(Environment.getExternalStorageDirectory(), "downloads");
        server.downloads.mkdirs();
        Files.write(new File(server.downloads, "new.apk").toPath(), "new version".getBytes(StandardCharsets.UTF_8));
        // The versionCode is one above the build's, so the offer counts as newer. Status and md5
        // vary per test.
        server.settings.getJSONObject("appCfg").put("upd", new JSONObject().fluentPut("status", status)
                .fluentPut("versionCode", BuildConfig.VERSION_CODE + 1).fluentPut("versionName", "4.0.1102")
                .fluentPut("content", "修复问题").fluentPut("downloadUrl", "https://www.photo-recovery.example/download/new.apk")
                .fluentPut("apkSize", 5300000).fluentPut("apkMd5", md5));
        notFirstLaunch();
        Member member = new Member();
        member.setVip(true);
        AppUtils.saveMember(app, member);
        MainActivity activity = start();
        // the stand-in answers unpaid: the reply's handler has run when the stored VIP is gone
        waitFor(() -> !AppConfig.isVip);
        return activity;
    }

    @Test
    public void anUpdateWithTheRightMd5ReachesTheInstaller() throws Exception {
        // MD5 of "new version"
        MainActivity activity = startWithUpdate(1, "3a705a4e4cd854dfe728f7cc410f851c");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 4.0.1102", shadowOf(dialog).getTitle().toString());
        // The size line is 5300000 bytes divided by 1024, which is 5175.78 shown as 5175 KB, so
        // the fraction is dropped. The content text follows on the next line.
        assertEquals("大小: 5175 KB\n修复问题", shadowOf(dialog).getMessage().toString());
        // status 1 can't be put off
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // The offer is saved in preferences under the update key when it is shown.
        assertNotNull(AppUtils.prefs.getString("update", null));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] started = new Intent[1];
        // The download and digest check run asynchronously, so this polls until an intent appears.
        // The one-element array lets the lambda hand the popped intent out.
        waitFor(() -> (started[0] = next()) != null);
        Intent intent = started[0];
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The download is saved as appupdate.apk in the external cache dir. The intent points at
        // that file with the package-archive type.
        File apk = new File(activity.getExternalCacheDir(), "appupdate.apk");
        assertEquals(apk.getPath(), intent.getData().getPath());
        assertEquals("new version", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void anUpdateWithAWrongMd5InstallsNothing() throws Exception {
        // The digest given here does not match the bytes of new.apk, and status 2 makes the dialog
        // cancellable.
        MainActivity activity = startWithUpdate(2, "00000000000000000000000000000000");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // status 2 may be put off
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String bad = activity.getString(R.string.update_bad_md5);
        // A failed check is reported only by this toast: no installer is started, and the
        // downloaded file is not left in the cache.
        waitFor(() -> bad.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(next());
        assertFalse(new File(activity.getExternalCacheDir(), "appupdate.apk").exists());
    }

    @Test
    public void status0DoesNothing() throws Exception {
        // With status 0 no dialog is shown and nothing is stored under the update key, even though
        // the sync reply was handled.
        startWithUpdate(0, "");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(AppUtils.prefs.getString("update", null));
    }
}
