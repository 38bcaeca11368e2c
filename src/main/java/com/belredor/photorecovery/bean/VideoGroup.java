/*
 * Pairs a group key with its list of scanned video items. Both are stored as given, without
 * copying, and stay null until set.
 */
package com.belredor.photorecovery.bean;

import java.util.List;

/**
 * 按日期 (key) 分组的扫描结果
 */
public class VideoGroup {
    private String key;
    private List<VideoData> videoDataList;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<VideoData> getVideoDataList() {
        return videoDataList;
    }

    public void setVideoDataList(List<VideoData> videoDataList) {
        this.videoDataList = videoDataList;
    }
}
