/*
 * Shows a centered toast built from a custom layout with an optional icon and a line of text,
 * keeping at most one on screen. The object holds the last toast and cancels it before showing the
 * next. The shorter overloads fill in Toast.LENGTH_SHORT and the checkbox_unselect icon, and all
 * of them end in the four-argument show.
 */
package com.belredor.photorecovery.widgets

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.belredor.photorecovery.R

object CustomToast {

    /**
     * Holds the last toast shown, kept only so the next call can cancel it. It is null until the
     * first call.
     */
    private var mToast: Toast? = null

    fun show(context: Context,
             content: CharSequence) {
        show(context, content, Toast.LENGTH_SHORT)
    }

    fun show(context: Context,
             resid: Int,
             content: CharSequence) {
        show(context, resid, content, Toast.LENGTH_SHORT)
    }

    fun show(context: Context,
             content: CharSequence,
             length: Int) {
        show(context, R.drawable.checkbox_unselect, content, length)
    }

    fun show(context: Context,
             resid: Int,
             content: CharSequence,
             length: Int) {
        if (mToast != null) {
            mToast?.cancel()
        }

        // The kept toast and its view hold the application context, never an activity.
        val inflater = LayoutInflater.from(context.applicationContext)
        val mToastView = inflater.inflate(R.layout.dialog_custom_toast, null)

        val imgIcon = mToastView.findViewById<View>(R.id.imgIcon) as ImageView
        // A resid of 0 hides the icon; any other value is set as the icon's background, so a call
        // can drop the default icon by passing 0.
        if (resid == 0) {
            imgIcon.visibility = View.GONE
        } else {
            imgIcon.setBackgroundResource(resid)
        }
        val tvContent = mToastView.findViewById<View>(R.id.tvContent) as TextView
        tvContent.text = content

        mToast = Toast(context.applicationContext)
        mToast?.setGravity(Gravity.CENTER, 0, 0)
        mToast?.duration = length
        mToast?.view = mToastView

        mToast?.show()

    }

}
