/*
 * Binds a list of videos to album grid cells. Each cell shows a Glide thumbnail and routes delete,
 * share and preview taps to listener objects that read this adapter's context and videoList.
 */
package app.recovery.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.VideoData;

import java.util.List;

public class VideoAlbumAdapter extends BaseQuickAdapter<VideoData, BaseViewHolder> {
    public String tag = "ALEX_VideoAlbumAdapter";
    public Context context;
    /**
     * Kept so listeners can remove rows by index. DeleteClickListener removes from this list and
     * then notifies the adapter.
     */
    public List<VideoData> videoList;

    public VideoAlbumAdapter(Context context, List<VideoData> videoList) {
        super(R.layout.adapter_video_album_item, videoList);
        this.context=context;
        this.videoList=videoList;
    }

    /**
     * Each bind creates new listeners holding this holder and item, replacing the ones left from
     * the cell's previous row. Thumbnails decode at 100x100 in RGB_565, which uses 2 bytes per
     * pixel instead of 4, and are cached on disk both raw and resized.
     */
    @Override
    public void convert(BaseViewHolder holder, VideoData item) {
        ImageView ivThumbnail = holder.getView(R.id.img);
        ImageView btnDel = holder.getView(R.id.btn_del);
        ImageView btnShare = holder.getView(R.id.btn_share);

        // Load the thumbnail into the ImageView
        Glide.with(context).load(item.getPath()).apply(new RequestOptions().override(100, 100).diskCacheStrategy(DiskCacheStrategy.ALL).format(DecodeFormat.PREFER_RGB_565)).thumbnail(0.8f).into(ivThumbnail);

        // Set click listener for delete button
        btnDel.setOnClickListener(new DeleteClickListener(this, holder, item));

        // Set click listener for share button
        btnShare.setOnClickListener(new ShareClickListener(this, holder, item));

        // Set click listener for image preview
        ivThumbnail.setOnClickListener(new PreviewClickListener(this, holder, item));
    }
}
