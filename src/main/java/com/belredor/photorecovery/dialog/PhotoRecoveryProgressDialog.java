/*
 * Shows a scan-progress dialog: a percentage bar and status text, plus two native ad slots, one
 * filled through the Google Mobile Ads AdLoader and one through the ATNative loader. onCreate
 * finds the views, starts the Google ad load, creates the ATNative loader and a reusable ad view,
 * and makes a single-thread executor. Each onStart submits a fresh ScannerImageLoadingRunnable
 * that posts messages to the main-thread handler, which animates the "loading" text. updProgress
 * then clears that runnable's flag and shows the real progress. onStop resets the bar and text and
 * starts new loads for both ad slots.
 */
package com.belredor.photorecovery.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.nativead.api.ATNative;
import com.anythink.nativead.api.ATNativeAdView;
import com.anythink.nativead.api.ATNativeDislikeListener;
import com.anythink.nativead.api.ATNativeEventListener;
import com.anythink.nativead.api.ATNativeNetworkListener;
import com.anythink.nativead.api.NativeAd;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.asynctask.ScannerImageLoadingRunnable;
import com.belredor.photorecovery.utils.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PhotoRecoveryProgressDialog extends ProgressDialog {
    private String TAG = "FRED_" + PhotoRecoveryProgressDialog.class.getSimpleName();
    private ProgressBar dialog_progress;
    private TextView dialog_txt;
    private Context mContext;
    TemplateView my_template;
    AdLoader adLoader;
    ScannerImageLoadingRunnable scannerImageLoadingRunnable;
    Executor executor;
    FrameLayout adContainer;
    /**
     * Created in onCreate; onStart and showNativeAd read it without a null check in onStart, so
     * onCreate must have run first.
     */
    ATNative atNatives;

    /**
     * One ad view is reused across showings: it is cleared and re-rendered each time rather than
     * recreated.
     */
    ATNativeAdView anyThinkNativeAdView;
    NativeAd mNativeAd;
    /**
     * Set only by loadNativeAd_topon, and used by showNativeAd as the layout size when the ad view
     * is first added to adContainer.
     */
    int adViewWidth;
    int adViewHeight;
    /**
     * Bound to the main looper so messages posted from the executor's thread can touch dialog_txt
     * safely on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 7000: loading animation tick from the scanner runnable
            if (msg.what == 7000) {
                // Steps 1 to 3 give one, two or three dots, padded with spaces to three characters
                // so the text keeps its width; any other step leaves the text unchanged.
                int step = msg.arg1;
                switch (step) {
                    case 1:

                        dialog_txt.setText(mContext.getString(R.string.loading) + "·  ");
                        break;
                    case 2:

                        dialog_txt.setText(mContext.getString(R.string.loading) + "·· ");
                        break;
                    case 3:

                        dialog_txt.setText(mContext.getString(R.string.loading) + "···");
                        break;
                }
            }
        }
    };
    public PhotoRecoveryProgressDialog(Context context){
        super(context);
        this.mContext = context;
    }

    /**
     * Needs onCreate for the views and onStart for scannerImageLoadingRunnable. It clears the flag
     * that onStart set, then replaces the loading text with the path and count.
     */
    public void updProgress(int progress, String path, String found_file_txt){
        if (dialog_progress.getVisibility() != View.VISIBLE) {
            dialog_progress.setVisibility(View.VISIBLE);
        }
        scannerImageLoadingRunnable.setFlag(false);
        dialog_progress.setProgress(progress);
        // For path "/DCIM" and found_file_txt "12" the text reads "/DCIM (12) " followed by the
        // info_1 string.
        String path_progress_txt = "%s (%s) "+mContext.getString(R.string.info_1);
        dialog_txt.setText(String.format(path_progress_txt,path, found_file_txt));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        my_template = findViewById(R.id.my_template);
        dialog_progress = findViewById(R.id.dialog_progress);
        dialog_txt = findViewById(R.id.dialog_txt);
        // A max of 100 makes the progress passed to updProgress a percentage.
        dialog_progress.setMax(100);
        MobileAds.initialize(mContext);
        loadNativeAd();
        adContainer = findViewById(R.id.ad_container);
        // The load callbacks only log, so a newly loaded ad is not shown here; it is shown by the
        // next onStart that finds it ready.
        atNatives = new ATNative(mContext, Config.TopOn_native_01, new ATNativeNetworkListener() {
            @Override
            public void onNativeAdLoaded() {
                Log.e(TAG,"onNativeAdLoaded ****************");
            }

            @Override
            public void onNativeAdLoadFail(AdError adError) {

                Log.e(TAG,"onNativeAdLoadFail:  XXXXXXXXXXXXXXXXXXX" + adError.getFullErrorInfo());
            }
        });

        if (anyThinkNativeAdView == null) {
            anyThinkNativeAdView = new ATNativeAdView(mContext);
        }
        // With one thread, runnables from successive onStart calls run one at a time in the order
        // submitted.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns without showing anything when the loader is missing, the removal flag is set, or no
     * ad is ready yet.
     */
    public void showNativeAd() {
        if (atNatives == null) {
            Log.e(TAG,"showNativeAd atNatives is null");
            return;
        }
        if (Config.value_topon_native_ad_removed) {
            Log.e(TAG,"showNativeAd value_topon_native_ad_removed:"+Config.value_topon_native_ad_removed);
            return;
        }

        NativeAd nativeAd = atNatives.getNativeAd();
        if (nativeAd == null){
            Log.e(TAG,"nativeAd IS NULL");
            return;
        }

        if (nativeAd != null) {
            Log.e(TAG,"showNativeAd");
            if (anyThinkNativeAdView != null) {
                // Clears the previous render first. The view is added to adContainer only when it
                // has no parent, so later showings reuse the attached view.
                anyThinkNativeAdView.removeAllViews();
                if (anyThinkNativeAdView.getParent() == null) {
                    adContainer.addView(anyThinkNativeAdView, new FrameLayout.LayoutParams(adViewWidth, adViewHeight));
                } else {
                    Log.e(TAG,"showNativeAd  anyThinkNativeAdView.getParent()  is null");
                }
            } else {
                Log.e(TAG,"showNativeAd  anyThinkNativeAdView  is null");
            }
            mNativeAd = nativeAd;
            mNativeAd.setNativeEventListener(new ATNativeEventListener() {
                @Override
                public void onAdImpressed(ATNativeAdView view, ATAdInfo entity) {
                    Log.e(TAG,"native ad onAdImpressed:\n" + entity.toString());
                }

                @Override
                public void onAdClicked(ATNativeAdView view, ATAdInfo entity) {
                    Log.e(TAG,"native ad onAdClicked:\n" + entity.toString());

                }

                @Override
                public void onAdVideoStart(ATNativeAdView view) {
                    Log.e(TAG,"native ad onAdVideoStart");

                }

                @Override
                public void onAdVideoEnd(ATNativeAdView view) {
                    Log.e(TAG,"native ad onAdVideoEnd");

                }

                @Override
                public void onAdVideoProgress(ATNativeAdView view, int progress) {
                    Log.e(TAG,"native ad onAdVideoProgress:" + progress);

                }
            });

            mNativeAd.setDislikeCallbackListener(new ATNativeDislikeListener() {
                @Override
                public void onAdCloseButtonClick(ATNativeAdView view, ATAdInfo entity) {
                    Log.e(TAG,"native ad onAdCloseButtonClick");

                    // Detaching the view here means its parent is null again, so the next
                    // showNativeAd adds it back to adContainer.
                    if (view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                }
            });

            // The ad is rendered into the view first; prepare then registers the renderer's click
            // view for clicks.
            NativeDemoRender nativeRender = new NativeDemoRender(mContext);
            mNativeAd.renderAdView(anyThinkNativeAdView, nativeRender);
            mNativeAd.prepare(anyThinkNativeAdView, nativeRender.getClickView(), null);
        }
    }

    private void loadNativeAd_topon(){
        if (atNatives != null) {

            // For a 1080-pixel-wide screen at density 3, dip2px(10) is 30, so the width is 1080 −
            // 60 = 1020 and the height is 1020 − 60 = 960.
            adViewWidth = mContext.getResources().getDisplayMetrics().widthPixels - dip2px(10) * 2;
            adViewHeight = dip2px(340) - dip2px(10) * 2;
            Map<String, Object> localMap = new HashMap<>();
            localMap.put("key_width", adViewWidth); // the width of the ad
            localMap.put("key_height", adViewHeight); // the height of the ad

            // The size goes in as local extras before makeAdRequest so the request carries it.
            atNatives.setLocalExtra(localMap);

            atNatives.makeAdRequest();
        }
    }

    /**
     * The template becomes visible only after an ad arrives; nothing happens when
     * Config.value_native_ad_removed is set.
     */
    private void loadNativeAd() {
        if (Config.value_native_ad_removed) return;
        String unitId = mContext.getString(R.string.dialog_01);
        AdLoader.Builder builder = new AdLoader.Builder(mContext, unitId);
        builder.forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd nativeAd) {
                ColorDrawable mainBackgroundColor = new ColorDrawable(mContext.getResources().getColor(R.color.white));
                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(mainBackgroundColor).build();
                my_template.setStyles(styles);
                my_template.setNativeAd(nativeAd);
                my_template.setVisibility(View.VISIBLE);
            }
        });
        adLoader = builder.build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new runnable each start, flagged on, so the loading animation runs for every showing
        // of the dialog.
        scannerImageLoadingRunnable = new ScannerImageLoadingRunnable(mContext,handler);
        scannerImageLoadingRunnable.setFlag(true);
        executor.execute(scannerImageLoadingRunnable);

        // Shows an ATNative ad if one is already loaded; otherwise only requests one, which
        // appears on a later onStart.
        NativeAd nativeAd = atNatives.getNativeAd();
        if (nativeAd == null){
            loadNativeAd_topon();
        }else {
            showNativeAd();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG,"onStop");
        if (dialog_progress.getVisibility() == View.VISIBLE){
            dialog_progress.setVisibility(View.GONE);
        }
        dialog_txt.setText("");
        scannerImageLoadingRunnable.setFlag(false);
        loadNativeAd();
        loadNativeAd_topon();
    }
    /**
     * Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25 + 0.5 = 26.75, which truncates
     * to 26.
     */
    public int dip2px(float dpValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
