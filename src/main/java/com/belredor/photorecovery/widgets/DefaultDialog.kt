/*
 * Builds a centered confirmation dialog with a title, a message and negative and positive buttons,
 * configured through chained setters that return the dialog. init inflates the layout, wires both
 * buttons to this dialog's onClick and sizes the window. A button press dismisses the dialog and
 * then calls the listener stored for that button.
 */
package com.belredor.photorecovery.widgets

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.belredor.photorecovery.R
import java.util.HashMap

class DefaultDialog(context: Context) : Dialog(context, R.style.DefaultDialogStyle), View.OnClickListener {

    private val TAG = "DefaultDialog"

    private val mView: View
    private val mTitle: TextView
    private val mContent: TextView
    private val mNegative: TextView
    private val mPositive: TextView

    private var mOnNegativeListener: View.OnClickListener? = null
    private var mOnPositiveListener: View.OnClickListener? = null

    init {

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        mView = inflater.inflate(R.layout.dialog_default, null, false)
        mTitle = mView.findViewById(R.id.tvTitle) as TextView
        mContent = mView.findViewById(R.id.tvContent) as TextView
        mNegative = mView.findViewById(R.id.tvNegative) as TextView
        mPositive = mView.findViewById(R.id.tvPositive) as TextView

        mNegative.setOnClickListener(this)
        mPositive.setOnClickListener(this)

        setContentView(mView)
        val lp = window?.attributes

        lp?.gravity = Gravity.CENTER
        // The width is four fifths of the screen width, with the division done first: 1080 / 5 * 4
        // = 864 pixels, and the 720 fallback gives 576. getDisplayMetrics casts the context to
        // Activity, so the constructor needs an Activity context.
        lp?.width = getDisplayMetrics(context)["width"]!! / 5 * 4
        window?.attributes = lp

        // Back presses and outside touches cannot close this dialog, so it closes only through its
        // buttons or an explicit dismiss.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    fun setTitle(title: String): DefaultDialog {
        // An empty title hides the title view, and a later non-empty one shows it again.
        if (TextUtils.isEmpty(title)) {
            mTitle.visibility = View.GONE
        } else {
            mTitle.visibility = View.VISIBLE
            mTitle.text = title
        }
        return this
    }

    fun setContent(content: String): DefaultDialog {
        mContent.text = content
        return this
    }

    fun setNegative(message: String, onClickListener: View.OnClickListener): DefaultDialog {
        mNegative.text = message
        mOnNegativeListener = onClickListener
        return this
    }

    fun setPositive(message: String, onClickListener: View.OnClickListener): DefaultDialog {
        mPositive.text = message
        mOnPositiveListener = onClickListener
        return this
    }

    /**
     * Reads the screen size when the activity has a window; otherwise it returns fixed values of
     * 720 by 1080.
     */
    private fun getDisplayMetrics(context: Context): Map<String, Int> {
        val map = HashMap<String, Int>()
        if ((context as Activity).window != null) {
            val displayMetrics = context.resources.displayMetrics
            map["width"] = displayMetrics.widthPixels
            map["height"] = displayMetrics.heightPixels
        } else {
            map["width"] = 720
            map["height"] = 1080
        }
        return map
    }

    /**
     * Dismisses before calling the listener. The listener receives the dialog's root view, not the
     * pressed button, and a button with no listener only dismisses.
     */
    override fun onClick(view: View) {
        this.dismiss()
        if (view.id == R.id.tvNegative) {
            mOnNegativeListener?.onClick(mView)
        } else if (view.id == R.id.tvPositive) {
            mOnPositiveListener?.onClick(mView)
        }
    }

}
