/*
 * Carries one update description as plain properties: status, version code and name, release text,
 * download location, package size and checksum. Values are stored as given. A new instance has
 * status 0, which the class comment reads as no update, and null strings.
 */
package com.belredor.photorecovery.bean;

/**
 * 版本更新信息. status: 0 无更新, 1 强制更新, 2 可选更新
 */
public class Upd {
    /**
     * Only 0, 1 and 2 are described; any other value is stored unchecked.
     */
    private int status;
    private int versionCode;
    private String versionName;
    private String content;
    private String downloadUrl;
    /**
     * A long, so sizes past the int range still fit.
     */
    private long apkSize;
    private String apkMd5;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public long getApkSize() {
        return apkSize;
    }

    public void setApkSize(long apkSize) {
        this.apkSize = apkSize;
    }

    public String getApkMd5() {
        return apkMd5;
    }

    public void setApkMd5(String apkMd5) {
        this.apkMd5 = apkMd5;
    }
}
