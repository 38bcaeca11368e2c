/*
 * Lets a tap on a video cell's thumbnail do what the checkbox listener does. It flips the item's
 * selection, syncs the mask and checkbox image from the new flag, stamps the group index from
 * VideoListAdapter and the current adapter position, and posts the item on the default EventBus.
 */
package app.recovery.adapter;

import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.VideoData;

import org.greenrobot.eventbus.EventBus;

public class VideoThumbnailClickListener implements View.OnClickListener {
    public final VideoListAdapter adapter;
    public final VideoData data;
    public final BaseViewHolder holder;
    public final ImageButton checkBox;

    public VideoThumbnailClickListener(VideoListAdapter adapter, VideoData data, BaseViewHolder holder, ImageButton checkBox) {
        this.adapter = adapter;
        this.data = data;
        this.holder = holder;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View view) {
        VideoData videoData = this.data;
        // Toggled on the item object, so two taps restore the original state and the shown visuals
        // follow the flag every time.
        videoData.setSelected(!videoData.isSelected());
        this.holder.setVisible(R.id.viewMask, this.data.isSelected());
        if (this.data.isSelected()) {
            this.checkBox.setImageDrawable(ContextCompat.getDrawable(this.adapter.context, R.drawable.checkbox_selected));
        } else {
            this.checkBox.setImageDrawable(ContextCompat.getDrawable(this.adapter.context, R.drawable.checkbox_unselect));
        }

        // The position is -1 when the holder is unbound. Both are set before publishing.
        this.data.setGroupIndex(this.adapter.groupIndex);
        this.data.setPosition(this.holder.getAdapterPosition());
        // The item itself is the event, so subscribers see its updated selected flag, group index
        // and position together.
        EventBus.getDefault().post(this.data);
    }
}
