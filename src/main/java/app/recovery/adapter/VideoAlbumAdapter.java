package app.recovery.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.VideoData;

import java.util.List;

/**
 * Album rows of videos, each with a thumbnail, a delete button and a share button. videoList is
 * the same list object passed to super, and DeleteClickListener removes entries from it by
 * position.
 */
public class VideoAlbumAdapter extends f.f.a.b.a.a {
    public String tag = "ALEX_VideoAlbumAdapter";
    public Context context;
    public List<VideoData> videoList;

    public VideoAlbumAdapter(Context context, List<VideoData> videoList) {
        super(R.layout.adapter_video_album_item, videoList);
        this.context=context;
        this.videoList=videoList;
    }

    @Override
    public void l(BaseViewHolder holder, Object o) {
        VideoData item = (VideoData) o;
        ImageView ivThumbnail = holder.getView(R.id.img);
        ImageView btnDel = holder.getView(R.id.btn_del);
        ImageView btnShare = holder.getView(R.id.btn_share);

        // Load the thumbnail into the ImageView
        f.e.a.b.d(context).l(item.getPath()).a(new f.e.a.q.f_2().h(100, 100).d(f.e.a.m.u.k_2.a_4).e(f.e.a.m.b.PREFER_RGB_565)).B(0.8f).y(ivThumbnail);

        // Set click listener for delete button
        btnDel.setOnClickListener(new DeleteClickListener(this, holder, item));

        // Set click listener for share button
        btnShare.setOnClickListener(new ShareClickListener(this, holder, item));

        // Set click listener for image preview
        ivThumbnail.setOnClickListener(new PreviewClickListener(this, holder, item));
    }
}
