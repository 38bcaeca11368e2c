/*
 * Shows the dialog_wait layout centred in a dialog that neither back nor an outside tap can close,
 * so the code that shows it must also dismiss it.
 */
package com.belredor.photorecovery.widgets

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import com.belredor.photorecovery.R

class WaitDialog(context: Context) : Dialog(context, R.style.DefaultDialogStyle) {

    private val mView: View = (context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.dialog_wait, null, false)

    init {
        setContentView(mView)
        val lp = window?.attributes
        lp?.gravity = Gravity.CENTER
        window?.attributes = lp
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    /**
     * Returns the screen size in pixels, falling back to 720 by 1080 when the Activity has no
     * window; any non-Activity context makes the cast throw.
     */
    private fun getDisplayMetrics(context: Context): MutableMap<String, Int> {
        val map = mutableMapOf<String, Int>()
        if ((context as Activity).window != null) {
            val dm = context.resources.displayMetrics
            map["width"] = dm.widthPixels
            map["height"] = dm.heightPixels
        } else {
            map["width"] = 720
            map["height"] = 1080
        }
        return map
    }
}
