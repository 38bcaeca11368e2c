/*
 * Three plain int counters for scan progress, all 0 on a new instance. The setters store any
 * value, with no check that progress stays within max.
 */
package com.belredor.photorecovery.bean;

/**
 * 扫描进度: 已发现数量 count, 已扫描 progress / 总数 max
 */
public class ProgressData {
    private int count;
    private int max;
    private int progress;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
