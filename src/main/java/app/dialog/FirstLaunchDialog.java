/*
 * Shows a non-cancelable service-agreement and privacy-policy consent dialog. Its body text
 * carries two clickable ranges, each opening WebViewActivity with a title and url extra. The two
 * buttons only forward to cancelCallback and startCallback. Neither button dismisses the dialog,
 * so the callbacks must handle closing it. Both callbacks must be assigned before the user taps,
 * and the optional button labels must be set before the dialog is first created.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belredor.photorecovery.R;
import com.belredor.photorecovery.activitys.WebViewActivity;

public class FirstLaunchDialog extends Dialog {
    public String tag = "NOVA_" + FirstLaunchDialog.class.getSimpleName();
    public Context context;
    public TextView topTitleView;
    public TextView contentView;
    /**
     * Read only in onCreate, and applied only when non-null; otherwise the layout's own button
     * text stays.
     */
    public String negativeText;
    public String positiveText;
    public TextView negativeButton;
    public TextView positiveButton;

    /**
     * Invoked without a null check, so a tap on the negative button throws if this was never set.
     */
    public ExitCallback cancelCallback;
    /**
     * Likewise used unchecked by the positive button.
     */
    public StartCallback startCallback;

    public FirstLaunchDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_firstlaunch);
        topTitleView = findViewById(R.id.topTitle);
        contentView = findViewById(R.id.tv_title);
        negativeButton = findViewById(R.id.tv_negative);
        positiveButton = findViewById(R.id.tv_positive);

        topTitleView.setText("服务协议和隐私政策");

        String msg = "请你务必审慎阅读、充分理解”服务协议“和“隐私政策”各条款，包括但不限于:\n" +
                "为了向你提供即时通讯、内容分享等服务，" +
                " 我们需要收集你的设备信息、操作日志等个人信息。你可以在“设置“中查看、变更、删除个人信息并管理你的授权。 \n" +
                "你可阅读《" + "服务协议" + "》和《" + "隐私政策" + "》了解详细信息。如你同意，请点击“同意”开始接受我们的服务。 ";

        // 使用 SpannableStringBuilder 来处理多个可点击的文本
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        // The message is appended first so that the spans below can be attached at fixed character
        // offsets within it.
        spannableString.append(msg);

        // Opens WebViewActivity with the terms title and page url as extras;
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of that activity in the task instead
        // of stacking another.
        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent();
                intent.putExtra("title", "服务协议");
                intent.putExtra("url", "https://www.policy-site.example/111.html");
                intent.setClass(context, WebViewActivity.class);
                context.startActivity(intent
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        };

        // Same as the terms span, but with the privacy-policy title and url.
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent();
                intent.putExtra("title", "隐私政策");
                intent.putExtra("url", "https://www.policy-site.example/222.html");
                intent.setClass(context, WebViewActivity.class);
                context.startActivity(intent
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        };

        // 设置可点击段1
        spannableString.setSpan(termsSpan, 116, 122, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置可点击段2
        spannableString.setSpan(privacySpan, 123, 129, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 设置 TextView 为可点击
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        // The span offsets are fixed character indices into msg, so any text change before them
        // needs the offsets recounted. LinkMovementMethod is what routes touches on the text to
        // the ClickableSpans.
        contentView.setText(spannableString, TextView.BufferType.SPANNABLE);

        // Label overrides are optional; a null field keeps the layout default.
        if (negativeText != null)
            negativeButton.setText(negativeText);
        if (positiveText != null)
            positiveButton.setText(positiveText);

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not dismissed here; closing, if wanted, is left to the callback.
                cancelCallback.onExit();
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCallback.onStart();
            }
        });

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = context.getResources().getDisplayMetrics().widthPixels;
        getWindow().setAttributes(lp);
        // With back and outside taps disabled, the only exits are through the two callbacks.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Implemented by the caller to react to the negative button.
     */
    public interface ExitCallback {
        void onExit();
    }

    /**
     * Implemented by the caller to react to the positive button.
     */
    public interface StartCallback {
        void onStart();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
