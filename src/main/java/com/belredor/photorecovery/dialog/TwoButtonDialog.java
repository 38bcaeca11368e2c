/*
 * Shows a confirmation dialog with a top title, a title, and negative and positive text buttons,
 * plus a native ad template loaded with the Google Mobile Ads AdLoader. The setters only store
 * text and listeners; onCreate copies them into the views once, so they must be called before the
 * dialog is first shown. The dialog cannot be cancelled by back or outside taps, and a button
 * click only calls its listener without dismissing. Each onStop requests a new ad for the next
 * showing.
 */
package com.belredor.photorecovery.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.utils.Config;

public class TwoButtonDialog extends Dialog {
    private String TAG = "FRED_"+TwoButtonDialog.class.getSimpleName();
    private TextView tvTitle;
    private TextView tvNegative;
    private TextView tvPositive;
    private String tvTitleTxt;
    private String tvNegativeTxt;
    private String tvPositiveTxt;
    private NegativeClickListener onNegativeClickListener;
    private PositiveClickListener onPositiveClickListener;
    private Context mContext;
    private TextView topTitle;
    private String topTitleTxt;
    TemplateView my_template;
    AdLoader adLoader;
    public TwoButtonDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_2_button);
        topTitle = findViewById(R.id.topTitle);
        tvTitle = findViewById(R.id.tv_title);
        tvNegative = findViewById(R.id.tv_negative);
        tvPositive = findViewById(R.id.tv_positive);
        my_template = findViewById(R.id.my_template);

        // A null field keeps the text defined in the layout.
        if (topTitleTxt != null) {
            topTitle.setText(topTitleTxt);
        }
        if (tvTitleTxt != null) {
            tvTitle.setText(tvTitleTxt);
        }
        if (tvNegativeTxt != null) {
            tvNegative.setText(tvNegativeTxt);
        }
        if (tvPositiveTxt != null) {
            tvPositive.setText(tvPositiveTxt);
        }
        // The listeners must be set with setNegative and setPositive before the user can click,
        // since they are called without a null check.
        tvNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNegativeClickListener.onClick();
            }
        });
        tvPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositiveClickListener.onClick();
            }
        });

        //设置窗口属性
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        // The window spans the full screen width, centred.
        layoutParams.width = mContext.getResources().getDisplayMetrics().widthPixels;
        getWindow().setAttributes(layoutParams);
        // With both disabled, only code such as a listener calling dismiss closes the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        MobileAds.initialize(mContext);
        loadBannerAd();
    }

    /**
     * Despite the name, this loads a native ad into the template view. It does nothing when
     * Config.value_native_ad_removed is set.
     */
    private void loadBannerAd() {
        if (Config.value_native_ad_removed) return;
        String unitId = mContext.getString(R.string.dialog_02);
        AdLoader.Builder builder = new AdLoader.Builder(mContext, unitId);
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                ColorDrawable mainBackgroundColor = new ColorDrawable(mContext.getResources().getColor(R.color.white));
                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(mainBackgroundColor).build();
                // Looks up the same view as my_template by its id.
                TemplateView templateView = findViewById(R.id.my_template);
                templateView.setStyles(styles);
                templateView.setNativeAd(nativeAd);
                my_template.setVisibility(View.VISIBLE);
            }
        });
        adLoader = builder.build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }
    @Override
    protected void onStart() {
        super.onStart();
        Log.e(TAG,"onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG,"onStop");
        // Requests a new ad on each stop so a fresh one can be loaded for the next showing.
        loadBannerAd();
    }

    /**
     * Overloads Dialog's setTitle(CharSequence) for String arguments. It stores text for tv_title
     * instead of setting the window title, and it has effect only before onCreate.
     */
    public void setTitle(String txt){
        tvTitleTxt = txt;
    }
    public void setTopTitle(String txt){
        topTitleTxt = txt;
    }
    public void setNegative(String txt, NegativeClickListener listener){
        tvNegativeTxt = txt;
        onNegativeClickListener = listener;
    }

    public void setPositive(String txt, PositiveClickListener listener){
        tvPositiveTxt = txt;
        onPositiveClickListener = listener;
    }

    public interface NegativeClickListener{
        void onClick();
    }
    public interface PositiveClickListener{
        void onClick();
    }

}
