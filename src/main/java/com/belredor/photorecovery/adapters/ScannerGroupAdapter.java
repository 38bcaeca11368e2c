package com.belredor.photorecovery.adapters;

import android.app.Activity;
import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.ImageData;
import com.belredor.photorecovery.bean.ImageGroup;

import java.util.List;

/**
 * Outer list of image groups. Each group shows a date title over a nested 4-column grid of its
 * images.
 */
public class ScannerGroupAdapter extends BaseQuickAdapter<ImageGroup, BaseViewHolder> {

    private Context context;
    private int NONE_STICKY_VIEW = 1;
    private int FIRST_STICKY_VIEW = 2;
    private int HAS_STICKY_VIEW = 3;
    private ScannerImageAdapter scannerImageAdapter;


    public ScannerGroupAdapter(Activity context, List<ImageGroup> data) {
        super(R.layout.adapter_image_group, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder holder, ImageGroup item) {
        holder.setText(R.id.tvGroupDate, item.getKey());
        // A new child adapter is made on every bind, and the field keeps only the latest one.
        scannerImageAdapter = new ScannerImageAdapter(context, null);
        RecyclerView recyclerView = holder.getView(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        recyclerView.setAdapter(scannerImageAdapter);
        scannerImageAdapter.setNewInstance(item.getImageDataList());
        // The group's position is carried in each selection event posted by the child.
        scannerImageAdapter.setGroupIndex(holder.getAdapterPosition());

        // put the sticky title view to adapter
        if (holder.getLayoutPosition() == 0) {
            holder.itemView.setTag(FIRST_STICKY_VIEW);
        } else {
            holder.itemView.setTag(HAS_STICKY_VIEW);
        }
        holder.itemView.setContentDescription(item.getKey());

    }

    /**
     * Clears the backing list without any notify call.
     */
    public void removeAll(){
        getData().clear();
    }

    /**
     * Clears the selected flag and takes the image out of its group without any notify call. gPos
     * is not read: items picked by select-all carry no group index.
     */
    public void removeByElement(int gPos, ImageData imageData){
        imageData.setSelected(false);
        for (ImageGroup group : getData()) group.getImageDataList().remove(imageData);
    }

    /**
     * Takes the image at position out of group gPos and redraws that group.
     */
    public void removeByPosition(int gPos, int position){
        getData().get(gPos).getImageDataList().remove(position);
        notifyItemChanged(gPos);
    }
}
