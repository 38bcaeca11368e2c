/*
 * Handles a tap on an image cell's checkbox. It flips the item's selected flag, shows or hides the
 * mask and swaps the checkbox image. It then stamps the group index and position on the item and
 * posts the item on the default EventBus.
 */
package app.recovery.adapter;

import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.ImageData;

import org.greenrobot.eventbus.EventBus;

public class ImageSelectListener implements View.OnClickListener {
    public final ImageDataAdapter adapter;
    public final ImageData data;
    public final BaseViewHolder holder;
    public final ImageButton checkBox;

    public ImageSelectListener(ImageDataAdapter adapter, ImageData data, BaseViewHolder holder, ImageButton checkBox) {
        this.adapter = adapter;
        this.data = data;
        this.holder = holder;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View view) {
        ImageData imageData = this.data;
        // The flag lives on the item object, so ImageDataAdapter shows the same state when the
        // cell is rebound.
        imageData.setSelected(!imageData.isSelected());
        this.holder.setVisible(R.id.viewMask, this.data.isSelected());
        if (this.data.isSelected()) {
            this.checkBox.setImageDrawable(ContextCompat.getDrawable(this.adapter.context, R.drawable.checkbox_selected));
        } else {
            this.checkBox.setImageDrawable(ContextCompat.getDrawable(this.adapter.context, R.drawable.checkbox_unselect));
        }

        // These two fields let a subscriber locate the item as group row and cell. For an unbound
        // holder the position is -1, and an unassigned groupIndex is -1 too.
        this.data.setGroupIndex(this.adapter.groupIndex);
        this.data.setPosition(this.holder.getAdapterPosition());
        EventBus.getDefault().post(this.data);
    }
}
