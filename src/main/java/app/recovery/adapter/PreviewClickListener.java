/*
 * Opens a VideoPlayDialog for a tapped album thumbnail, built from the adapter's context and the
 * row's video path.
 */
package app.recovery.adapter;

import android.view.View;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.bean.VideoData;

import app.dialog.VideoPlayDialog;

public class PreviewClickListener implements View.OnClickListener {
    public final VideoAlbumAdapter albumAdapter;
    public final BaseViewHolder holder;
    public final VideoData model;

    public PreviewClickListener(VideoAlbumAdapter albumAdapter, BaseViewHolder holder, VideoData model) {
        this.albumAdapter = albumAdapter;
        this.holder = holder;
        this.model = model;
    }

    @Override
    public void onClick(View view) {
        // Unlike the delete and share listeners, this one does not check the holder's position, so
        // the dialog opens for the model captured at bind time.
        new VideoPlayDialog(albumAdapter.context,model.getPath()).show();
    }
}
