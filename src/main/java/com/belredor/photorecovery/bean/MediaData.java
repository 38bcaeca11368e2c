/*
 * Base for scanned image, video and audio items. It holds a fixed path plus mutable selection,
 * group index and position. The extension and readable size are derived from the path on each
 * call.
 */
package com.belredor.photorecovery.bean;

import com.belredor.photorecovery.utils.FileUtils;

import java.io.File;
import java.util.Locale;

/**
 * 扫描到的文件, 以及它在列表中的选中状态和位置 (图片、视频、音频共用)
 */
public class MediaData {
    private final String path;
    private boolean selected;
    private int groupIndex;
    private int position;

    public MediaData(String path, boolean selected) {
        this.path = path;
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * 扩展名, 大写, 如 JPG
     */
    public String getExt() {
        // Only the last dot counts: photo.backup.jpg gives JPG, and a name with no dot gives an
        // empty string.
        int dot = path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot + 1).toUpperCase(Locale.ROOT);
    }

    /**
     * 文件大小, 如 12.5KB
     */
    public String getSize() {
        // The size is read from disk on every call. A missing file has length 0 and shows as 0B.
        return FileUtils.INSTANCE.getFormatSize(new File(path).length());
    }
}
