/*
 * Shows a customer-contact dialog. Each time it starts, it fills the WeChat contact line from the
 * app configuration, and its positive button simply dismisses it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.common.AppUtils;

import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.AppCfg;

public class KefuDialog extends Dialog {
    public Context context;
    public AppCompatTextView wechatText;

    public KefuDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_kefu_info);
        wechatText = findViewById(R.id.txt_kefu_wx);
        ((TextView) findViewById(R.id.tv_positive)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        AppCfg appCfg = AppUtils.getAppCfg(context);
        // The configured value replaces the layout text only when the config and its WeChat value
        // are present and non-empty; otherwise the layout default remains.
        if (appCfg != null && appCfg.getCfg().getWx() != null && !appCfg.getCfg().getWx().equals("")) {
            wechatText.setText(appCfg.getCfg().getWx());
        }
    }
}
