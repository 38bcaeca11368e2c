/*
 * Binds each VideoData into a grid cell with its extension, its size, a Glide preview frame
 * decoded from the video file, and a checkbox with a mask that mirror the item's selected flag. A
 * tap on the checkbox or the preview toggles the flag on the shared VideoData and refreshes the
 * cell in place. It then publishes the object on the default EventBus, carrying the group index
 * given to setGroupIndex and the cell's adapter position, so a subscriber can locate the changed
 * cell.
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
import com.belredor.photorecovery.bean.VideoData;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ScannerVideoAdapter extends BaseQuickAdapter<VideoData, BaseViewHolder> {
    private Context context;
    /**
     * Group index written into every posted video; remains -1 if setGroupIndex is never called.
     */
    private int mGroupPosition = -1;
    private int OPERATE_IMAGE_RESULT = 1;

    public ScannerVideoAdapter(Context context, List<VideoData> mVideoDataList) {
        super(R.layout.adapter_video_data,  mVideoDataList);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, VideoData item) {
        final VideoData videoData = item;
        final ImageView ivImage = helper.getView(R.id.imageView);
        final ImageButton btnCheckBox = helper.getView(R.id.checkbox);

        File mFile = new File(videoData.getPath());
        helper.setText(R.id.tvFileFormat, videoData.getExt());
        helper.setText(R.id.tvFileLength, videoData.getSize());
        Glide.with(context).load(videoData.getPath()).apply(getSquareRequestOptions()).thumbnail(0.5f).into(ivImage);
        // Both branches are needed on each bind because recycled holders keep the last item's icon
        // and mask.
        if (videoData.isSelected()) {
            btnCheckBox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_selected));
        } else {
            btnCheckBox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_unselect));
        }
        helper.setVisible(R.id.viewMask,videoData.isSelected());
        btnCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling the list element itself keeps the selection across rebinds, and the
                // redraw below avoids a full adapter notify.
                videoData.setSelected(!videoData.isSelected());
                helper.setVisible(R.id.viewMask,videoData.isSelected());
                if (videoData.isSelected()) {
                    btnCheckBox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_selected));
                } else {
                    btnCheckBox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_unselect));
                }
                videoData.setGroupIndex(mGroupPosition);
                // May be -1 (NO_POSITION) if the holder is detached at click time; it is stored as
                // is.
                videoData.setPosition(helper.getAdapterPosition());
                // The posted object is the same VideoData held in the list, not a copy.
                EventBus.getDefault().post(videoData);
            }
        });
        // Duplicate of the checkbox handler so the whole preview acts as a selection target.
        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoData.setSelected(!videoData.isSelected());
                helper.setVisible(R.id.viewMask,videoData.isSelected());
                if (videoData.isSelected()) {
                    btnCheckBox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_selected));
                } else {
                    btnCheckBox.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_unselect));
                }
                videoData.setGroupIndex(mGroupPosition);
                videoData.setPosition(helper.getAdapterPosition());
                EventBus.getDefault().post(videoData);
            }
        });
    }

    /**
     * 100x100 target at 2 bytes per pixel, for example 20,000 bytes per frame; source and result
     * are disk-cached, and thumbnail(0.5f) draws a 50x50 version first.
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
