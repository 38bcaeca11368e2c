/*
 * Lists groups of images, with each row showing the group key above a nested 4-column grid. Each
 * bind builds a new ImageDataAdapter with the group's list and then records the row's position in
 * it. The selection listeners attach that position to every item they post.
 */
package app.recovery.adapter;

import android.app.Activity;
import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.ImageGroup;

import java.util.List;

/**
 * Image Group Adapter
 */
public class ImageGroupAdapter extends BaseQuickAdapter<ImageGroup, BaseViewHolder> {
    public Context context;
    public int firstItemTag = 2;
    public int otherItemTag = 3;
    public ImageDataAdapter imageAdapter;

    public ImageGroupAdapter(Activity activity, List<ImageGroup> data) {
        super(R.layout.adapter_image_group, null);
        this.context = activity;
    }

    @Override
    public void convert(BaseViewHolder holder, ImageGroup group) {
        holder.setText(R.id.tvGroupDate, group.getKey());
        // A new child adapter is made on every bind, so this field ends up pointing at whichever
        // group was bound last.
        imageAdapter = new ImageDataAdapter(context, null);
        RecyclerView recyclerView = holder.getView(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        recyclerView.setAdapter(imageAdapter);
        imageAdapter.setNewInstance(group.getImageDataList());
        // Assigned after the data is set. The child adapter holds -1 until this line runs, and it
        // also gets -1 when the holder has no adapter position.
        imageAdapter.groupIndex = holder.getAdapterPosition();

        int i = holder.getLayoutPosition();
        // The first layout row is tagged 2 and all later rows 3, so tag readers can tell the first
        // group apart from the rest.
        if (i == 0) {
            holder.itemView.setTag(firstItemTag);
        } else {
            holder.itemView.setTag(otherItemTag);
        }
        holder.itemView.setContentDescription(group.getKey());
    }
}
