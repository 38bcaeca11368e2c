/*
 * Binds each image of a flat album list to a row with a thumbnail and delete and share buttons.
 * Glide loads the item's path at a reduced size. Each bind attaches new delete, share and preview
 * listeners that keep this adapter, the holder and the item. The delete listener changes
 * imageList, and the share and preview listeners use context.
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
import com.belredor.photorecovery.bean.ImageData;

import java.util.List;

public class PhotoAlbumAdapter extends BaseQuickAdapter<ImageData, BaseViewHolder> {
    public Context context;
    /**
     * The same reference passed to the base adapter, so PhotoDeleteListener's removals by adapter
     * position act on the adapter's own data.
     */
    public List<ImageData> imageList;
    public String tag = "FRED_PhotoAlbumAdapter";

    public PhotoAlbumAdapter(Context context, List<ImageData> data) {
        super(R.layout.adapter_photo_album_item, data);
        this.context = context;
        this.imageList = data;
    }

    @Override
    public void convert(BaseViewHolder holder, ImageData data) {
        ImageView img = holder.getView(R.id.img);
        ImageView btn_del = holder.getView(R.id.btn_del);
        ImageView btn_share = holder.getView(R.id.btn_share);

        // Decodes to 100x100 in RGB_565, which is 20,000 bytes per bitmap instead of 40,000 with
        // ARGB_8888. Source and result are both disk-cached.
        RequestOptions options = new RequestOptions().override(100, 100).diskCacheStrategy(DiskCacheStrategy.ALL).format(DecodeFormat.PREFER_RGB_565);
        // A 0.8 multiplier first loads an 80x80 version before the full 100x100 one.
        Glide.with(this.context).load(data.getPath()).apply(options).thumbnail(0.8f).into(img);


        btn_del.setOnClickListener(new PhotoDeleteListener(this, holder, data));
        btn_share.setOnClickListener(new PhotoShareListener(this, holder, data));
        img.setOnClickListener(new PhotoPreviewListener(this, holder, data));

    }

}
