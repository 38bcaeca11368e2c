/*
 * Lists saved photos in a three-column grid. On Android 11 (API R) and later it collects ".jpg"
 * files from the app's private files directory. On older versions it asks MediaStore for external
 * images whose file path contains "wxxg_photo", ordered by display name descending. Each file that
 * still exists becomes an ImageData with a false flag, and the finished list is passed to
 * PhotoAlbumAdapter.
 */
package com.belredor.photorecovery.activitys;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.ImageData;

import app.recovery.adapter.PhotoAlbumAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoAlbumActivity extends Activity implements View.OnClickListener {
    public String tag = "FRED_PhotoAlbumActivity";
    public RecyclerView imageGrid;

    public List<ImageData> images;
    public PhotoAlbumAdapter adapter;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_album);

        TextView titleTextView = findViewById(R.id.title);
        titleTextView.setText(getString(R.string.activity_title_3));

        ImageView backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);



        // Rebuilt on each onCreate; the adapter receives this list only after it is fully filled.
        this.images = new ArrayList<ImageData>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            // fileList returns names in getFilesDir only, without subfolders; the suffix check is
            // case-sensitive, so "a.JPG" is skipped.
            for (String name : fileList()) {
                if (name.endsWith(".jpg")) {
                    File file = new File(getFilesDir(), name);
                    if (file.isFile() && file.exists()) {
                        ImageData data = new ImageData(file.getPath(), false);
                        this.images.add(data);
                    }
                }
            }

        } else {

            // Only the id, name, path and size columns are requested, which is enough for the
            // checks below.
            String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE};
            String selection = MediaStore.Images.Media.DATA + " like ?";
            String order = MediaStore.Images.Media.DISPLAY_NAME + " DESC";
            // The % on both sides lets the LIKE match the text anywhere in the path, such as a
            // path ending in /wxxg_photo/x.jpg.
            String[] selectionArgs = new String[]{"%wxxg_photo%"};
            Cursor cursor = getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, order);
            // query gives null when the media provider is unavailable; the album then lists
            // nothing.
            if (cursor != null) {
                try {
                    int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                    int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);

                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(idIndex);
                        String name = cursor.getString(nameIndex);
                        int size = cursor.getInt(sizeIndex);
                        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

                        Uri contentUri = ContentUris.withAppendedId(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);

                        File file = new File(path);
                        // Index rows whose file has been removed from disk are dropped, so the
                        // grid lists only files that can still be opened.
                        if (file.isFile() && file.exists()) {
                            this.images.add(new ImageData(path, false));
                        }
                    }
                } catch (final Throwable throwable) {
                    // If reading any row throws, the cursor is closed, any error from closing is
                    // attached to the original as suppressed, and the original is rethrown.
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (final Throwable throwable2) {
                            throwable.addSuppressed(throwable2);
                        }
                    }
                    throw throwable;
                }
                // Closes the cursor after a run with no errors.
                cursor.close();
            }
        }


        // 创建并设置适配器
        adapter = new PhotoAlbumAdapter(PhotoAlbumActivity.this, this.images);

        imageGrid = (RecyclerView) findViewById(R.id.gv);
        // Three images per row.
        imageGrid.setLayoutManager(new GridLayoutManager(this,3));
        imageGrid.setAdapter(adapter);


    }
}
