/*
 * Turns a WeChatPayBean into a WeChat PayReq and sends it, using the app id from the bean rather
 * than WXLoginUtil.APP_ID.
 */
package com.belredor.photorecovery.wxapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 调起微信支付
 */
public class WeChatPayUtil {

    /**
     * @return 是否已交给微信; 本机未安装微信时为 false
     */
    public static boolean pay(Context context, WeChatPayBean bean) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, bean.getAppid(), true);
        // The install check comes first, so nothing is registered on a device without WeChat.
        if (!api.isWXAppInstalled()) {
            return false;
        }
        api.registerApp(bean.getAppid());
        PayReq req = new PayReq();
        req.appId = bean.getAppid();
        req.partnerId = bean.getPartnerid();
        req.prepayId = bean.getPrepayid();
        req.packageValue = bean.getPackageValue();
        req.nonceStr = bean.getNoncestr();
        req.timeStamp = bean.getTimestamp();
        req.sign = bean.getSign();
        // true only means the request was handed to WeChat; it does not carry the payment result.
        return api.sendReq(req);
    }
}
