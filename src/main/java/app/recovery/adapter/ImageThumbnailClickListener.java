/*
 * Makes a tap on an image cell's thumbnail act like a tap on its checkbox. It toggles the item's
 * selection, syncs the mask and checkbox image, stamps the group index and position, and posts the
 * item object on the default EventBus.
 */
package app.recovery.adapter;

import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.ImageData;

import org.greenrobot.eventbus.EventBus;

public class ImageThumbnailClickListener implements View.OnClickListener {
    public final ImageDataAdapter adapter;
    public final ImageData data;
    public final BaseViewHolder holder;
    public final ImageButton checkBox;

    public ImageThumbnailClickListener(ImageDataAdapter adapter, ImageData data, BaseViewHolder holder, ImageButton checkBox) {
        this.adapter = adapter;
        this.data = data;
        this.holder = holder;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View view) {
        ImageData imageData = this.data;
        // The selection state is kept on the shared item, so a rebind reflects it. For example, a
        // selected item tapped once becomes unselected and its mask is hidden.
        imageData.setSelected(!imageData.isSelected());
        this.holder.setVisible(R.id.viewMask, this.data.isSelected());
        if (this.data.isSelected()) {
            this.checkBox.setImageDrawable(ContextCompat.getDrawable(this.adapter.context, R.drawable.checkbox_selected));
        } else {
            this.checkBox.setImageDrawable(ContextCompat.getDrawable(this.adapter.context, R.drawable.checkbox_unselect));
        }

        // Set just before posting so the event object carries them. The group index is -1 until
        // the group adapter assigns it, and the position is -1 for an unbound holder.
        this.data.setGroupIndex(this.adapter.groupIndex);
        this.data.setPosition(this.holder.getAdapterPosition());
        EventBus.getDefault().post(this.data);
    }
}
