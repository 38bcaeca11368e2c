/*
 * Shows a consent dialog that cannot be cancelled. Its agreement text turns the two bracketed
 * document titles into links, and each link opens WebViewActivity with a title and a url extra.
 * The negative and positive buttons only forward clicks to listeners handed in through setNegative
 * and setPositive. Both setters must be called before show(), because onCreate reads their button
 * texts once and the click handlers call the listeners without a null check. Each onStart requests
 * a native ad into the template view unless Config.value_ad_removed is set, and onStop destroys
 * whatever ad was loaded.
 */
package com.belredor.photorecovery.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.belredor.photorecovery.R;
import com.belredor.photorecovery.activitys.WebViewActivity;
import com.belredor.photorecovery.utils.Config;

public class FirstLaunchDialog extends Dialog {
    private Context mContext;
    private String TAG = "FRED_FirstLaunchDialog";
    private TextView topTitle;
    private TextView tvTitle, tvNegative, tvPositive;
    private String topTitleTxt, tvTitleTxt, tvNegativeTxt, tvPositiveTxt;
    /**
     * No default is set, so a button click reaches whatever listener was registered and needs one
     * to be present.
     */
    private NegativeClickListener onNegativeClickListener;
    private PositiveClickListener onPositiveClickListener;

    /**
     * Becomes visible only after a native ad has loaded into it.
     */
    TemplateView my_template;
    AdLoader adLoader;
    NativeAd nativeAd;

    public FirstLaunchDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_firstlaunch);
        topTitle = (TextView) findViewById(R.id.topTitle);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvNegative = (TextView) findViewById(R.id.tv_negative);
        tvPositive = (TextView) findViewById(R.id.tv_positive);
        my_template = (TemplateView) findViewById(R.id.my_template);
        // The heading is fixed here. topTitleTxt from setTopTitle is not read.
        topTitle.setText("服务协议和隐私政策");

        /* 设置部分文字点击事件 */
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        // The link markers at fs and ys must appear in this text exactly as written, because the
        // spans below are placed by searching for them.
        String agreementText = "请你务必审慎阅读、充分理解”服务协议“和“隐私政策”各条款，包括但不限于:\n为了向你提供即时通讯、内容分享等服务，" +
                " 我们需要收集你的设备信息、操作日志等个人信息。" +
                "你可以在“设置“中查看、变更、删除个人信息并管理你的授权。" +
                " \n你可阅读《服务协议》和《隐私政策》了解详细信息。如你同意，请点击“同意”开始接受我们的服务。 ";
        String fs = "《服务协议》";
        String ys = "《隐私政策》";
        spannableString.append(agreementText);
        // Opens the service-agreement page in WebViewActivity. FLAG_ACTIVITY_CLEAR_TOP reuses an
        // instance already on the back stack instead of stacking a new one.
        ClickableSpan clickableSpanUser = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.e(TAG, "《服务协议》");
                Intent intent = new Intent();
                intent.putExtra("title", "服务协议");
                intent.putExtra("url", "https://www.appdocs.example/111.html");
                intent.setClass(mContext, WebViewActivity.class);
                mContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        };
        ClickableSpan clickableSpanPolicy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.e(TAG, "《隐私政策》");
                Intent intent = new Intent();
                intent.putExtra("title", "隐私政策");
                intent.putExtra("url", "https://www.appdocs.example/222.html");
                intent.setClass(mContext, WebViewActivity.class);
                mContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        };

        // Each span covers the first occurrence of its marker in agreementText. The earlier mentions
        // use other quote marks, so both links land in the last sentence. Both markers must stay
        // in agreementText verbatim, or indexOf returns -1 and setSpan throws.
        spannableString.setSpan(clickableSpanUser, agreementText.indexOf(fs), agreementText.indexOf(fs) + fs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(clickableSpanPolicy, agreementText.indexOf(ys), agreementText.indexOf(ys) + ys.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the spans still render, but taps on them never reach
        // ClickableSpan.onClick.
        tvTitle.setMovementMethod(LinkMovementMethod.getInstance());
        tvTitle.setText(spannableString, TextView.BufferType.SPANNABLE);

        // A null text keeps the label from the layout, so a caller can pass null to change only
        // the listener.
        if (tvNegativeTxt != null) {
            tvNegative.setText(tvNegativeTxt);
        }
        if (tvPositiveTxt != null) {
            tvPositive.setText(tvPositiveTxt);
        }

        // The dialog does not dismiss itself here, so closing it is left to the listener.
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

        WindowManager.LayoutParams p = getWindow().getAttributes();  // 获取对话框当前的参数值
        p.gravity = Gravity.CENTER;
        DisplayMetrics d = mContext.getResources().getDisplayMetrics(); // 获取屏幕宽、高用
        p.width = d.widthPixels; // 宽度设置为屏幕宽度
        getWindow().setAttributes(p);     //设置生效
        // Together with the next line, this stops the back key and outside touches from closing
        // the dialog, so only the button listeners can end it.
        setCancelable(false);   //不可取消
        setCanceledOnTouchOutside(false);   //点击外部不可dismiss
    }

    /**
     * Builds an AdLoader for the ad unit id held in the string resource and sends one request.
     * Because onStart calls it, every time the dialog is shown it makes a fresh request.
     */
    private void loadBannerAd() {
        if (Config.value_ad_removed) {
            return;
        }
        String adId = mContext.getString(R.string.dialog_02);
        adLoader = new AdLoader.Builder(mContext, adId)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        // Show the ad, and keep it to destroy when the dialog stops.
                        FirstLaunchDialog.this.nativeAd = nativeAd;
                        ColorDrawable background = new ColorDrawable(mContext.getResources().getColor(R.color.white));
                        NativeTemplateStyle styles = new
                                NativeTemplateStyle.Builder().withMainBackgroundColor(background).build();
                        // Resolves to the same view as my_template, found in onCreate.
                        TemplateView template = (TemplateView) findViewById(R.id.my_template);
                        template.setStyles(styles);
                        template.setNativeAd(nativeAd);

                        my_template.setVisibility(View.VISIBLE);

                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
        loadBannerAd();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
        // Nulling the field after destroy() makes a second onStop do nothing.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }


    /**
     * Only stores the value. onCreate fills the body with its own agreement text instead.
     */
    public void setTitle(String tvTitle) {
        this.tvTitleTxt = tvTitle;
    }

    public void setTopTitle(String topTitle) {
        this.topTitleTxt = topTitle;
    }

    /**
     * Must run before show(), since onCreate copies txt into the button only once.
     */
    public void setNegative(String txt, NegativeClickListener onNegativeClickListener) {
        this.tvNegativeTxt = txt;
        this.onNegativeClickListener = onNegativeClickListener;
    }

    public void setPositive(String txt, PositiveClickListener onPositiveClickListener) {
        this.tvPositiveTxt = txt;
        this.onPositiveClickListener = onPositiveClickListener;
    }

    public interface NegativeClickListener {
        void onClick();
    }

    public interface PositiveClickListener {
        void onClick();
    }
}
