/*
 * Deletes a photo album item on tap by removing its file, its list entry and its row, in that
 * order, and then refreshing the rows that shifted.
 */
package app.recovery.adapter;

import android.view.View;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.bean.ImageData;

import app.common.AppUtils;

public class PhotoDeleteListener implements View.OnClickListener {
    public final PhotoAlbumAdapter adapter;
    public final BaseViewHolder holder;
    public final ImageData data;

    public PhotoDeleteListener(PhotoAlbumAdapter adapter, BaseViewHolder holder, ImageData data) {
        this.adapter = adapter;
        this.holder = holder;
        this.data = data;
    }

    @Override
    public void onClick(View view) {
        int position = this.holder.getAdapterPosition();
        // A position of -1 means the holder is unbound, so neither the file nor the list entry is
        // touched.
        if (position >= 0) {
            AppUtils.deleteFile(this.data.getPath());
            this.adapter.imageList.remove(position);
            this.adapter.notifyItemRemoved(position);
            // For example, with 6 items and position 0 removed, the size becomes 5 and count is 5,
            // so every remaining row is rebound with its new position.
            int count = this.adapter.imageList.size() - position;
            this.adapter.notifyItemRangeChanged(position, count);
        }
    }
}
