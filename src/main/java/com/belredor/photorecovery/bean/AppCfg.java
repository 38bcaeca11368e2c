/*
 * Holds the server configuration as two nested beans, the switches and the update info. Both stay
 * null until set.
 */
package com.belredor.photorecovery.bean;

/**
 * 服务器下发的应用配置: cfg 开关与 upd 更新信息
 */
public class AppCfg {
    private Cfg cfg;
    private Upd upd;

    public Cfg getCfg() {
        return cfg;
    }

    public void setCfg(Cfg cfg) {
        this.cfg = cfg;
    }

    public Upd getUpd() {
        return upd;
    }

    public void setUpd(Upd upd) {
        this.upd = upd;
    }
}
