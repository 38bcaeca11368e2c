/*
 * Offers four time-range choices as radio buttons and sends the one tapped to the caller's Handler
 * as a message whose what is 0, 7, 30 or 365, then cancels itself. Back or an outside touch closes
 * the dialog without sending anything, so the Handler hears only explicit choices.
 */
package com.belredor.photorecovery.widgets

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import com.belredor.photorecovery.R

class FilterTimeDialog(context: Context, handler:Handler) : Dialog(context, R.style.DefaultDialogStyle) {
    val TAG = "lena_PayDialog"
    private val mView: View;

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mView = inflater.inflate(R.layout.dialog_filter_time, null, false)
        // setContentView must run before the findViewById calls below, since they search this
        // dialog's content and the casts would fail on null.
        setContentView(mView)
        setCancelable(true)
        setCanceledOnTouchOutside(true);

        val time_0 = findViewById<View>(R.id.time_0) as RadioButton
        // These codes equal the day values that ScanVideosAsyncTask's age filter tests. 0 matches
        // none of them, so a scan given 0 keeps files of any age.
        time_0.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Log.e("lena_", "0");
                val msg = handler.obtainMessage();
                msg.what = 0;
                handler.sendMessage(msg);
                cancel();
            }
        })
        val time_7 = findViewById<View>(R.id.time_7) as RadioButton
        time_7.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Log.e("lena_", "7");
                val msg = handler.obtainMessage();
                msg.what = 7;
                handler.sendMessage(msg);
                cancel();
            }
        })
        val time_30 = findViewById<View>(R.id.time_30) as RadioButton
        time_30.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Log.e("lena_", "30");
                val msg = handler.obtainMessage();
                msg.what = 30;
                handler.sendMessage(msg);
                cancel();
            }
        })
        val time_365 = findViewById<View>(R.id.time_365) as RadioButton
        time_365.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Log.e("lena_", "365");
                val msg = handler.obtainMessage();
                msg.what = 365;
                handler.sendMessage(msg);
                cancel();
            }
        })
    }
}
