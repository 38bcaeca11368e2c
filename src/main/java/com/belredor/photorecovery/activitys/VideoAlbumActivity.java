/*
 * Lists the app's saved videos in a three-column grid. On API 30 and later it scans the app's
 * private files directory for names ending in ".mp4"; on older versions it asks MediaStore for
 * videos whose path contains the folder in selectionArgs, sorted by display name in descending
 * order. Only paths that still point to an existing regular file are kept, each as a VideoData
 * marked false, and the adapter is built after the list is complete.
 */
package com.belredor.photorecovery.activitys;

import android.app.Activity;
import android.content.ContentResolver;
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
import com.belredor.photorecovery.bean.VideoData;

import app.recovery.adapter.VideoAlbumAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoAlbumActivity extends Activity implements View.OnClickListener {
    public String logTag = "APP_PhotoAlbumActivity";
    public List<VideoData> videoItems;
    public RecyclerView videoRecyclerView;
    public VideoAlbumAdapter videoAdapter;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_album);

        TextView title = findViewById(R.id.title);
        title.setText(getString(R.string.activity_title_4));

        ImageView backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        videoItems = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // fileList returns names in no set order, so the grid follows whatever order the
            // directory gives.
            String[] names = fileList();
            for (String name : names) {
                String path = "";
                if (name.endsWith(".mp4")) {
                    File saveFile = new File(getFilesDir(), name);
                    path = saveFile.getPath();
                    if (saveFile.isFile() && saveFile.exists()) {
                        videoItems.add(new VideoData(path, false));
                    }
                }
            }
        } else {
            ContentResolver cr = getApplicationContext().getContentResolver();
            //项目（返回列）
            String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE};
            //selection：指定查询条件
            String selection = MediaStore.Video.Media.DATA + " like ?";
            //定义selectionArgs：
            String[] selectionArgs = {"%wxxg_video%"};
            // Sorting by display name descending means names that start with larger values come
            // first.
            Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, MediaStore.Video.Media.DISPLAY_NAME + " DESC");
            // query gives null when the media provider is unavailable; the album then lists
            // nothing.
            if (cursor != null) {
                try {
                    // getColumnIndexOrThrow throws if a column is absent, so the projection above
                    // must keep these columns.
                    int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                    int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                    int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(idColumn);
                        String name = cursor.getString(nameColumn);
                        int size = cursor.getInt(sizeColumn);
                        // 获取视频的文件路径
                        String videoPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                        Uri videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);

                        File file = new File(videoPath);
                        // MediaStore rows can outlive their files, so only rows whose file is
                        // still on disk are listed.
                        if (file.isFile() && file.exists()) {
                            videoItems.add(new VideoData(videoPath, false));
                        }
                    }
                }finally {
                    // Closed in finally, so the cursor is released even if reading a row throws.
                    cursor.close();
                }
            }
        }
        videoAdapter = new VideoAlbumAdapter(this, videoItems);
        videoRecyclerView = findViewById(R.id.gv);
        // Three columns per row.
        videoRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        videoRecyclerView.setAdapter(videoAdapter);
    }
}
