/*
 * Shows the result of a background media scan as a grouped, scrollable list and lets the user
 * select items to delete or recover. initView reads the scan type from the intent and builds the
 * toolbar, adapter and filter dialogs. initEvent then cancels any running task of the same kind,
 * starts a new one with the current time and size filters, and wires up the list and buttons. The
 * scan tasks report to mHandler, which fills the adapter and the progress views. Selection is kept
 * in mSelectedImage, fed by EventBus events and by select-all; recovery first sends a request
 * whose reply reaches reqHandle, then copies the files on a coroutine and reports back to
 * mHandler.
 */
package com.belredor.photorecovery.activitys

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ketian.android.silkv3.jni.JNI
import com.belredor.photorecovery.R
import com.belredor.photorecovery.adapters.ScannerGroupAdapter
import com.belredor.photorecovery.asynctask.ScanAudioAsyncTask
import com.belredor.photorecovery.asynctask.ScanImagesAsyncTask
import com.belredor.photorecovery.asynctask.ScanVideosAsyncTask
import com.belredor.photorecovery.base.BaseActivity
import com.belredor.photorecovery.bean.ImageData
import com.belredor.photorecovery.bean.ImageGroup
import com.belredor.photorecovery.bean.ProgressData
import app.common.AppUtils
import app.util.AppConfig as Config
import com.belredor.photorecovery.utils.FileUtils
import com.belredor.photorecovery.utils.HttpReqUtil
import com.belredor.photorecovery.widgets.CustomToast
import com.belredor.photorecovery.widgets.DefaultDialog
import com.belredor.photorecovery.widgets.FilterSizeDialog
import com.belredor.photorecovery.widgets.FilterTimeDialog
import com.belredor.photorecovery.widgets.PayDialog
import com.belredor.photorecovery.widgets.WaitDialog

import java.io.File

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 扫描文件列表，支持筛选、删除与恢复
 */
