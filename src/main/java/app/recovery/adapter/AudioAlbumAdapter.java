package app.recovery.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.AudioData;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

/**
 * Row adapter for saved audio. audioList holds the same list reference that is passed to the base
 * constructor.
 */
public class AudioAlbumAdapter extends f.f.a.b.a.a {
    public Context context;
    public List<AudioData> audioList;
    public String tag = "FRED_AudioAlbumAdapter";

    public AudioAlbumAdapter(Context context, List<AudioData> data) {
        super(R.layout.adapter_audio_album_item, data);
        this.context = context;
        this.audioList = data;
    }

    @Override
    public void l(BaseViewHolder holder, Object item) {
        AudioData data = (AudioData) item;
        ImageView img = holder.getView(R.id.img);
        ImageView btn_del = holder.getView(R.id.btn_del);
        ImageView btn_share = holder.getView(R.id.btn_share);

        // Load the placeholder drawable, keyed by app version and night mode
        f.e.a.i_2 requestManager = f.e.a.b.d(this.context);
        Integer drawableId = R.drawable.bg_details_info;
        f.e.a.h_2 baseBuilder = new f.e.a.h_2(requestManager.d, requestManager, Drawable.class, requestManager.e_3);
        f.e.a.h_2 builder = baseBuilder.z(drawableId);
        Context glideContext = baseBuilder.D;
        int signatureConstant = f.e.a.r.a.d;
        ConcurrentMap<String, f.e.a.m.m> signatureCache = f.e.a.r.b.a;
        String packageName = glideContext.getPackageName();
        f.e.a.m.m versionSignature = f.e.a.r.b.a.get(packageName);
        // Signatures are cached per package name, so the package lookup runs once per process.
        if (versionSignature == null) {
            PackageInfo packageInfo;
            try {
                packageInfo = glideContext.getPackageManager().getPackageInfo(glideContext.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                glideContext.getPackageName();
                packageInfo = null;
            }
            // If the package cannot be found, a random UUID is used, which gives a key unique to
            // this process.
            String version = packageInfo != null ? String.valueOf(packageInfo.versionCode) : UUID.randomUUID().toString();
            f.e.a.r.d_2 versionKey = new f.e.a.r.d_2(version);
            // When two binds race, putIfAbsent keeps the first key and the other bind adopts the
            // stored one.
            versionSignature = f.e.a.r.b.a.putIfAbsent(packageName, versionKey);
            if (versionSignature == null) {
                versionSignature = versionKey;
            }
        }
        // These are the night-mode bits of uiMode (0x10 for no, 0x20 for yes), so light and dark
        // placeholders get separate keys.
        int nightMode = glideContext.getResources().getConfiguration().uiMode & 0x30;
        f.e.a.r.a resourceSignature = new f.e.a.r.a(nightMode, versionSignature);
        f.e.a.q.a signedRequest = builder.a((f.e.a.q.f_2) new f.e.a.q.f_2().l(resourceSignature));
        f.e.a.q.a scaledRequest = signedRequest.p(f.e.a.m.w.c.l.a, new f.e.a.m.w.c.q());
        scaledRequest.B = true;
        ((f.e.a.h_2) scaledRequest).y(img);


        // Listeners are recreated on every bind, because holders are recycled and must not keep a
        // previous row's item.
        btn_del.setOnClickListener(new AudioDeleteListener(this, holder, data));
        btn_share.setOnClickListener(new AudioShareListener(this, holder, data));
        img.setOnClickListener(new AudioPreviewListener(this, holder, data));

    }

}
