/*
 * Shows a list of VideoData as Glide preview frames with delete and share buttons, and tapping a
 * preview opens a VideoPlayDialog on the file. Delete removes the file through FileUtils, drops
 * the item from the constructor's list kept in datas, then notifies the removal and a range change
 * so later rows rebind with their new positions. Share hands the path to OpenShare.shareVideo.
 */
package com.belredor.photorecovery.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.VideoData;
import com.belredor.photorecovery.dialog.VideoPlayDialog;
import com.belredor.photorecovery.utils.FileUtils;
import com.belredor.photorecovery.utils.OpenShare;

import java.util.List;

public class VideoAlbumAdapter extends BaseQuickAdapter<VideoData, BaseViewHolder> {

    private Context context;
    /**
     * Holds the constructor's list; the delete handler removes entries from it directly.
     */
    private List<VideoData> datas;
    private String TAG = "FRED_VideoAlbumAdapter";

    public VideoAlbumAdapter(Context context, List<VideoData> mVideoDataList) {
        super(R.layout.adapter_video_album_item, mVideoDataList);
        this.context = context;
        this.datas = mVideoDataList;
    }


    @Override
    protected void convert(BaseViewHolder helper, final VideoData item) {
        ImageView imageView = helper.getView(R.id.img);
        ImageView btnDel = helper.getView(R.id.btn_del);
        ImageView btnShare = helper.getView(R.id.btn_share);

        Glide.with(context)
                .load(item.getPath())
                .apply(getSquareRequestOptions())
                .thumbnail(0.8f)
                .into(imageView);

        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "btn_del:" + helper.getAdapterPosition());
                // The position is read at click time, not captured at bind, because earlier
                // deletions shift rows; -1 means the holder is detached, and the click is then
                // ignored.
                int position = helper.getAdapterPosition();
                if (position < 0) return;
                FileUtils.delete(item.getPath());
                datas.remove(position);
                notifyItemRemoved(position + getHeaderLayoutCount());
                // Later rows rebind so their handlers see current positions. For example, with 5
                // items and no header, deleting position 1 leaves 4 items and rebinds 4 - 1 = 3
                // rows starting at position 1.
                notifyItemRangeChanged(position + getHeaderLayoutCount(), datas.size() - (position + getHeaderLayoutCount()));
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "btn_share:" + helper.getAdapterPosition());
                int position = helper.getAdapterPosition();
                if (position < 0) return;
                OpenShare.shareVideo(context,item.getPath());
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "imageView:" + helper.getAdapterPosition());
                // Unlike delete and share, this handler skips the detached-holder check and uses
                // the path captured at bind.
                new VideoPlayDialog(context,item.getPath()).show();
            }
        });
    }

    /**
     * 100x100 RGB_565 preview, cached on disk as source and resized data; thumbnail(0.8f) shows an
     * 80x80 pass first.
     */
    private RequestOptions getSquareRequestOptions() {
        RequestOptions options = new RequestOptions()
                .override(100, 100)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .format(DecodeFormat.PREFER_RGB_565);

        return options;
    }
}
