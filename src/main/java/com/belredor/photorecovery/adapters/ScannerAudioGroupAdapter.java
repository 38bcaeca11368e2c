/*
 * Lists audio scan results in groups, one row per group key, each with a nested four-column grid.
 * convert sets the key as title, creates a new ScannerAudioAdapter for the group's audio list, and
 * passes it the row position as group index. Each row is tagged as first or later for the
 * sticky-title logic, and its content description carries the key.
 */
package com.belredor.photorecovery.adapters;

import android.app.Activity;
import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.AudioData;
import com.belredor.photorecovery.bean.AudioGroup;

import java.util.List;

public class ScannerAudioGroupAdapter extends BaseQuickAdapter<AudioGroup, BaseViewHolder> {

    private Context context;
    private int NONE_STICKY_VIEW = 1;
    private int FIRST_STICKY_VIEW = 2;
    private int HAS_STICKY_VIEW = 3;
    /**
     * Holds only the child adapter from the most recent bind, because convert replaces it for
     * every row.
     */
    private ScannerAudioAdapter scannerAudioAdapter;


    public ScannerAudioGroupAdapter(Activity context, List<AudioGroup> data) {
        super(R.layout.adapter_audio_group, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder holder, AudioGroup item) {
        holder.setText(R.id.tvGroupDate, item.getKey());
        // A fresh child adapter per bind, so a recycled row never keeps the previous group's
        // items.
        scannerAudioAdapter = new ScannerAudioAdapter(context, null);
        RecyclerView recyclerView = holder.getView(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        recyclerView.setAdapter(scannerAudioAdapter);
        scannerAudioAdapter.setNewInstance(item.getAudioDataList());
        // This index is what the child later copies into clicked items, which links each selection
        // event to its group row.
        scannerAudioAdapter.setGroupIndex(holder.getAdapterPosition());

        // put the sticky title view to adapter
        if (holder.getLayoutPosition() == 0) {
            holder.itemView.setTag(FIRST_STICKY_VIEW);
        } else {
            holder.itemView.setTag(HAS_STICKY_VIEW);
        }
        holder.itemView.setContentDescription(item.getKey());

    }

    /**
     * Empties the backing list without notifying, so the caller must refresh the view.
     */
    public void removeAll(){
        getData().clear();
    }

    /**
     * Only clears the selected flag: gPos is not read, and the item stays in its group's list.
     */
    public void removeByElement(int gPos, AudioData audioData){
        audioData.setSelected(false);
    }

}
