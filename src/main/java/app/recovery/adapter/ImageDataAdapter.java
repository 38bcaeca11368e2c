/*
 * Binds the image items of one group into grid cells. Each cell shows the extension, the size, a
 * Glide thumbnail, a checkbox image and a selection mask. ImageSelectListener and
 * ImageThumbnailClickListener read context and groupIndex from this adapter when they toggle an
 * item and publish it. ImageGroupAdapter creates one instance per bound group and sets groupIndex
 * after binding.
 */
package app.recovery.adapter;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.ImageData;

import java.io.File;
import java.util.List;

public class ImageDataAdapter extends BaseQuickAdapter<ImageData, BaseViewHolder> {
    public Context context;
    /**
     * Defaults to -1 and is overwritten with the owning group row's position. It is copied onto
     * each item that a selection listener posts.
     */
    public int groupIndex = -1;

    public ImageDataAdapter(Context context, List<ImageData> dataList) {
        super(R.layout.adapter_image_data, null);
        this.context = context;
    }

    @Override
    public void convert(BaseViewHolder holder, ImageData data) {
        ImageView imageView = holder.getView(R.id.imageView);
        ImageButton checkBox = holder.getView(R.id.checkbox);

        File file = new File(data.getPath());

        holder.setText(R.id.tvFileFormat, data.getExt());
        holder.setText(R.id.tvFileLength, data.getSize());

        // The bitmap is decoded at 100x100 in RGB_565, which is 2 bytes per pixel, so 20,000 bytes
        // instead of 40,000. Both source and result go to the disk cache. The 0.5 thumbnail first
        // shows a 50x50 version.
        RequestOptions options = new RequestOptions().override(100, 100).diskCacheStrategy(DiskCacheStrategy.ALL).format(DecodeFormat.PREFER_RGB_565);
        Glide.with(context).load(data.getPath()).apply(options).thumbnail(0.5f).into(imageView);
        // Selection visuals are reset from the item on every bind, so a recycled cell does not
        // show the previous item's checkbox or mask.
        if (data.isSelected()) {
            checkBox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_selected));
        } else {
            checkBox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_unselect));
        }
        holder.setVisible(R.id.viewMask, data.isSelected());

        // The checkbox and the thumbnail each get a listener that toggles the same item and
        // updates the same checkbox and mask.
        checkBox.setOnClickListener(new ImageSelectListener(this, data, holder, checkBox));
        imageView.setOnClickListener(new ImageThumbnailClickListener(this, data, holder, checkBox));
    }
}
