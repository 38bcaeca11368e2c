package app.recovery.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.bean.AudioData;

import java.io.File;

import app.common.AppUtils;

public class AudioShareListener implements View.OnClickListener {
    public final AudioAlbumAdapter adapter;
    public final BaseViewHolder holder;
    public final AudioData data;

    public AudioShareListener(AudioAlbumAdapter adapter, BaseViewHolder holder, AudioData data) {
        this.adapter = adapter;
        this.holder = holder;
        this.data = data;
    }

    @Override
    public void onClick(View view) {
        // A negative position means the row is being removed or is unbound, so the tap is ignored.
        if (this.holder.getAdapterPosition() >= 0) {
            Context context = this.adapter.context;
            String path = this.data.getPath();
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                // Called before the file Uri is built. The file Uri is then put in EXTRA_STREAM.
                AppUtils.prepareFileShare();
                Intent intent = new Intent(Intent.ACTION_SEND);
                // NEW_TASK lets startActivity succeed even when the stored context is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                intent.setType("audio/*");
                context.startActivity(intent);
            }

        }
    }
}
