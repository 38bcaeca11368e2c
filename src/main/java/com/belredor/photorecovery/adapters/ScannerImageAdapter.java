/*
 * Binds each ImageData into a grid cell showing its extension, its size and a Glide thumbnail,
 * with a checkbox and a mask that follow the item's selected flag. Tapping the checkbox or the
 * image flips that flag on the list element itself and redraws the cell. It then posts the element
 * on the default EventBus, stamped with the group index from setGroupIndex and the cell's adapter
 * position. Until setGroupIndex is called, the posted group index stays -1.
 */
package com.belredor.photorecovery.adapters;

import android.content.Context;
import android.view.View;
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

import org.greenrobot.eventbus.EventBus;

public class ScannerImageAdapter extends BaseQuickAdapter<ImageData, BaseViewHolder> {
    private Context context;
    /**
     * Copied into every posted item so subscribers know which group the cell belongs to; -1 until
     * setGroupIndex runs.
     */
    private int mGroupPosition = -1;
    private int OPERATE_IMAGE_RESULT = 1;

    public ScannerImageAdapter(Context context, List<ImageData> mImageDataList) {
        super(R.layout.adapter_image_data,  mImageDataList);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, ImageData item) {
        final ImageData imageData = item;
        final ImageView ivImage = helper.getView(R.id.imageView);
        final ImageButton btnCheckBox = helper.getView(R.id.checkbox);

        File mFile = new File(imageData.getPath());
        helper.setText(R.id.tvFileFormat,imageData.getExt());
        helper.setText(R.id.tvFileLength,imageData.getSize());
        Glide.with(context).load(imageData.getPath()).apply(getSquareRequestOptions()).thumbnail(0.5f).into(ivImage);
        // Icon and mask are set on every bind, for both states, because a recycled holder still
        // shows the previous item's drawable and visibility.
        if (imageData.isSelected()) {
            btnCheckBox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_selected));
        } else {
            btnCheckBox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_unselect));
        }
        helper.setVisible(R.id.viewMask,imageData.isSelected());
        btnCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flip mutates the shared ImageData, so the choice survives rebinding; the
                // redraw repeats the bind logic so the cell updates without notifying the adapter.
                imageData.setSelected(!imageData.isSelected());
                helper.setVisible(R.id.viewMask,imageData.isSelected());
                if (imageData.isSelected()) {
                    btnCheckBox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_selected));
                } else {
                    btnCheckBox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_unselect));
                }
                imageData.setGroupIndex(mGroupPosition);
                // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) while the cell is being
                // removed, and that value is stored unchecked.
                imageData.setPosition(helper.getAdapterPosition());
                // Subscribers get this same ImageData instance, so group index plus position let
                // them find the cell again.
                EventBus.getDefault().post(imageData);
            }
        });
        // Same toggle as the checkbox, so a tap anywhere on the thumbnail selects the item.
        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageData.setSelected(!imageData.isSelected());
                helper.setVisible(R.id.viewMask,imageData.isSelected());
                if (imageData.isSelected()) {
                    btnCheckBox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_selected));
                } else {
                    btnCheckBox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_unselect));
                }
                imageData.setGroupIndex(mGroupPosition);
                imageData.setPosition(helper.getAdapterPosition());
                EventBus.getDefault().post(imageData);
            }
        });
    }

    /**
     * Decodes to 100x100 pixels in RGB_565, which is 2 bytes per pixel, so 20,000 bytes per bitmap
     * instead of 40,000 with ARGB_8888. Both source and resized data go to the disk cache, and
     * with thumbnail(0.5f) a 50x50 pass appears first.
     */
    private RequestOptions getSquareRequestOptions() {
        RequestOptions options = new RequestOptions()
                .override(100, 100)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .format(DecodeFormat.PREFER_RGB_565);

        return options;
    }

    public void setGroupIndex(int aGroupIndex) {
        mGroupPosition = aGroupIndex;
    }
}
