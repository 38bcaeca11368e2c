/*
 * Binds each audio item of a flat album list to a row with an image and delete and share buttons.
 * Every bind draws the same fixed drawable into the image instead of anything taken from the item.
 * It then attaches new delete, share and preview listeners that hold this adapter, the holder and
 * the item. The delete listener removes rows through audioList, and the share and preview
 * listeners use the stored context.
 */
package app.recovery.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.AudioData;

import java.util.List;

public class AudioAlbumAdapter extends BaseQuickAdapter<AudioData, BaseViewHolder> {
    public Context context;
    /**
     * Set in the constructor to the same list reference given to the base adapter, so that the
     * delete listener can remove entries by adapter position.
     */
    public List<AudioData> audioList;
    public String tag = "FRED_AudioAlbumAdapter";

    public AudioAlbumAdapter(Context context, List<AudioData> data) {
        super(R.layout.adapter_audio_album_item, data);
        this.context = context;
        this.audioList = data;
    }

    @Override
    public void convert(BaseViewHolder holder, AudioData data) {
        ImageView img = holder.getView(R.id.img);
        ImageView btn_del = holder.getView(R.id.btn_del);
        ImageView btn_share = holder.getView(R.id.btn_share);

        // Load the placeholder drawable
        Glide.with(this.context).load(R.drawable.bg_details_info).fitCenter().into(img);


        btn_del.setOnClickListener(new AudioDeleteListener(this, holder, data));
        btn_share.setOnClickListener(new AudioShareListener(this, holder, data));
        img.setOnClickListener(new AudioPreviewListener(this, holder, data));

    }

}
