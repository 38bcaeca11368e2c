/*
 * Shows a full-width, centered confirmation dialog with a title and two buttons whose taps go to a
 * caller-supplied PositiveListener and NegativeListener. The caller sets title, positiveText,
 * negativeText and both listeners before the dialog is first shown: the texts are read only in
 * onCreate, and the click handlers call the listeners without a null check. Back presses and
 * outside taps do not close it, so closing is up to the listeners.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belredor.photorecovery.R;

public class TwoButtonDialog extends Dialog {

    public Context context;
    public String logTag = "APP_TwoButtonDialog";

    public TextView topTitleView;
    public TextView titleView;
    public TextView negativeButton;
    public TextView positiveButton;

    public PositiveListener positiveListener;
    public NegativeListener negativeListener;

    public String title;
    public String positiveText;
    public String negativeText;

    public TwoButtonDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_2_button);
        topTitleView = (TextView) findViewById(R.id.topTitle);
        titleView = (TextView) findViewById(R.id.tv_title);
        negativeButton = (TextView) findViewById(R.id.tv_negative);
        positiveButton = (TextView) findViewById(R.id.tv_positive);
        // A null text keeps the label that the layout already gives the view.
        if (title != null) {
            titleView.setText(title);
        }
        if (negativeText != null) {
            negativeButton.setText(negativeText);
        }
        if (positiveText != null) {
            positiveButton.setText(positiveText);
        }
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No dismiss happens here; the dialog stays open unless the listener closes it.
                negativeListener.onClick();
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positiveListener.onClick();
            }
        });
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        // The width is set to the full screen width in pixels, while the height stays as the
        // window had it.
        params.width = context.getResources().getDisplayMetrics().widthPixels;
        getWindow().setAttributes(params);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public interface PositiveListener {
        void onClick();
    }

    public interface NegativeListener {
        void onClick();
    }
}
