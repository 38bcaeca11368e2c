/*
 * Shows one group's audio scan results in a grid of tiles with a selection checkbox. Each tile
 * shows the item's extension and size, and its state is redrawn from the item on every bind.
 * Tapping the checkbox or the tile flips the item's selected flag, updates the mask and the icon,
 * and stamps the item with this adapter's group index and its current position. It then posts the
 * item on the default EventBus so a subscriber can track the selection. setGroupIndex should run
 * before any click, or items are stamped with -1.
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
import com.belredor.photorecovery.bean.AudioData;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ScannerAudioAdapter extends BaseQuickAdapter<AudioData, BaseViewHolder> {

    private Context context;
    private int OPERATE_IMAGE_RESULT = 1;
    /**
     * -1 until setGroupIndex is called; it is copied onto an item only when that item is clicked.
     */
    private int mGroupPosition = -1;

    public ScannerAudioAdapter(Context context, List<AudioData> data) {
        super(R.layout.adapter_audio_data, data);
        this.context = context;
    }

    @Override
    protected void convert(final BaseViewHolder holder, final AudioData item) {
        ImageView imageView = holder.getView(R.id.imageView);
        final ImageButton imageButton = holder.getView(R.id.checkbox);
        File file = new File(item.getPath());
        holder.setText(R.id.tvFileFormat, item.getExt());
        holder.setText(R.id.tvFileLength, item.getSize());
        // Loads the item's path through Glide at 100x100, with a half-size thumbnail shown first.
        Glide.with(context).load(item.getPath()).apply(getSquareRequestOptions()).thumbnail(0.5f).into(imageView);
        // Holders are recycled, so the icon and mask are reset from the item's flag on every bind
        // rather than kept from an earlier row.
        if(item.isSelected()){
            imageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_selected));
        }else {
            imageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_unselect));
        }
        holder.setVisible(R.id.viewMask, item.isSelected());
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag lives on the shared AudioData object, so the new state survives
                // rebinding and is what the event carries.
                item.setSelected(!item.isSelected());
                holder.setVisible(R.id.viewMask, item.isSelected());
                if(item.isSelected()){
                    imageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_selected));
                }else {
                    imageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_unselect));
                }

                item.setGroupIndex(mGroupPosition);
                // The position is read at click time, so it matches the row's slot at that moment,
                // not at bind time.
                item.setPosition(holder.getAdapterPosition());
                // The item object itself is posted, so subscribers hold the same instance this
                // adapter displays.
                EventBus.getDefault().post(item);
            }
        });
        // The same toggle as the checkbox handler, so both blocks must be changed together to keep
        // tile and checkbox in step.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setSelected(!item.isSelected());
                holder.setVisible(R.id.viewMask, item.isSelected());
                if(item.isSelected()){
                    imageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_selected));
                }else {
                    imageButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_unselect));
                }
                item.setGroupIndex(mGroupPosition);
                item.setPosition(holder.getAdapterPosition());
                EventBus.getDefault().post(item);
            }
        });

    }

    private  RequestOptions getSquareRequestOptions() {
        return new RequestOptions()
                .override(100, 100)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .format(DecodeFormat.PREFER_RGB_565);
    }

    /**
     * Called by the group adapter with the group row's position right after the data is set.
     */
    public void setGroupIndex(int position){
        mGroupPosition = position;
    }

}
