/*
 * Shows saved photos as thumbnails, each with delete, share and full-view actions. convert loads
 * the image at the item's path and wires three click handlers. Delete removes the file and the
 * list entry, then notifies the RecyclerView. Share passes the path to OpenShare.open, and tapping
 * the thumbnail opens a PhotoDisplayDialog for it.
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
import com.belredor.photorecovery.bean.ImageData;
import com.belredor.photorecovery.dialog.PhotoDisplayDialog;
import com.belredor.photorecovery.utils.FileUtils;
import com.belredor.photorecovery.utils.OpenShare;

import java.util.List;

public class PhotoAlbumAdapter extends BaseQuickAdapter<ImageData, BaseViewHolder> {
    private String TAG = "FRED_"+PhotoAlbumAdapter.class.getSimpleName();
    private Context context;
    /**
     * Holds the same list the base adapter was given, so datas.remove changes what the adapter
     * displays.
     */
    private List<ImageData> datas;

    public PhotoAlbumAdapter(Context context, List<ImageData> data) {
        super(R.layout.adapter_photo_album_item, data);
        this.context = context;
        this.datas = data;
    }

    @Override
    protected void convert(BaseViewHolder holder, ImageData item) {
        ImageView imageView = holder.getView(R.id.img);
        ImageView btn_del = holder.getView(R.id.btn_del);
        ImageView btn_share = holder.getView(R.id.btn_share);
        // thumbnail(0.8f) first shows a copy loaded at 80% of the 100x100 target, then replaces it
        // with the full request.
        Glide.with(context).load(item.getPath()).apply(getSquareRequestOptions()).thumbnail(0.8f).into(imageView);
        btn_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG,"btn_del:"+holder.getAdapterPosition());
                int position = holder.getAdapterPosition();
                // A position of -1 means the holder has no current slot, so the click is dropped.
                if(position < 0){
                    return;
                }
                FileUtils.delete(item.getPath());

                datas.remove(position);
                // The header count shifts the index into adapter coordinates for the notify calls.
                position += getHeaderLayoutCount();
                notifyItemRemoved(position);
                // Example: 6 photos and deleting index 2 leave 5, so rows 2 through 4 are rebound
                // with a range of (2, 3).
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
                // Uses OpenShare.open, not the audio-specific share call used by the audio album.
                OpenShare.open(context,item.getPath());
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG,"imageView:"+holder.getAdapterPosition());
                PhotoDisplayDialog dialog = new PhotoDisplayDialog(context, item.getPath());
                dialog.show();
            }
        });

    }

    /**
     * Shared by every bind: a 100x100 decode, caching of both source and result on disk, and a
     * 16-bit RGB_565 format.
     */
    private  RequestOptions getSquareRequestOptions() {
        return new RequestOptions()
                .override(100, 100)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .format(DecodeFormat.PREFER_RGB_565);
    }
}
