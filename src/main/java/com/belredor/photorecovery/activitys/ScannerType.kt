/*
 * Kinds of scan result, which PreviewActivity uses to choose image or video preview.
 */
package com.belredor.photorecovery.activitys

enum class ScannerType {
    IMAGES, VIDEOS, WX_IMAGES, WX_VIDEOS, WX_AUDIOS, QQ_IMAGES, QQ_VIDEOS
}
