/*
 * Shows video groups as rows, each with a date heading and a nested four-column grid. The grid's
 * VideoListAdapter is created anew on every bind and filled with that group's videos.
 */
package app.recovery.adapter;

import android.app.Activity;
import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.VideoGroup;

import java.util.List;

public class VideoGroupAdapter extends BaseQuickAdapter<VideoGroup, BaseViewHolder> {
    /**
     * Tag values set on row views: the row at layout position 0 gets headerTag 2, and every other
     * row gets itemTag 3.
     */
    public int headerTag = 2;
    public int itemTag = 3;
    public Context context;
    /**
     * Points at the adapter made by the most recent convert call, so it refers to whichever group
     * was bound last.
     */
    public VideoListAdapter videoAdapter;

    public VideoGroupAdapter(Activity context, List<VideoGroup> videoGroupList) {
        // Starts with no rows; the list argument is neither passed on nor stored.
        super(R.layout.adapter_video_group, null);
        this.context=context;
    }

    @Override
    public void convert(BaseViewHolder helper, VideoGroup item) {
        helper.setText(R.id.tvGroupDate, item.getKey());

        videoAdapter = new VideoListAdapter(context, null);
        RecyclerView recyclerView = (RecyclerView) helper.getView(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        recyclerView.setAdapter(videoAdapter);

        videoAdapter.setNewInstance(item.getVideoDataList());
        // This is the group's adapter position at bind time, or -1 if the holder has none.
        videoAdapter.groupIndex=helper.getAdapterPosition();

        if (helper.getLayoutPosition() == 0) {
            helper.itemView.setTag(headerTag);
        } else {
            helper.itemView.setTag(itemTag);
        }

        helper.itemView.setContentDescription(item.getKey());
    }
}
