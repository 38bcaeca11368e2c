/*
 * Binds one group's videos to grid cells showing extension, size, a Glide thumbnail and a
 * checkbox. The checkbox image and the overlay mask both follow the item's selected flag, and taps
 * go to VideoSelectListener and VideoThumbnailClickListener.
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
import com.belredor.photorecovery.bean.VideoData;

import java.io.File;
import java.util.List;

public class VideoListAdapter extends BaseQuickAdapter<VideoData, BaseViewHolder> {
    public Context context;

    /**
     * Index of the owning group in VideoGroupAdapter, which sets it on each bind; it is -1 until
     * then.
     */
    public int groupIndex = -1;

    public VideoListAdapter(Context context, List<VideoData> dataList) {
        // Starts with no rows, and the dataList argument is never stored.
        super(R.layout.adapter_video_data, null);
        this.context = context;
    }


    @Override
    public void convert(BaseViewHolder helper, VideoData item) {
        ImageView ivThumbnail = helper.getView(R.id.imageView);
        ImageButton imageCheck = helper.getView(R.id.checkbox);

        File file=new File(item.getPath());

        helper.setText(R.id.tvFileFormat, item.getExt());
        helper.setText(R.id.tvFileLength, item.getSize());

        // Decodes at 100x100 in RGB_565 and caches on disk both raw and resized. thumbnail(0.5f)
        // first shows a 50x50 load while the full-size one finishes.
        Glide.with(context).load(item.getPath()).apply(new RequestOptions().override(100,100).diskCacheStrategy(DiskCacheStrategy.ALL).format(DecodeFormat.PREFER_RGB_565)).thumbnail(0.5f).into(ivThumbnail);
        // The checkbox drawable and the viewMask visibility are both set from isSelected on every
        // bind, because a recycled cell still shows whatever state the previous item left.
        if(item.isSelected()) {
            imageCheck.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_selected));
        } else {
            imageCheck.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.checkbox_unselect));
        }

        // Set visibility of viewMask based on selection state
        helper.setVisible(R.id.viewMask, item.isSelected());
        // New listeners are made on every bind, and each receives this adapter, the item, the
        // holder and the checkbox view.
        imageCheck.setOnClickListener(new VideoSelectListener(this, item, helper, imageCheck));

        // Click listener for the thumbnail
        ivThumbnail.setOnClickListener(new VideoThumbnailClickListener(this, item, helper, imageCheck));
    }
}
