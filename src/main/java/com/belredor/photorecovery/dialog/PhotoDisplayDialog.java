package com.belredor.photorecovery.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.belredor.photorecovery.R;

public class PhotoDisplayDialog extends Dialog {
    private String path;
    private ImageView imageView;
    public PhotoDisplayDialog(Context context, String path) {
        super(context);
        this.path = path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置view布局
        setContentView(R.layout.dialog_photo_display);

        //找出imageView控件
        imageView = findViewById(R.id.img);

        // 加载并设置图片
        // Decodes at the largest power-of-two reduction that still covers the screen, so a camera
        // photo is not held at full size. decodeFile returns null if the path cannot be decoded,
        // and the view then shows nothing.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        DisplayMetrics screen = getContext().getResources().getDisplayMetrics();
        options.inSampleSize = 1;
        while (options.outWidth / 2 / options.inSampleSize >= screen.widthPixels
                && options.outHeight / 2 / options.inSampleSize >= screen.heightPixels) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        imageView.setImageBitmap(bitmap);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

}
