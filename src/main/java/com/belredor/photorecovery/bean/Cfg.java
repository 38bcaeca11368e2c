/*
 * Holds three configuration values. A new instance has login true, ad false and wx null, so
 * anything that never sets them keeps those defaults.
 */
package com.belredor.photorecovery.bean;

/**
 * 配置开关: 广告、购买前是否需要登录、客服微信号
 */
public class Cfg {
    private boolean ad;
    private boolean login = true;
    private String wx;

    public boolean isAd() {
        return ad;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public String getWx() {
        return wx;
    }

    public void setWx(String wx) {
        this.wx = wx;
    }
}
