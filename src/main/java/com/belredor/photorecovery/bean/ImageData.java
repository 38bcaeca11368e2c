/*
 * Marks a scanned image path; all state and behavior come from MediaData.
 */
package com.belredor.photorecovery.bean;

/**
 * 扫描到的图片
 */
public class ImageData extends MediaData {

    public ImageData(String path, boolean selected) {
        super(path, selected);
    }
}
