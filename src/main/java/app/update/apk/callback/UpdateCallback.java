package app.update.apk.callback;

/**
 * 更新界面的选项
 */
public class UpdateCallback {
    /**
     * true: 可选更新, 用户可以稍后再更新; false: 强制更新
     */
    public boolean isChoose;
}
