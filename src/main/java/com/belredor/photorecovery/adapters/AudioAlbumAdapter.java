/*
 * Shows saved audio files as tiles that all use one fixed placeholder image, each with delete,
 * share and play actions. convert wires the three click handlers for each row. Delete removes the
 * file from storage, removes the entry from the list the base adapter was built with, and notifies
 * the RecyclerView. Share hands the path to OpenShare.shareAudio, and tapping the tile opens an
 * AudioPlayDialog for that path.
 */
package com.belredor.photorecovery.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.AudioData;
import com.belredor.photorecovery.dialog.AudioPlayDialog;
import com.belredor.photorecovery.utils.FileUtils;
import com.belredor.photorecovery.utils.OpenShare;

import java.util.List;

public class AudioAlbumAdapter extends BaseQuickAdapter<AudioData, BaseViewHolder> {
    private String TAG = "FRED_"+AudioAlbumAdapter.class.getSimpleName();
    private Context context;
    /**
     * The same list reference the constructor passes to the base adapter, so removals here change
     * the adapter's data directly.
     */
    private List<AudioData> datas;

    public AudioAlbumAdapter(Context context, List<AudioData> data) {
        super(R.layout.adapter_audio_album_item, data);
        this.context = context;
        this.datas = data;
    }

    @Override
    protected void convert(BaseViewHolder holder, AudioData item) {
        ImageView imageView = holder.getView(R.id.img);
        ImageView btn_del = holder.getView(R.id.btn_del);
        ImageView btn_share = holder.getView(R.id.btn_share);

        // Every row loads the bg_details_info drawable, not anything derived from the audio file.
        RequestBuilder<Drawable> thumbnailRequest = Glide.with(context).load(R.drawable.bg_details_info).fitCenter();
        thumbnailRequest.into(imageView);
        btn_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG,"btn_del:"+holder.getAdapterPosition());
                // getAdapterPosition returns -1 while the holder is not bound to a position, and
                // such clicks are ignored.
                int position = holder.getAdapterPosition();
                if(position < 0){
                    return;
                }
                // The file is deleted before the list entry, so the path is gone from storage even
                // if the list update fails.
                FileUtils.delete(item.getPath());

                datas.remove(position);
                // The header count is added before notifying; with no header the index is
                // unchanged.
                position += getHeaderLayoutCount();
                notifyItemRemoved(position);
                // Rebinds rows from the removed slot to the end. Example: 5 items and removing
                // index 1 leave 4, so the range is (1, 3).
                notifyItemRangeChanged(position, datas.size() - position);
            }
        });

        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG,"btn_share:"+holder.getAdapterPosition());
                int position = holder.getAdapterPosition();
                if(position < 0){
                    return;
                }
                OpenShare.shareAudio(context,item.getPath());
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG,"imageView:"+holder.getAdapterPosition());
                AudioPlayDialog dialog = new AudioPlayDialog(context, item.getPath());
                dialog.show();
            }
        });

    }

    /**
     * Glide options that decode to 100x100 pixels, cache source and result on disk, and prefer
     * RGB_565, which uses half the memory per pixel of ARGB_8888.
     */
    private  RequestOptions getSquareRequestOptions() {
        return new RequestOptions()
                .override(100, 100)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .format(DecodeFormat.PREFER_RGB_565);
    }
}
