/*
 * Opens an AudioPlayDialog for the tapped album item's path, using the adapter's context. The
 * stored holder is not read.
 */
package app.recovery.adapter;

import android.view.View;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.bean.AudioData;

import app.dialog.AudioPlayDialog;

public class AudioPreviewListener implements View.OnClickListener {
    public final AudioAlbumAdapter adapter;
    public final BaseViewHolder holder;
    public final AudioData data;

    public AudioPreviewListener(AudioAlbumAdapter adapter, BaseViewHolder holder, AudioData data) {
        this.adapter = adapter;
        this.holder = holder;
        this.data = data;
    }

    @Override
    public void onClick(View view) {
        (new AudioPlayDialog(this.adapter.context, this.data.getPath())).show();
    }
}
