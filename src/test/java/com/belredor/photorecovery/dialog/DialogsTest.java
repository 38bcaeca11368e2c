package com.belredor.photorecovery.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.AppCfg;
import com.belredor.photorecovery.bean.Cfg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import app.common.AppUtils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void kefuShowsTheStoredWechatIdAndAudioAndPhotoDialogsPreviewAFile() throws Exception {
        Cfg cfg = new Cfg();
        cfg.setWx("kefu_wx_2021");
        AppCfg appCfg = new AppCfg();
        appCfg.setCfg(cfg);
        AppUtils.saveAppCfg(activity, appCfg);
        KefuDialog kefu = new KefuDialog(activity);
        kefu.show();
        assertEquals("kefu_wx_2021", text(kefu, R.id.txt_kefu_wx));
        kefu.findViewById(R.id.tv_positive).performClick();
        assertFalse(kefu.isShowing());

        File audio = new File(Environment.getExternalStorageDirectory(), "wxxg_audio/1.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(125000, 0));
        AudioPlayDialog player = new AudioPlayDialog(activity, audio.getPath());
        player.show();
        shadowOf(getMainLooper()).idle();
        assertEquals(audio.getPath(), text(player, R.id.tvTitle));
        assertEquals("2:5", text(player, R.id.tvTotalTime));
        player.dismiss();

        File photo = new File(Environment.getExternalStorageDirectory(), "wxxg_photo/1.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PhotoDisplayDialog display = new PhotoDisplayDialog(activity, photo.getPath());
        display.show();
        ImageView image = display.findViewById(R.id.img);
        assertNotNull(image.getDrawable());
        image.performClick();
        assertFalse(display.isShowing());
    }

    @Test
    public void kefuKeepsItsTextWithoutAStoredConfig() {
        KefuDialog kefu = new KefuDialog(activity);
        kefu.show();
        assertEquals("", text(kefu, R.id.txt_kefu_wx));
    }
}
