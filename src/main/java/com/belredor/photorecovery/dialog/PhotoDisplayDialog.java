package com.belredor.photorecovery.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        imageView.setImageBitmap(bitmap);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

}
