/*
 * Sends a web page link to a WeChat chat under the same app id that login uses.
 */
package com.belredor.photorecovery.wxapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 分享网页到微信
 */
public class WeChatShareUtil {

    /**
     * @return 是否已交给微信
     */
    public static boolean shareWebpage(Context context, String url, String title, String description) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, WXLoginUtil.APP_ID, true);
        api.registerApp(WXLoginUtil.APP_ID);
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = title;
        message.description = description;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The tag is "webpage" followed by the millisecond clock, so separate shares carry
        // different tags for matching replies.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        // WXSceneSession targets a chat conversation rather than the moments feed or favorites.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        return api.sendReq(req);
    }
}
