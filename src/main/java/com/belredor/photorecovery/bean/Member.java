/*
 * Holds an expiry string and a vip flag. A new instance has vip false and expires null, and
 * neither value is checked against the other.
 */
package com.belredor.photorecovery.bean;

/**
 * 会员信息: 到期日与是否有效
 */
public class Member {
    private String expires;
    private boolean vip;

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }
}
