/*
 * Binds each VideoGroup as a row showing its key above a nested four-column grid of its videos.
 * Each bind builds a fresh ScannerVideoAdapter and gives it the group's list. It also passes the
 * row's adapter position as the group index, so selection events posted from the grid name their
 * group. Rows are tagged by layout position and given the key as their content description.
 */
package com.belredor.photorecovery.adapters;

import android.app.Activity;
import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.VideoData;
import com.belredor.photorecovery.bean.VideoGroup;

import java.util.List;

public class ScannerVideoGroupAdapter extends BaseQuickAdapter<VideoGroup, BaseViewHolder> {
    private Context context;
    private ScannerVideoAdapter scannerVideoAdapter;
    private int NONE_STICKY_VIEW = 1;
    private int FIRST_STICKY_VIEW = 2;
    private int HAS_STICKY_VIEW = 3;

    public ScannerVideoGroupAdapter(Activity context, List<VideoGroup> mVideoGroupList) {
        super(R.layout.adapter_video_group,  mVideoGroupList);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, VideoGroup item) {
        helper.setText(R.id.tvGroupDate, item.getKey());
        // A new child adapter is made for every bind; the field holds only the one bound last.
        scannerVideoAdapter = new ScannerVideoAdapter(context, null);

        RecyclerView recyclerView = helper.getView(R.id.recyclerView);
        GridLayoutManager recyclerviewLayoutManager = new GridLayoutManager(this.context, 4);
        recyclerView.setLayoutManager(recyclerviewLayoutManager);
        recyclerView.setAdapter(scannerVideoAdapter);

        scannerVideoAdapter.setNewInstance(item.getVideoDataList());
        // The row's adapter position becomes the group index that each video carries in its
        // EventBus post.
        scannerVideoAdapter.setGroupIndex(helper.getAdapterPosition());

        // Tag 2 marks the row at layout position 0 and tag 3 every later row, so code reading
        // itemView tags can tell the first group apart.
        if (helper.getLayoutPosition() == 0) {
            helper.itemView.setTag(FIRST_STICKY_VIEW);
        } else {
            helper.itemView.setTag(HAS_STICKY_VIEW);
        }
        helper.itemView.setContentDescription(item.getKey());
    }

    public void removeAll() {
        getData().clear();
    }

    public void removeByElement(final int groupIndex, final VideoData videoData) {
        videoData.setSelected(false);
    }

}
