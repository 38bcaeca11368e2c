package com.belredor.photorecovery.utils

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import app.util.DateFormatter
import java.io.File
import java.util.Locale

/**
 * The recovery folder and what the scan screens need beside app.common.AppUtils (deleteFile,
 * countFiles, getMediaType) and app.util.DateFormatter.
 */
object FileUtils {

    /** 恢复文件夹: 存储根路径的 "顶呱呱照片恢复"; 扫描跳过它 */
    val exportDir: String
        get() = File(Environment.getExternalStorageDirectory(), "顶呱呱照片恢复").absolutePath

    /** 复制到恢复文件夹; 同名文件已在时另取 "名(1).ext" 这样的名字 */
    fun copy2Recovery(context: Context, file: File): File {
        val dir = File(exportDir)
        dir.mkdirs()
        var dest = File(dir, file.name)
        var n = 1
        val ext = file.name.removePrefix(file.nameWithoutExtension)
        while (dest.exists()) dest = File(dir, "${file.nameWithoutExtension}(${n++})$ext")
        file.copyTo(dest)
        MediaScannerConnection.scanFile(context, arrayOf(dest.path), null, null)
        return dest
    }

    /** 文件日期 yyyy-MM-dd (Android 的文件没有创建时间, 取最后修改时间) */
    fun getFileCreateDate(file: File): String = DateFormatter.formatDate(file.lastModified())

    /** 如 512B, 12.5KB, 3.2MB, 1.1GB */
    fun getFormatSize(size: Long): String = when {
        size < 1024 -> "${size}B"
        size < 1024 * 1024 -> String.format(Locale.ROOT, "%.1fKB", size / 1024f)
        size < 1024 * 1024 * 1024 -> String.format(Locale.ROOT, "%.1fMB", size / 1024f / 1024f)
        else -> String.format(Locale.ROOT, "%.1fGB", size / 1024f / 1024f / 1024f)
    }
}
