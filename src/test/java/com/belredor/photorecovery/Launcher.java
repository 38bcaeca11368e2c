/*
 * Boots the app server and the requested activity inside one Robolectric test, so a screen can be
 * inspected from the command line. start owns the server's lifetime: its URL goes into
 * AppConfig.server before launch, so the activity's network calls reach it, and stop runs in
 * finally even when the launch throws. launch resolves the class name, turns the extras property
 * into intent extras and takes the activity to resumed. It then drains the main looper so posted
 * work such as dialogs has run, and only then prints and draws the decor views.
 */
package com.belredor.photorecovery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belredor.photorecovery.activitys.ScannerType;
import com.belredor.photorecovery.server.AppServer;

import app.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host, Robolectric: starts the stand-in of the app's server and points
 * AppConfig.server at it, launches the activity named by -Dactivity
 * (MainActivity by default) with the extras of -Dextras ("key=value ..."; digits are ints, the
 * key scannerType takes a ScannerType name), idles the main looper, prints the visible texts of
 * the screen and of an open dialog, and saves the screen as target/screen.png. Run by ./start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        AppServer server = AppServer.start();
        AppConfig.server = server.url();
        try {
            launch();
        } finally {
            server.stop();
        }
    }

    private void launch() throws Exception {
        String name = System.getProperty("activity", "");
        // An empty property means MainActivity. A name without a dot, such as PhotoAlbumActivity,
        // is looked up in the activitys package; a name with a dot is used as given.
        if (name.isEmpty()) name = "com.belredor.photorecovery.MainActivity";
        if (!name.contains(".")) name = "com.belredor.photorecovery.activitys." + name;
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        Intent intent = new Intent();
        // Pairs are split on runs of whitespace, and a pair with no '=' or nothing before it is
        // skipped. Only the first '=' splits, so a value may contain '='. For example, "count=42
        // big=1234567890 tag=a=b" gives the int 42, the string "1234567890" (ten digits are not
        // taken as an int, so parseInt cannot overflow) and the string "a=b".
        for (String pair : System.getProperty("extras", "").trim().split("\\s+")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            // valueOf throws IllegalArgumentException for a name that is not a ScannerType
            // constant, which fails the run.
            if (key.equals("scannerType")) intent.putExtra(key, ScannerType.valueOf(value));
            else if (value.matches("-?\\d{1,9}")) intent.putExtra(key, Integer.parseInt(value));
            else intent.putExtra(key, value);
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs the messages posted during setup, so a dialog shown from them exists before the
        // texts are printed.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + cls.getSimpleName());
        printTexts(root);
        // Only the most recent dialog is printed and saved, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            // root now points at the dialog's window, and the second save below relies on that.
            root = dialog.getWindow().getDecorView();
            printTexts(root);
        }
        save(activity.getWindow().getDecorView(), new File("target/screen.png"));
        if (dialog != null && dialog.isShowing()) save(root, new File("target/dialog.png"));
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so its children are not visited
        // either.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    private static void save(View view, File file) throws Exception {
        // createBitmap rejects a zero width or height, so a view that was never laid out is drawn
        // into a 1x1 bitmap instead.
        int width = Math.max(view.getWidth(), 1), height = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }
}
