/*
 * Handles a tap on an album cell's delete button: removes the video file from disk, drops its row
 * from the adapter's list and notifies the RecyclerView.
 */
package app.recovery.adapter;

import android.view.View;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.bean.VideoData;


import app.common.AppUtils;

public class DeleteClickListener implements View.OnClickListener {
    public final VideoAlbumAdapter albumAdapter;
    public final BaseViewHolder holder;
    public final VideoData model;

    public DeleteClickListener(VideoAlbumAdapter albumAdapter, BaseViewHolder holder, VideoData model) {
        this.albumAdapter = albumAdapter;
        this.holder = holder;
        this.model = model;
    }

    @Override
    public void onClick(View view) {
        // The position is read at click time because earlier deletions shift rows. A negative
        // value means the holder has no row, so nothing is deleted.
        int position = holder.getAdapterPosition();
        if (position < 0) return;

        AppUtils.deleteFile(model.getPath());
        albumAdapter.videoList.remove(position);
        albumAdapter.notifyItemRemoved(position);

        // With 5 rows and row 1 removed, the size becomes 4 and rows 1 to 3 (count 3) are
        // refreshed.
        int count = albumAdapter.videoList.size() - position; // Items from the removed position to the end

        albumAdapter.notifyItemRangeChanged(position, count);
    }
}
