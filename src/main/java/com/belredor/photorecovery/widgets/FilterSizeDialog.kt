/*
 * Presents four size choices as radio buttons and reports the one tapped to the caller's Handler
 * as a message whose what is 1 to 4, then cancels itself. Back or an outside touch also closes the
 * dialog but sends no message. Only the Handler gives the codes their meaning.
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

class FilterSizeDialog(context: Context, handler: Handler) : Dialog(context, R.style.DefaultDialogStyle) {
    val TAG = "lena_PayDialog"
    private val mView: View;

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mView = inflater.inflate(R.layout.dialog_filter_size, null, false)
        // setContentView comes before the lookups below because Dialog.findViewById searches the
        // content set here. Run earlier, the lookups would return null and the casts would fail.
        setContentView(mView)
        setCancelable(true)
        setCanceledOnTouchOutside(true);

        val size_1 = findViewById<View>(R.id.size_1) as RadioButton
        // Each of the four listeners follows the same steps: take a message from the handler's
        // pool, set what to the button's number, send it, then cancel the dialog. Only the what
        // value differs between them.
        size_1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Log.e("lena_", "1");
                val msg = handler.obtainMessage();
                msg.what = 1;
                handler.sendMessage(msg);
                cancel();
            }
        })
        val size_2 = findViewById<View>(R.id.size_2) as RadioButton
        size_2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Log.e("lena_", "2");
                val msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
                cancel();
            }
        })
        val size_3 = findViewById<View>(R.id.size_3) as RadioButton
        size_3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Log.e("lena_", "3");
                val msg = handler.obtainMessage();
                msg.what = 3;
                handler.sendMessage(msg);
                cancel();
            }
        })
        val size_4 = findViewById<View>(R.id.size_4) as RadioButton
        size_4.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Log.e("lena_", "4");
                val msg = handler.obtainMessage();
                msg.what = 4;
                handler.sendMessage(msg);
                cancel();
            }
        })
    }
}
