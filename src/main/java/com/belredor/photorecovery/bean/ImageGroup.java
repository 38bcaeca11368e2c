/*
 * Pairs a group key with its list of scanned image items. Both are stored as given, without
 * copying, and stay null until set.
 */
package com.belredor.photorecovery.bean;

import java.util.List;

/**
 * 按日期 (key) 分组的扫描结果
 */
public class ImageGroup {
    private String key;
    private List<ImageData> imageDataList;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<ImageData> getImageDataList() {
        return imageDataList;
    }

    public void setImageDataList(List<ImageData> imageDataList) {
        this.imageDataList = imageDataList;
    }
}