class ScannerActivity : BaseActivity() {
    /**
     * Built once in initView and shown only by pay(), which runs when the user picks the buy
     * option in the dialog for a refused recovery request.
     */
    private var mPayDialog: PayDialog? = null
    /**
     * Read from the "scannerType" intent extra. In initEvent it picks which scan task runs and
     * with which first argument; in reqHandle it decides whether recovery takes the voice
     * conversion path.
     */
    var mScannerType = ScannerType.IMAGES
    /**
     * Flipped on each tap of the select menu item; changeSelectAll then applies it to every item
     * in the adapter.
     */
    private var mIsSelectAll = false
    /**
     * A new one is created and shown each time the recovery request succeeds; recoverFinished, the
     * 4001 branch and the 500 branch dismiss it.
     */
    var mWaitDialog: WaitDialog? = null
    var mScannerGroupAdapter: ScannerGroupAdapter? = null
    /**
     * One field per task kind, kept so that a rescan can cancel the running task before replacing
     * it. The image field is shared by IMAGES, WX_IMAGES and QQ_IMAGES, and the video field by the
     * three video types.
     */
    var mScanImagesAsyncTask: ScanImagesAsyncTask? = null
    var mScanVideosAsyncTask: ScanVideosAsyncTask? = null
    var mScanAudioAsyncTask: ScanAudioAsyncTask? = null
    private var mFilterTimeDialog: FilterTimeDialog? = null
    private var mFilterSizeDialog: FilterSizeDialog? = null
    /**
     * mTime, mSizeMin and mSizeMax are passed as the second to fourth execute arguments of every
     * scan task; filterTimeHandle changes them and rescans.
     */
    private var mTime = "0"
    private var mSizeMin = "10240"
    private var mSizeMax = "102400"
    /**
     * The chosen size option code. Only the values 1 to 4 map to a min/max pair, and these
     * defaults match option 2.
     */
    private var mSize = "2"
    /**
     * Each lazy lookup runs findViewById on first use and caches the result, so no view may be
     * read before the layout is set.
     */
    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.recyclerView) }
    private val tvGroupDate by lazy { findViewById<TextView>(R.id.tvGroupDate) }
    private val btnDelete by lazy { findViewById<View>(R.id.btnDelete) }
    private val btnRecover by lazy { findViewById<View>(R.id.btnRecover) }
    private val btn_filter_time by lazy { findViewById<View>(R.id.btn_filter_time) }
    private val btn_filter_size by lazy { findViewById<View>(R.id.btn_filter_size) }
    private val tvSelectedCount by lazy { findViewById<TextView>(R.id.tvSelectedCount) }
    override fun initView() {
        // Casts without a null check, so starting this screen without a ScannerType under
        // "scannerType" throws here.
        mScannerType = intent.getSerializableExtra("scannerType") as ScannerType
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_back)
        toolbar.inflateMenu(R.menu.toolbar_navigation)
        // 菜单图标
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_select -> {
                    // The flag is toggled first, so the new title offers the opposite action for
                    // the next tap: after selecting all, it offers to unselect all.
                    mIsSelectAll = !mIsSelectAll
                    val selectStr = if (mIsSelectAll) {
                        // 全选
                        resources.getString(R.string.unselect_all)
                    } else {
                        // 全不选
                        resources.getString(R.string.select_all)
                    }
                    item.title = selectStr
                    changeSelectAll()
                }
            }
            // Returning true marks every menu click as handled.
            true
        }
        // Sends the toolbar back arrow through onBackPressed, so it asks for the same confirmation
        // as the system back key.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Starts with no data; mHandler supplies the groups later through setNewInstance.
        mScannerGroupAdapter = ScannerGroupAdapter(this, null)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = mScannerGroupAdapter
        // 默认分类标题
        tvGroupDate.text = "正在处理数据，请耐心等待!"

        mPayDialog = PayDialog(this)

        // Both filter dialogs send their choice to filterTimeHandle, which tells a time code from
        // a size code by its value.
        mFilterTimeDialog = FilterTimeDialog(this, filterTimeHandle)
        mFilterSizeDialog =
            FilterSizeDialog(this@ScannerActivity,
                filterTimeHandle
            )
    }

    /**
     * Also called by filterTimeHandle after each filter change, so every step here must bear
     * repeating: old tasks are cancelled and the scroll listener is replaced.
     */
    override fun initEvent() {
        // Each branch picks a task class by media kind and a first argument: "all" for the
        // whole-device scans, or a directory key for the others. A type that matches no branch
        // starts no scan.
        if (mScannerType == ScannerType.IMAGES) {
            // 扫描相册
            if (null != mScanImagesAsyncTask && !mScanImagesAsyncTask!!.isCancelled) {
                mScanImagesAsyncTask!!.cancel(true)
            }
            // A new instance is needed on every rescan because an AsyncTask can be executed only
            // once.
            mScanImagesAsyncTask = ScanImagesAsyncTask(this, mHandler)
            mScanImagesAsyncTask!!.execute(
                "all",
                mTime,
                mSizeMin,
                mSizeMax
            )
        } else if (mScannerType == ScannerType.VIDEOS) {
            if (null != mScanVideosAsyncTask && !mScanVideosAsyncTask!!.isCancelled) {
                mScanVideosAsyncTask!!.cancel(true)
            }
            mScanVideosAsyncTask = ScanVideosAsyncTask(this, mHandler)
            mScanVideosAsyncTask!!.execute(
                "all",
                mTime,
                mSizeMin,
                mSizeMax
            )
        } else if (mScannerType == ScannerType.WX_IMAGES) {
            val wechatDir = "wechat_images"
            if (null != mScanImagesAsyncTask && !mScanImagesAsyncTask!!.isCancelled) {
                mScanImagesAsyncTask!!.cancel(true)
            }
            mScanImagesAsyncTask = ScanImagesAsyncTask(this, mHandler)
            mScanImagesAsyncTask!!.execute(
                wechatDir,
                mTime,
                mSizeMin,
                mSizeMax
            )
        } else if (mScannerType == ScannerType.WX_VIDEOS) {
            val wechatDir = "wechat_video"
            if (null != mScanVideosAsyncTask && !mScanVideosAsyncTask!!.isCancelled) {
                mScanVideosAsyncTask!!.cancel(true)
            }
            mScanVideosAsyncTask = ScanVideosAsyncTask(this, mHandler)
            mScanVideosAsyncTask!!.execute(
                wechatDir,
                mTime,
                mSizeMin,
                mSizeMax
            )
        } else if (mScannerType == ScannerType.WX_AUDIOS) {
            val wechatDir = "wechat_audio"
            if (null != mScanAudioAsyncTask && !mScanAudioAsyncTask!!.isCancelled) {
                mScanAudioAsyncTask!!.cancel(true)
            }
            mScanAudioAsyncTask = ScanAudioAsyncTask(this, mHandler)
            mScanAudioAsyncTask!!.execute(
                wechatDir,
                mTime,
                mSizeMin,
                mSizeMax
            )
        } else if (mScannerType == ScannerType.QQ_IMAGES) {
            // 扫描qq
            val qqDir = "qq_images"
            if (null != mScanImagesAsyncTask && !mScanImagesAsyncTask!!.isCancelled) {
                mScanImagesAsyncTask!!.cancel(true)
            }
            mScanImagesAsyncTask =
                ScanImagesAsyncTask(
                    this,
                    mHandler
                )
            mScanImagesAsyncTask!!.execute(
                qqDir,
                mTime,
                mSizeMin,
                mSizeMax
            )
        } else if (mScannerType == ScannerType.QQ_VIDEOS) {
            val qqDir = "qq_video"
            if (null != mScanVideosAsyncTask && !mScanVideosAsyncTask!!.isCancelled) {
                mScanVideosAsyncTask!!.cancel(true)
            }
            mScanVideosAsyncTask =
                ScanVideosAsyncTask(this, mHandler)
            mScanVideosAsyncTask!!.execute(
                qqDir,
                mTime,
                mSizeMin,
                mSizeMax
            )
        }

        // 监听列表滑动. Each rescan sets the listener again, so the previous one goes first.
        recyclerView.clearOnScrollListeners()
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // 更新当前列表分组拦头显示内容
                updateStickyHeader(recyclerView)

                val headerViewHeight = tvGroupDate?.height ?: 1

                // 找到下一个条目，是否有新拦头出现，以此做动画
                val firstBelowView =
                    recyclerView.findChildViewUnder(0f, headerViewHeight.toFloat())
                if (null != firstBelowView) {
                    val tag = firstBelowView.tag
                    if (null != tag) {
                        // Assumes that any tag set on a row is an Int; a tag of another type
                        // throws ClassCastException here.
                        val intTag = tag as Int

                        val top = firstBelowView.top
                        // A tag of 3 marks a group title row. While that row sits under the
                        // sticky header, the header is pushed up by the overlap. For example, with
                        // a header height of 40 and the row's top at 25, translationY becomes -15.
                        // Once top is 0 or less, the header returns to 0.
                        if (intTag == 3) {
                            tvGroupDate.translationY = if (top > 0) {
                                (top - tvGroupDate.measuredHeight).toFloat()
                            } else {
                                0f
                            }
                        } else {
                            tvGroupDate.translationY = 0f
                        }
                    }
                }
            }
        })

        // 删除
        btnDelete.setOnClickListener {
            // With nothing selected the tap does nothing; changeButtonsStyle only changes how the
            // buttons look.
            if (mSelectedImage.isNotEmpty()) {
                DefaultDialog(this)
                    .setTitle("温馨提示")
                    .setContent("你确定要彻底删除吗？")
                    .setNegative("取消") { }
                    .setPositive("确定") {
                        // For each selected item, removes it from its group in the adapter and
                        // deletes its file, then refreshes the list once after the loop.
                        for (img in mSelectedImage) {
                            Log.i("ScannerActivity", "initEvent: ")
                            // 删除列表对象
                            mScannerGroupAdapter?.removeByElement(img.groupIndex, img)
                            AppUtils.deleteFile(img.path)
                        }
                        mScannerGroupAdapter?.notifyDataSetChanged()
                        // The selection is cleared only after the loop, because the loop reads it;
                        // then the counter and buttons are reset.
                        mSelectedImage.clear()
                        changeButtonsStyle()
                        CustomToast.show(this, "已经全部删除")
                    }
                    .show()
            }
        }
        btnRecover.setOnClickListener {
            if (mSelectedImage.isNotEmpty()) {
                val selectedsize = mSelectedImage.size
                Log.e("fred_selectedsize", "" + selectedsize)
                Log.e("fred_deviceId", Config.deviceId)
                // Sends the selected count as a request. The reply reaches reqHandle as 200 to go
                // ahead, 500 for a refusal with a message in obj, or 501 for a network error.
                HttpReqUtil.upd(this, selectedsize, reqHandle)
            }
        }
        // 筛选文件时间
        btn_filter_time.setOnClickListener {
            Log.e("fred_", "btn_filter_time");
            mFilterTimeDialog?.show()
        }
        btn_filter_size.setOnClickListener {
            Log.e("fred_", "btn_filter_size");
            mFilterSizeDialog?.show()
        }
    }

    // 筛选时间handle 点击了
    private val filterTimeHandle: Handler =
        Handler(Looper.getMainLooper(), Handler.Callback { msg ->
            Log.e("fred_filterTimeHandle", "" + msg.what)
            // Codes 0, 7, 30 and 365 are treated as time filters; any other code is treated as a
            // size option.
            if (msg.what == 0 || msg.what == 7 || msg.what == 30 || msg.what == 365) {
                // Rescans only when the value changes, so picking the current option again does
                // nothing.
                if (mTime != msg.what.toString()) {
                    mTime = msg.what.toString()
                    initEvent()
                }
            } else {
                // A size code outside 1 to 4 still updates mSize and rescans, but keeps the
                // previous mSizeMin and mSizeMax. For example, code 3 gives the range 102400 to
                // 1048576.
                if (mSize != msg.what.toString()) {
                    mSize = msg.what.toString()
                    if (mSize == "1") {
                        mSizeMin = "5120"
                        mSizeMax = "1073741824"
                    }
                    if (mSize == "2") {
                        mSizeMin = "10240"
                        mSizeMax = "102400"
                    }
                    if (mSize == "3") {
                        mSizeMin = "102400"
                        mSizeMax = "1048576"
                    }
                    if (mSize == "4") {
                        mSizeMin = "1048576"
                        mSizeMax = "1073741824"
                    }
                    initEvent()
                }
            }
            // Returning false lets the Handler go on to its own handleMessage, which does nothing
            // for a plain Handler.
            false
        })

    // 筛选大小handle 点击了
    private val filterSizeHandle: Handler =
        Handler(Looper.getMainLooper(), Handler.Callback { msg ->
            Log.e("fred_filterSizeHandle", "" + msg.what)
            false
        })

    /**
     * Called from the 500 branch of reqHandle when the user picks the buy option.
     */
    fun pay() {
        Log.e("fred", "xxxxxxxxx_pay");
        mPayDialog?.show()
    }


    /**
     * Runs on the main thread from the 4000 message, after the copy loop has finished. The adapter
     * items were already removed one by one during the copy, so only a refresh is left.
     */
    private fun recoverFinished() {
        mWaitDialog?.dismiss()
        // 刷新adapter
        mScannerGroupAdapter?.notifyDataSetChanged()
        // 清空列表
        mSelectedImage.clear()
        changeButtonsStyle()
        CustomToast.show(
            this,
            "恢复成功, 打开《文件管理》->在根路径的\"顶呱呱照片恢复\"文件夹中查看",
            Toast.LENGTH_LONG
        )
    }

    // 全选视图处理
    private fun changeSelectAll() {
        // 全选更改数据源
        for (group in mScannerGroupAdapter!!.data) {
            // The outer loop uses !! on the adapter, so this must run only after initView. The
            // membership check keeps select-all from adding an item twice when it was already
            // picked by hand.
            for (image in group.imageDataList) {
                image.isSelected = mIsSelectAll
                // 选择统计和记录
                if (mIsSelectAll && image !in mSelectedImage) mSelectedImage.add(image)
            }
        }
        // Unselecting all empties the whole selection at once, since every item was just marked
        // unselected.
        if (!mIsSelectAll) mSelectedImage.clear() // 1.全选按钮统计记录 2.按钮统计记录
        // 按钮状态
        changeButtonsStyle()
        // 刷新视图，一定放在各种数据状态最后
        mScannerGroupAdapter?.notifyDataSetChanged()
    }

    /**
     * Relies on each row's contentDescription holding its group title; a row with none leaves the
     * header text as it is.
     */
    private fun updateStickyHeader(recyclerView: RecyclerView) {
        // 获取列表可视范围内的第一个View
        val topChild = recyclerView.findChildViewUnder(0f, 0f)
        if (null != topChild && recyclerView.findChildViewUnder(
                0f,
                0f
            )!!.contentDescription != null) {
            // 获取该View对应的条目的分组数据
            val groupTitle = recyclerView.findChildViewUnder(0f, 0f)!!.contentDescription
            // 更新Header的数据内容
            if (groupTitle != tvGroupDate?.text) {
                // 更新TextView
                tvGroupDate?.text = recyclerView.findChildViewUnder(0f, 0f)!!.contentDescription
            }
        }
    }

    override fun getLayoutResID(): Int {
        return R.layout.activity_scanner
    }

    override fun initData() {
    }

    /**
     * Back always asks first; only the leave choice runs the real back handling, since leaving
     * drops the scan result.
     */
    override fun onBackPressed() {
        DefaultDialog(this)
            .setTitle("温馨提示")
            .setContent("下次进入需要重新扫描，确定要离开吗?")
            .setNegative("离开") { super.onBackPressed() }
            .setPositive("再等一等") { }
            .show()
    }

    /**
     * 其他界面处理完文件返回后，需要列表删除Item
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 100 with RESULT_OK means another screen handled one item. Its group and
        // position come as extras, with -1 when missing, and the !! throws if RESULT_OK comes back
        // with no data.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            val groupIndex = data!!.getIntExtra("groupIndex", -1)
            val curPosition = data.getIntExtra("position", -1)

            mScannerGroupAdapter?.removeByPosition(groupIndex, curPosition)
        }
    }

    // ================================事件总线操作================================
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectEvent(selectedImage: ImageData) {
        Log.i("ScannerActivity", "onSelectEvent: ")
        // The event object is the list item itself, so isSelected already holds its new state when
        // this runs.
        if (selectedImage.isSelected) {
            mSelectedImage.add(selectedImage)
        } else {
            mSelectedImage.remove(selectedImage)
        }
        // 按钮状态
        changeButtonsStyle()
    }

    @SuppressLint("SetTextI18n")
    fun changeButtonsStyle() {
        // The count text is always updated, but it is hidden while the count is zero.
        tvSelectedCount.text = "" + mSelectedImage.size
        if (mSelectedImage.isNotEmpty()) {
            tvSelectedCount.visibility = View.VISIBLE
            btnDelete.setBackgroundResource(R.drawable.button_function_enable)
            btnRecover.setBackgroundResource(R.drawable.button_function_enable)
        } else {
            tvSelectedCount.visibility = View.GONE
            btnDelete.setBackgroundResource(R.drawable.button_function)
            btnRecover.setBackgroundResource(R.drawable.button_function)
        }
    }


    // ==================================恢复任务===================================
    val mSelectedImage: MutableList<ImageData> = mutableListOf()

    /**
     * Registering in onStart and unregistering in onStop means selection events arrive only while
     * this screen is visible.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Handles the reply to HttpReqUtil.upd on the main looper. Only code 200 starts the copying;
     * 500 and 501 only show messages.
     */
    private val reqHandle: Handler =
        Handler(Looper.getMainLooper(), Handler.Callback { msg ->
            Log.e("fred_res", "" + msg?.what)
            when (msg.what) {
                200 -> {
                    Log.e("fred_res", "SYNC_OK " + msg?.what)
                    mWaitDialog = WaitDialog(this@ScannerActivity).apply { show() }
                    // The copying runs off the main thread; it reports to mHandler with a single
                    // message at the end, so the finishing UI work happens on the main thread.
                    GlobalScope.launch {
                        // Ends as 4001 for voice recovery and 4000 otherwise. mScannerType does
                        // not change during a run, so every item takes the same branch; with no
                        // items it stays 0, which mHandler does not handle.
                        var what = 0
                        // Voice files whose conversion failed, and that are not recovered.
                        var failed = 0
                        for (img in mSelectedImage) {
                            val imgFile = File(img.path)
                            // 音频
                            if (mScannerType == ScannerType.WX_AUDIOS) {
                                // 微信语音
                                val audio = File(imgFile.parent, "temp")
                                if (!audio.exists()) {
                                    audio.mkdir()
                                }
                                val newFile = File(audio.absolutePath, imgFile.name + ".mp3")
                                // An existing converted file is reused instead of converting
                                // again, as long as the source can still be read.
                                if (newFile.exists() && imgFile.canRead()) {
                                    FileUtils.copy2Recovery(this@ScannerActivity, newFile)
                                } else {
                                    val tempFile = File(audio.absolutePath, "temp_${imgFile.name}.mp3")
                                    // JNI.convert gets the source, the target and a scratch path.
                                    // Only a result of 1 counts as success, and the scratch file
                                    // is deleted either way.
                                    val result =
                                        JNI.convert(
                                            imgFile.absolutePath,
                                            newFile.absolutePath,
                                            tempFile.absolutePath
                                        )
                                    if (result == 1) {
                                        FileUtils.copy2Recovery(this@ScannerActivity, newFile)
                                    } else {
                                        // Voice sources are neither removed from the list nor
                                        // deleted, unlike the other branch.
                                        failed++
                                    }
                                    AppUtils.deleteFile(tempFile.path)
                                }
                                what = 4001
                            } else {
                                // The source is copied first and deleted only after the copy call
                                // returns.
                                FileUtils.copy2Recovery(this@ScannerActivity, imgFile)
                                // 从列表中删除, on the main thread, which the list reads on
                                runOnUiThread { mScannerGroupAdapter?.removeByElement(img.groupIndex, img) }
                                // 删除已经恢复的源文件
                                AppUtils.deleteFile(img.path)
                                what = 4000
                            }
                        }

                        // arg1 carries the failure count, which only the 4001 branch reads; in the
                        // other branch it stays 0.
                        val msg = Message.obtain()
                        msg.what = what
                        msg.arg1 = failed
                        mHandler.sendMessage(msg)
                    }
                }
                500 -> {
                    Log.e("fred_res", "SYNC_FARIL " + msg?.what)
                    mWaitDialog?.dismiss()
                    // Expects obj to hold the error text as a String; the dialog shows it as it
                    // stands.
                    val errOri = msg.obj as String
                    val defaultDialog = DefaultDialog(this@ScannerActivity).setTitle("温馨提示")
                    defaultDialog.setContent(errOri)
                        .setPositive("购买") {
                            pay()
                        }.setNegative("取消") {

                        }.show()
                }
                501 -> {
                    CustomToast.show(this@ScannerActivity, R.drawable.ic_tips, "网络异常，请检查网络是否可用！", Toast.LENGTH_LONG);

                }
            }
            false
        })

    /**
     * Receives progress and results from the scan tasks as 1000, 2000 and 3000, and the end of
     * recovery as 4000 or 4001, all on the main looper.
     */
    val mHandler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        when (msg.what) {
            1000 -> {
                // Unchecked cast: the task must send a NavigableMap from group key to items. The
                // map's key order gives the group order, and the first key becomes the sticky
                // header text.
                val groupedMap = msg.obj as java.util.NavigableMap<String, MutableList<ImageData>>
                val list = groupedMap.map { ImageGroup().apply { key = it.key; imageDataList = it.value } }.toMutableList()
                if (list.isNotEmpty()) {
                    val tvGroupDate = findViewById<TextView>(R.id.tvGroupDate)
                    tvGroupDate?.text = list[0].key
                }
                mScannerGroupAdapter?.setNewInstance(list)
                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility = View.GONE
                val tvScannedProgress = findViewById<TextView>(R.id.tvScannedProgress)
                tvScannedProgress.text = "扫描完成"
            }
            2000 -> {
                val groupedMap = msg.obj as java.util.NavigableMap<String, MutableList<ImageData>>
                // The list is replaced only when the map has entries; an empty result keeps the
                // previous groups on screen.
                if (!groupedMap.isNullOrEmpty()) {
                    // 清空数据后返回新数据
                    mScannerGroupAdapter?.data?.clear()
                    mScannerGroupAdapter?.setNewInstance(groupedMap.map { ImageGroup().apply { key = it.key; imageDataList = it.value } }.toMutableList())
                }
            }
            3000 -> {
                val progressData = msg.obj as ProgressData
                val tvScannedPics = findViewById<TextView>(R.id.tvScannedPics)
                tvScannedPics.text = TextUtils.concat(progressData.count.toString(), "张")
                // Progress below 100 shows a percentage, otherwise the finished text. For example,
                // count 42 with progress 37 shows "42张" and "扫描中(37%)...".
                if (progressData.progress < 100) {
                    val tvScannedProgress = findViewById<TextView>(R.id.tvScannedProgress)
                    tvScannedProgress.text =
                        TextUtils.concat("扫描中(", progressData.progress.toString(), "%)...")
                } else {
                    val tvScannedProgress = findViewById<TextView>(R.id.tvScannedProgress)
                    tvScannedProgress.text = "扫描完成"
                }
                findViewById<ProgressBar>(R.id.progressBar).progress = progressData.progress
            }
            4000 -> {
                recoverFinished()
            }
            4001 -> {
                // 语音恢复结束; arg1 counts the voice files that could not be converted.
                mWaitDialog?.dismiss()
                // The text depends only on whether arg1 is zero, and both buttons just close the
                // dialog.
                DefaultDialog(this@ScannerActivity)
                    .setTitle("温馨提示")
                    .setContent(if (msg.arg1 == 0) "恢复成功, 打开《文件管理》->在根路径的\"顶呱呱照片恢复\"文件夹中查看" else "部分语音转换失败，未能恢复")
                    .setPositive("关闭") { }
                    .setNegative("确定") { }
                    .show()
            }
        }
        // Returning false passes every message on to the Handler's own empty handleMessage.
        false
    })

}
