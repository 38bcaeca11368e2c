/*
 * Starts a WeChat login by sending an authorization request through the WeChat SDK under a fixed
 * app id.
 */
package com.belredor.photorecovery.wxapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信登录
 */
public class WXLoginUtil {

    /**
     * 应用在微信开放平台的 AppID
     */
    public static final String APP_ID = "wx_photorecovery";

    public static void login(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        // The app id is registered with WeChat before the request is sent.
        api.registerApp(APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The fixed state string travels with the request and comes back in the reply, where it
        // can be compared.
        req.state = "photorecovery_login";
        api.sendReq(req);
    }
}
