/*
 * Shows one scanned file, named by the "path" and "scannerType" intent extras, and lets the user
 * delete or recover it. Images are decoded and shown with the app name drawn repeatedly over them,
 * and videos play in a VideoView. Delete removes the file at once. Recover passes reqHandle to
 * HttpReqUtil.upd, and the result comes back as a message code on the main looper. Both delete and
 * a successful recovery end through finishByResultCode, which hands position and groupIndex back
 * to the caller.
 */
package com.belredor.photorecovery.activitys

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.core.app.ActivityCompat

import com.bumptech.glide.Glide
import com.belredor.photorecovery.R
import com.belredor.photorecovery.base.BaseActivity
import com.belredor.photorecovery.utils.DateUtil
import com.belredor.photorecovery.utils.DeviceIdUtils
import com.belredor.photorecovery.utils.FileUtils
import com.belredor.photorecovery.utils.HttpReqUtil
import com.belredor.photorecovery.widgets.CustomToast
import com.belredor.photorecovery.widgets.DefaultDialog
import com.belredor.photorecovery.widgets.PayDialog
import com.belredor.photorecovery.widgets.WaitDialog
import app.common.AppUtils

import java.io.File

/**
 * 文件预览页面
 */
class PreviewActivity : BaseActivity() {
    private var mFile: File? = null
    private var mScannerType: ScannerType? = null
    // 200: 恢复成功, 500: 恢复失败（需购买）, 501: 网络异常
    private val reqHandle: Handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        Log.e("dbg_res", msg.what.toString() + "")
        when (msg.what) {
            200 -> {
                Log.e("dbg_res", "SYNC_OK " + msg.what)
                // mFile!! relies on initView having received "path". The copy runs before the
                // delete, so the original is removed only after copy2Recovery returns.
                FileUtils.copy2Recovery(this@PreviewActivity, mFile!!)
                AppUtils.deleteFile(mFile?.path)
                CustomToast.show(this@PreviewActivity,
                    "恢复成功, 打开《文件管理》->在根路径的\"顶呱呱照片恢复\"文件夹中查看")
                finishByResultCode()
            }
            500 -> {
                Log.e("dbg_res", "SYNC_FARIL " + msg.what)
                mWaitDialog?.dismiss()
                // The dialog text is msg.obj, which is cast to String, and the buy button calls
                // pay().
                DefaultDialog(this@PreviewActivity).setTitle("温馨提示")
                    .setContent(msg.obj as String)
                    .setPositive("购买", View.OnClickListener { pay() })
                    .setNegative("取消", View.OnClickListener { })
                    .show()
            }
            // A network error only shows a long toast, and the page stays open.
            501 -> CustomToast.show(this@PreviewActivity,
                R.drawable.ic_tips,
                "网络异常，请检查网络是否可用！",
                Toast.LENGTH_LONG)
        }
        // Returning false means the message counts as unhandled by this callback, so Handler also
        // passes it on to handleMessage.
        false
    })
    var mWaitDialog: WaitDialog? = null
    private var mPayDialog: PayDialog? = null
    override fun getLayoutResID() = R.layout.activity_preview

    override fun initView() {
        if (intent.hasExtra("path")) {
            val path = intent.getStringExtra("path")
            // A caller that sends "path" must also send "scannerType", because this non-null cast
            // throws when that extra is missing.
            mScannerType = intent.getSerializableExtra("scannerType") as ScannerType
            mFile = File(path)
            val tvLastModified = findViewById<TextView>(R.id.tvLastModified)
            tvLastModified.text = TextUtils.concat("修改时间:",
                DateUtil.millis2String(mFile!!.lastModified(), "yyyy-MM-dd HH:mm:ss"))
            val tvFileLength = findViewById<TextView>(R.id.tvFileLength)
            tvFileLength.text = TextUtils.concat("文件大小:", FileUtils.getFormatSize(mFile!!.length()))
            // WX_AUDIOS matches neither branch, so both views keep their layout visibility and
            // nothing is previewed.
            if (mScannerType === ScannerType.IMAGES || mScannerType === ScannerType.WX_IMAGES || mScannerType === ScannerType.QQ_IMAGES) {
                val videoView = findViewById<VideoView>(R.id.videoView)
                videoView.visibility = View.GONE
                val imageView = findViewById<ImageView>(R.id.imageView)
                imageView.visibility = View.VISIBLE
                // decodeFile gives null for a file that is no image or is cut short, common
                // among recovered files; the preview then stays empty.
                val bitmap: Bitmap? = BitmapFactory.decodeFile(path)
                if (bitmap != null) {
                    val mark = getString(R.string.app_name)
                    val newBitmap: Bitmap = createWatermark(bitmap, mark)
                    Glide.with(this).load(newBitmap).into(findViewById<ImageView>(R.id.imageView))
                    Log.i(TAG,
                        """info: 
path: ${mFile!!.path}
size: ${newBitmap.width} , ${newBitmap.height}
length: ${mFile!!.length()} ${tvFileLength.text}""".trimIndent())
                }
            } else if (mScannerType === ScannerType.VIDEOS || mScannerType === ScannerType.WX_VIDEOS || mScannerType === ScannerType.QQ_VIDEOS) {
                val imageView = findViewById<ImageView>(R.id.imageView)
                imageView.visibility = View.GONE
                val videoView = findViewById<VideoView>(R.id.videoView)
                videoView.visibility = View.VISIBLE
                Log.i(
                    TAG,
                    """info: 
path: ${mFile!!.path}
length: ${mFile!!.length()} ${tvFileLength.text}"""
                )
                videoView.setVideoPath(path)
                videoView.requestFocus()
                videoView.start()
            }
            // PayDialog is created only here, so pay() shows nothing when "path" was absent.
            mPayDialog = PayDialog(this)
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size. The paint with alpha 100 is also used for
     * drawBitmap, so the photo itself is drawn translucent on a transparent background. Text size
     * is width/6. For example, w=600 and h=450 give size 100, and the text is drawn at baselines
     * 100 and 300. The loop stops at i=4 because 500 is at least 450. The first row is always
     * drawn, even when h is smaller than the text size.
     */
    private fun createWatermark(target: Bitmap, mark: String): Bitmap {
        val w = target.width
        val h = target.height
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        val p = Paint()
        p.color = Color.WHITE
        p.alpha = 100
        p.textSize = (w / 6).toFloat()
        p.isAntiAlias = true
        cv.drawBitmap(target, 0f, 0f, p)
        // 每隔一行绘制一次水印文字，直到超出图片高度
        var i = 0
        while (true) {
            if (i % 2 == 0) {
                cv.drawText(mark, 0f, i * p.textSize + p.textSize, p)
            }
            i++
            if (i * p.textSize + p.textSize >= h) {
                break
            }
        }
        // A save followed at once by restore leaves the canvas state unchanged.
        cv.save()
        cv.restore()
        return bmp
    }

    fun pay() {
        Log.e("dbg", "xxxxxxxxx_pay")
        mPayDialog?.show()
    }

    override fun initEvent() {
        val btnBack = findViewById<ImageButton>(R.id.btnBack)
        btnBack.setOnClickListener { finish() }
        val btnDelete = findViewById<Button>(R.id.btnDelete)
        btnDelete.setOnClickListener {
            // Without the storage permission the tap does nothing, and no permission request is
            // made here.
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                AppUtils.deleteFile(mFile?.path)
                CustomToast.show(this, "已经删除")
                finishByResultCode()
            }
        }
        val btnRecover = findViewById<Button>(R.id.btnRecover)
        btnRecover.setOnClickListener {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.e("dbg_selectedsize", "" + 1)
                // The IMEI and Android ID are only logged. The upload call gets this activity, the
                // count 1 and reqHandle, whose codes are handled above.
                val imei = DeviceIdUtils.getIMEI(this)
                Log.e("dbg_IMEI", imei)
                val androidId = DeviceIdUtils.getAndroidId(this)
                Log.e("dbg_androidid", androidId)
                HttpReqUtil.upd(this, 1, reqHandle)
            }
        }
    }

    override fun initData() {
    }

    private fun finishByResultCode() {
        // The extras echo the incoming position and groupIndex, or -1 when absent, so the caller
        // can tell which list entry was removed.
        setResult(Activity.RESULT_OK,
            Intent().putExtra("position", intent.getIntExtra("position", -1))
                .putExtra("groupIndex", intent.getIntExtra("groupIndex", -1)))
        finish()
    }

    companion object {
        private const val TAG = "PreviewActivity"
    }
}
