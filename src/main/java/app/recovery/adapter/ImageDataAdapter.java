package app.recovery.adapter;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.ImageData;

import java.io.File;
import java.util.List;

/**
 * Grid cell adapter for one group's image items. groupIndex stays -1 until the owning group
 * adapter assigns it.
 */
public class ImageDataAdapter extends f.f.a.b.a.a {
    public Context context;
    public int groupIndex = -1;

    public ImageDataAdapter(Context context, List<ImageData> dataList) {
        // The list argument is not used, and the base adapter starts with null.
        super(R.layout.adapter_image_data, null);
        this.context = context;
    }

    @Override
    public void l(BaseViewHolder holder, Object item) {
        ImageData data = (ImageData) item;
        ImageView imageView = holder.getView(R.id.imageView);
        ImageButton checkBox = holder.getView(com.karumi.dexter.R.id.checkbox);

        File file = new File(data.getPath());

        holder.setText(R.id.tvFileFormat, data.getExt());
        holder.setText(R.id.tvFileLength, data.getSize());

        f.e.a.q.f_2 options = (f.e.a.q.f_2) new f.e.a.q.f_2().h(100, 100).d(f.e.a.m.u.k_2.a_4).e(f.e.a.m.b.PREFER_RGB_565);
        f.e.a.b.d(context).l(data.getPath()).a(options).B(0.5f).y(imageView);
        // Both the checkbox and the mask are set from the item on every bind, since a recycled
        // cell may still show the previous item's selection.
        if (data.isSelected()) {
            checkBox.setImageDrawable(e.i.c.a.c(context, R.drawable.checkbox_selected));
        } else {
            checkBox.setImageDrawable(e.i.c.a.c(context, R.drawable.checkbox_unselect));
        }
        holder.setVisible(R.id.viewMask, data.isSelected());

        // Both listeners share this checkbox, so either one can update its image.
        checkBox.setOnClickListener(new ImageSelectListener(this, data, holder, checkBox));
        imageView.setOnClickListener(new ImageThumbnailClickListener(this, data, holder, checkBox));
    }
}
