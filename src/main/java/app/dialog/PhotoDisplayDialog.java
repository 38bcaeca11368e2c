package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.belredor.photorecovery.R;

/**
 * Full-screen preview of one image file; tapping the image closes the dialog.
 */
public class PhotoDisplayDialog extends Dialog {

    public String imagePath;
    public ImageView imageView;

    public PhotoDisplayDialog(Context context, String imagePath) {
        super(context);
        this.imagePath = imagePath;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_photo_display);
        imageView = (ImageView) findViewById(R.id.img);
        // Decodes at the largest power-of-two reduction that still covers the screen, so a camera
        // photo is not held at full size. decodeFile returns null if the path cannot be decoded,
        // and the view then shows nothing.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        DisplayMetrics screen = getContext().getResources().getDisplayMetrics();
        options.inSampleSize = 1;
        while (options.outWidth / 2 / options.inSampleSize >= screen.widthPixels
                && options.outHeight / 2 / options.inSampleSize >= screen.heightPixels) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        imageView.setImageBitmap(bitmap);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
