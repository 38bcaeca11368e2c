/*
 * Shows a contact dialog whose positive button just dismisses it. On every start, the text view is
 * refilled from the app config's wx value.
 */
package com.belredor.photorecovery.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.belredor.photorecovery.R;
import com.belredor.photorecovery.bean.AppCfg;
import app.common.AppUtils;

public class KefuDialog extends Dialog {
    private Context context;
    AppCompatTextView txt_kefu_wx;

    public KefuDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_kefu_info);
        txt_kefu_wx = (AppCompatTextView) findViewById(R.id.txt_kefu_wx);
        TextView btn_pos = (TextView ) findViewById(R.id.tv_positive);
        btn_pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KefuDialog.this.dismiss();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        // The config is read again on each start. If it is null, or wx is null or empty, the label
        // keeps its layout text.
        AppCfg appCfg = AppUtils.getAppCfg(context);
        if (appCfg != null) {
            if (appCfg.getCfg().getWx() != null && !appCfg.getCfg().getWx().equals("")) {
                txt_kefu_wx.setText(appCfg.getCfg().getWx()+"");
            }
        }
    }
}
