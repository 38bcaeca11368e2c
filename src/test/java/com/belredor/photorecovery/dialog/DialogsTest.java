/*
 * Checks three preview dialogs and the pay dialog under Robolectric, with TestServer supplying
 * server and waitFor. KefuDialog is expected to show the wx value from the AppCfg saved before it
 * is built. AudioPlayDialog is expected to show a file's path and length, and PhotoDisplayDialog a
 * scaled-down bitmap that closes on a tap. The pay test drives PayDialog the way a user does and
 * then reads the orders that the server recorded.
 */
package com.belredor.photorecovery.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belredor.photorecovery.R;
import com.belredor.photorecovery.TestServer;
import com.belredor.photorecovery.bean.AppCfg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import app.common.AppUtils;
import app.util.ApiClient;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest extends TestServer {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void kefuShowsTheStoredWechatIdAndAudioAndPhotoDialogsPreviewAFile() throws Exception {
        // The JSON puts wx under cfg; once saved, the dialog is expected to show that value.
        AppUtils.saveAppCfg(activity, JSON.parseObject("{cfg: {wx: 'kefu_wx_2021'}}", AppCfg.class));
        KefuDialog kefu = new KefuDialog(activity);
        kefu.show();
        assertEquals("kefu_wx_2021", text(kefu, R.id.txt_kefu_wx));
        kefu.findViewById(R.id.tv_positive).performClick();
        assertFalse(kefu.isShowing());

        File audio = new File(Environment.getExternalStorageDirectory(), "wxxg_audio/1.mp3");
        // MediaInfo(125000, 0) gives this data source a 125000 ms duration and no preparation
        // delay, so the player can prepare although no file is written.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(125000, 0));
        AudioPlayDialog player = new AudioPlayDialog(activity, audio.getPath());
        player.show();
        // Lets the player's preparation and the dialog's posted updates run before the labels are
        // read.
        shadowOf(getMainLooper()).idle();
        assertEquals(audio.getPath(), text(player, R.id.tvTitle));
        // 125000 ms is 2 minutes 5 seconds, shown without zero padding as 2:5.
        assertEquals("2:5", text(player, R.id.tvTotalTime));
        player.dismiss();

        File photo = new File(Environment.getExternalStorageDirectory(), "wxxg_photo/1.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PhotoDisplayDialog display = new PhotoDisplayDialog(activity, photo.getPath());
        display.show();
        ImageView image = display.findViewById(R.id.img);
        // a camera-size photo is decoded at half size, which still covers the 320x470 screen
        assertEquals(1000, ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        image.performClick();
        assertFalse(display.isShowing());
    }

    /** Pays for the item the way given; the reply (waited for up to 10 s) closes the dialog. */
    private void pay(PayDialog dialog, int item, int way) throws InterruptedException {
        dialog.show();
        ((RadioButton) dialog.findViewById(item)).setChecked(true);
        dialog.findViewById(way).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void payDialogCreatesWeChatAndAlipayOrders() throws Exception {
        PayDialog dialog = new PayDialog(activity);
        pay(dialog, R.id.pay_type_2, R.id.btn_pay_wxpay);
        // Robolectric has no WeChat app installed, so the WeChat order is expected to end in this
        // toast.
        assertEquals("请检查本机微信是否已安装", ShadowToast.getTextOfLatestToast());
        pay(dialog, R.id.pay_type_3, R.id.btn_pay_alipay);
        // The two clicks are expected to leave exactly two orders; the loop below tells them apart
        // by way.
        assertEquals(2, server.orders.size());
        for (JSONObject order : server.orders.values()) {
            assertEquals(ApiClient.getDeviceId(activity), order.getString("deviceId"));
            boolean wechat = order.getString("way").equals("wxpay");
            // A WeChat order must carry item 2 with pay_type_2's label as subject, and the Alipay
            // order item 3 with pay_type_3's label.
            assertEquals(wechat ? "2" : "3", order.getString("productId"));
            assertEquals(activity.getString(wechat ? R.string.pay_type_2 : R.string.pay_type_3), order.getString("subject"));
        }
    }
}
