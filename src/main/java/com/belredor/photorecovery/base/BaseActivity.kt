/*
 * Fixes the setup order for subclasses: the layout is set first so initView can find its views,
 * then data, then events, each once per onCreate.
 */
package com.belredor.photorecovery.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * 页面基类: 设置布局后依次 initView, initData, initEvent
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResID())
        initView()
        initData()
        initEvent()
    }

    abstract fun getLayoutResID(): Int

    abstract fun initView()

    abstract fun initData()

    abstract fun initEvent()
}
