/*
 * Marks a scanned audio path; all state and behavior come from MediaData.
 */
package com.belredor.photorecovery.bean;

/**
 * 扫描到的音频
 */
public class AudioData extends MediaData {

    public AudioData(String path, boolean selected) {
        super(path, selected);
    }
}
