package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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
        // decodeFile returns null if the path cannot be decoded, and the view then shows nothing.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        imageView.setImageBitmap(bitmap);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
