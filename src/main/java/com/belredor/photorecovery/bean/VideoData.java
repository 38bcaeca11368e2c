/*
 * Marks a scanned video path; all state and behavior come from MediaData.
 */
package com.belredor.photorecovery.bean;

/**
 * 扫描到的视频
 */
public class VideoData extends MediaData {

    public VideoData(String path, boolean selected) {
        super(path, selected);
    }
}
