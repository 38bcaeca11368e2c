/*
 * Lists the audio files that the recovery screen has saved and shows them in a three-column grid.
 * On Android 11 (API 30) and later it reads the app's private files directory and keeps names
 * ending in .mp3. On older versions it asks the media store for audio whose path contains
 * acme_audio and keeps rows whose file still exists. The list is built once in onCreate and handed
 * to the adapter, with each entry marked unselected.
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
import com.belredor.photorecovery.bean.AudioData;

import app.recovery.adapter.AudioAlbumAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述:此类用于显示已恢复的音频
 */
public class AudioAlbumActivity extends Activity implements View.OnClickListener {
    public String logTag = "ALEX_AudioAlbumActivity";
    public RecyclerView recyclerView;
    public List<AudioData> audioList;
    public AudioAlbumAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_album);
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.activity_title_5));
        ((ImageView) findViewById(R.id.btn_back)).setOnClickListener(this);
        // Filled before the adapter is built below, because the adapter receives this list once
        // and this activity does not rebuild it after onCreate.
        audioList = new ArrayList<>();
        // apk版本大于等于30时，读取应用私有目录内的mp3文件
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // fileList returns bare names of files in getFilesDir, which is where the recovery
            // screen writes its copies on these versions, so each name is joined back to that
            // directory.
            String[] files = fileList();
            for (String name : files) {
                if (name.endsWith(".mp3")) {
                    File file = new File(getFilesDir(), name);
                    if (file.isFile() && file.exists()) {
                        audioList.add(new AudioData(file.getPath(), false));
                    }
                }
            }
        } else {
            // apk版本小于30时，通过媒体库查询恢复目录下的音频
            String[] projection = {MediaStore.Audio.Media._ID
                    , MediaStore.Audio.Media.DISPLAY_NAME
                    , MediaStore.Audio.Media.DURATION
                    , MediaStore.Audio.Media.DATA
                    , MediaStore.Audio.Media.SIZE};
            // The LIKE pattern with % on both sides matches any DATA path containing acme_audio,
            // which is the folder name the recovery screen saves into on older versions.
            String select = MediaStore.Audio.Media.DATA + " like ?";
            String[] selectArgs = new String[]{"%acme_audio%"};
            // Sorts by display name in descending order; saved names start with a millisecond
            // count, so 1234_0.mp3 lists before 1233_0.mp3.
            String sort = MediaStore.Audio.Media.DISPLAY_NAME + " DESC";
            // 查询
            ContentResolver cr = getApplicationContext().getContentResolver();
            try (Cursor audioCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection, select, selectArgs, sort)) {
                // query gives null when the media provider is unavailable; the album then lists
                // nothing.
                if (audioCursor != null) {
                    // Column indexes are looked up once, outside the loop; OrThrow raises
                    // IllegalArgumentException if a column is missing from the projection.
                    int idColumn = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                    int nameColumn = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                    int sizeColumn = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
                    while (audioCursor.moveToNext()) {
                        long id = audioCursor.getLong(idColumn);
                        String name = audioCursor.getString(nameColumn);
                        int size = audioCursor.getInt(sizeColumn);
                        String path = audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        Uri contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                        File file = new File(path);
                        // The media index can still hold rows whose file has gone, so only paths
                        // that exist as regular files are listed.
                        if (file.isFile() && file.exists()) {
                            audioList.add(new AudioData(path, false));
                        }
                    }
                }
            }
        }
        adapter = new AudioAlbumAdapter(this, audioList);
        recyclerView = findViewById(R.id.gv);
        // Three items per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            this.finish();
        }
    }
}
