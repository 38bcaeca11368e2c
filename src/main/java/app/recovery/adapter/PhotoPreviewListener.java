/*
 * Shows the tapped album image in a PhotoDisplayDialog built from the adapter's context and the
 * item's path. The holder is kept but not read.
 */
package app.recovery.adapter;

import android.view.View;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.bean.ImageData;

import app.dialog.PhotoDisplayDialog;

public class PhotoPreviewListener implements View.OnClickListener {
    public final PhotoAlbumAdapter adapter;
    public final BaseViewHolder holder;
    public final ImageData data;

    public PhotoPreviewListener(PhotoAlbumAdapter adapter, BaseViewHolder holder, ImageData data) {
        this.adapter = adapter;
        this.holder = holder;
        this.data = data;
    }

    @Override
    public void onClick(View view) {
        (new PhotoDisplayDialog(this.adapter.context, this.data.getPath())).show();
    }
}
