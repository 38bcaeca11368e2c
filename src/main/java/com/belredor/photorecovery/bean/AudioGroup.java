/*
 * Pairs a group key with its list of scanned audio items. Both are stored as given, without
 * copying, and stay null until set.
 */
package com.belredor.photorecovery.bean;

import java.util.List;

/**
 * 按日期 (key) 分组的扫描结果
 */
public class AudioGroup {
    private String key;
    private List<AudioData> audioDataList;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<AudioData> getAudioDataList() {
        return audioDataList;
    }

    public void setAudioDataList(List<AudioData> audioDataList) {
        this.audioDataList = audioDataList;
    }
}
