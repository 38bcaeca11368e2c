/*
 * One-property bean for the nickname. It stays null until set and is stored as given.
 */
package com.belredor.photorecovery.wxapi;

/**
 * 登录用户的资料 (保存在 "userinfo" 中的 JSON)
 */
public class WXLoginUserInfo {
    private String nickname;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
