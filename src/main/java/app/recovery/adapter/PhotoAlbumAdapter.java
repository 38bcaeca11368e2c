package app.recovery.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.ImageData;

import java.util.List;

/**
 * Row adapter for saved images. imageList holds the same list reference that is passed to the base
 * constructor.
 */
public class PhotoAlbumAdapter extends f.f.a.b.a.a {
    public Context context;
    public List<ImageData> imageList;
    public String tag = "FRED_PhotoAlbumAdapter";

    public PhotoAlbumAdapter(Context context, List<ImageData> data) {
        super(R.layout.adapter_photo_album_item, data);
        this.context = context;
        this.imageList = data;
    }

    @Override
    public void l(BaseViewHolder holder, Object item) {
        ImageData data = (ImageData) item;
        ImageView img = holder.getView(R.id.img);
        ImageView btn_del = holder.getView(R.id.btn_del);
        ImageView btn_share = holder.getView(R.id.btn_share);

        // PREFER_RGB_565 asks for 2-byte pixels instead of 4, halving bitmap memory. A 100x100
        // bitmap takes 20,000 bytes rather than 40,000.
        f.e.a.q.f_2 options50 = (f.e.a.q.f_2) new f.e.a.q.f_2().h(100, 100).d(f.e.a.m.u.k_2.a_4).e(f.e.a.m.b.PREFER_RGB_565);
        f.e.a.b.d(this.context).l(data.getPath()).a(options50).B(0.8f).y(img);


        // Listeners are recreated on every bind, because holders are recycled and must not keep a
        // previous row's item.
        btn_del.setOnClickListener(new PhotoDeleteListener(this, holder, data));
        btn_share.setOnClickListener(new PhotoShareListener(this, holder, data));
        img.setOnClickListener(new PhotoPreviewListener(this, holder, data));

    }

}
