package app.recovery.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.bean.VideoData;

import java.io.File;

import app.common.AppUtils;

public class ShareClickListener implements View.OnClickListener {
    public final VideoAlbumAdapter albumAdapter;
    public final BaseViewHolder holder;
    public final VideoData model;

    public ShareClickListener(VideoAlbumAdapter albumAdapter, BaseViewHolder holder, VideoData model) {
        this.albumAdapter = albumAdapter;
        this.holder = holder;
        this.model = model;
    }

    @Override
    public void onClick(View view) {
        int position = holder.getAdapterPosition();
        // A negative position means the holder no longer has a row, so the tap is ignored.
        if (position < 0) return;

        Context context = albumAdapter.context;
        String path = model.getPath();
        // A null or empty path skips sharing entirely and shows nothing to the user.
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            AppUtils.prepareFileShare();
            Intent intent = new Intent(Intent.ACTION_SEND);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the adapter's context is
            // not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.setType("video/*");
            context.startActivity(intent);
        }
    }
}
