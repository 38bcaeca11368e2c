/*
 * Pairs a channel name with a map of extra key-value strings. Both fields are public and stored as
 * passed.
 */
package app.channel.apk.info;

import java.util.HashMap;

/**
 * 安装包注释里的渠道信息: 渠道名与其余的键值
 */
public class ChannelInfo {
    public String channel;
    public HashMap<String, String> extras;

    public ChannelInfo(String channel, HashMap<String, String> extras) {
        this.channel = channel;
        this.extras = extras;
    }
}
