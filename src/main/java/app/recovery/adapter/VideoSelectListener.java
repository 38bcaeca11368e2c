/*
 * Reads context and groupIndex from VideoListAdapter. It flips the item's flag and redraws the
 * mask and checkbox image. It then records the group index and adapter position on the item and
 * posts the item object on the default EventBus, so subscribers receive the updated fields with
 * the event.
 */
package app.recovery.adapter;

import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.VideoData;

import org.greenrobot.eventbus.EventBus;

/**
 * Toggles a video item's selection from its checkbox. Here the group index comes from the list
 * adapter's groupIndex.
 */
public class VideoSelectListener implements View.OnClickListener {
    public final VideoListAdapter adapter;
    public final VideoData data;
    public final BaseViewHolder holder;
    public final ImageButton checkBox;

    public VideoSelectListener(VideoListAdapter adapter, VideoData data, BaseViewHolder holder, ImageButton checkBox) {
        this.adapter = adapter;
        this.data = data;
        this.holder = holder;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View view) {
        VideoData videoData = this.data;
        // The toggle changes the shared item, so its state remains after the cell is rebound. For
        // example, a tap on an unselected item selects it and shows the mask.
        videoData.setSelected(!videoData.isSelected());
        this.holder.setVisible(R.id.viewMask, this.data.isSelected());
        if (this.data.isSelected()) {
            this.checkBox.setImageDrawable(ContextCompat.getDrawable(this.adapter.context, R.drawable.checkbox_selected));
        } else {
            this.checkBox.setImageDrawable(ContextCompat.getDrawable(this.adapter.context, R.drawable.checkbox_unselect));
        }

        // Both values are copied onto the item before posting. A holder that is no longer bound
        // yields position -1, and the event still goes out with that value.
        this.data.setGroupIndex(this.adapter.groupIndex);
        this.data.setPosition(this.holder.getAdapterPosition());
        EventBus.getDefault().post(this.data);
    }
}
