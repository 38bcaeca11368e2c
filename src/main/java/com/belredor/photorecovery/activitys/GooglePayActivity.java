/*
 * Runs one in-app purchase of the "membership" product through Google Play Billing and closes
 * itself when the purchase ends. onCreate builds the billing client with purchasesUpdatedListener
 * and starts an asynchronous connection. A successful setup queries that one product, and
 * skuDetailsResponseListener launches the purchase flow with the first result. Each purchase
 * reported back goes to handlePurchase, which consumes it and, only if consumption succeeds,
 * uploads an order, logs analytics events and acknowledges the token. The activity finishes on an
 * empty product list, a cancelled or failed purchase, a service disconnect, or any message
 * reaching reqHandler.
 */
package com.belredor.photorecovery.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.belredor.photorecovery.bean.GooglePayOrder;
import com.belredor.photorecovery.bean.GooglePayProductItem;
import app.util.ApiClient;
import app.util.AppConfig;
import com.belredor.photorecovery.utils.HttpReqUtil;

import java.util.ArrayList;
import java.util.List;

public class GooglePayActivity extends Activity {
    private String TAG = "FRED_"+GooglePayActivity.class.getSimpleName();
    private BillingClient billingClient;
    /**
     * Receives the answer to the query made in onBillingSetupFinished. That query names a single
     * product, so only the first SkuDetails entry is used.
     */
    private SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            Log.e(TAG, "$$$$$$$$$$$$$$$$$$$$$$$");
            Log.e(TAG, "billingResult:");
            Log.e(TAG, JSONObject.toJSONString(billingResult));
            Log.e(TAG, "$$$$$$$$$$$$$$$$$$$$$$$");
            Log.e(TAG, "skuDetailsList:");
            Log.e(TAG, JSONObject.toJSONString(skuDetailsList));
            // With a null or empty list there is nothing to buy, so the screen closes instead of
            // waiting.
            if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                finish();
                return;
            }
            SkuDetails skuDetails = skuDetailsList.get(0);
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            // The returned code only says whether the flow could start. The purchase outcome
            // arrives later at purchasesUpdatedListener.
            BillingResult result = billingClient.launchBillingFlow(GooglePayActivity.this, flowParams);
            int responseCode = result.getResponseCode();
            Log.e(TAG, "responseCode:" + responseCode);
        }
    };

    /**
     * Registered on the client in onCreate, so it receives the result of every flow this client
     * launches.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Log.e(TAG, "billingResult:" + billingResult);
            // An OK code with a null purchase list matches neither branch above it and falls
            // through to the final else, which finishes the activity.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.e(TAG, "取消支付");
                finish();
            } else {
                Log.e(TAG, "支付出错");
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The library requires enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(GooglePayActivity.this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        // The connection is asynchronous, so the product query is issued only from this callback.
        // A setup code other than OK triggers no further call, and the activity stays open.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.e(TAG, "billingClient onBillingSetupFinished ----------- OPEN");
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    //获取Sku详细信息
                    List<String> skuList = new ArrayList<>();
                    // Queried as the INAPP type, a one-time product, which is the kind
                    // handlePurchase later consumes.
                    skuList.add("membership");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e(TAG, "billingClient onBillingServiceDisconnected ------------ CLOSE");
                // A disconnect ends the activity; no reconnection is attempted.
                finish();
            }
        });
    }

    /**
     * 处理查询到的购买
     */
    private void handlePurchase(Purchase purchase) {
        // Consumption runs first. The order upload, the analytics events and the acknowledgement
        // all run only inside its callback when it reports OK.
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.e(TAG, "onAcknowledgePurchaseResponse code:" + billingResult.getResponseCode());
            }
        };
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // 消耗状态。
                    Log.e(TAG, "handlePurchase 支付成功");
                    String orderId = purchase.getOrderId();
                    String purchaseToken1 = purchase.getPurchaseToken();
                    String developerPayload = purchase.getDeveloperPayload();
                    // getSkus().get(0) assumes the purchase carries at least one product id; the
                    // same lookup repeats below.
                    String sku = purchase.getSkus().get(0);
                    long purchaseTime = purchase.getPurchaseTime();
                    Log.e(TAG, orderId);
                    Log.e(TAG, "a " + developerPayload);
                    Log.e(TAG, sku);
                    Log.e(TAG, "" + purchaseTime);
                    //上传订单到服务器创建订单
                    GooglePayOrder googlePayOrder = new GooglePayOrder();
                    googlePayOrder.setDeviceId(ApiClient.getDeviceId(GooglePayActivity.this));
                    googlePayOrder.setOrderId(orderId);
                    googlePayOrder.setPurchaseToken(purchaseToken1);
                    // The amount always comes from GooglePayProductItem.MEMBER, whatever SKU was
                    // bought.
                    googlePayOrder.setAmountValue(GooglePayProductItem.MEMBER.getAmount());
                    googlePayOrder.setProductId(purchase.getSkus().get(0));
                    googlePayOrder.setPackageName(AppConfig.packageName);
                    googlePayOrder.setChannelName(AppConfig.channelName);
                    // The server reply is routed to reqHandler, and that handler finishing the
                    // activity is what closes this screen after a success.
                    HttpReqUtil.createOrderByGooglePay(GooglePayActivity.this, reqHandler, googlePayOrder);

                    // facebook vip 支付统计
                    AppEventsLogger logger = AppEventsLogger.newLogger(GooglePayActivity.this);
                    logger.logEvent(purchase.getSkus().get(0));
                    //firebase
                    Bundle params = new Bundle();
                    // The bundle key is the product id and the value is the fixed string "999".
                    params.putString(purchase.getSkus().get(0), "999");
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(GooglePayActivity.this);
                    firebaseAnalytics.logEvent("GooglePay", params);
                    //Acknowledge
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                } else {
                    // Handle error responses.
                    Log.e(TAG, "handlePurchase 支付失败");
                }
            }
        };
        // Returns at once; the listener above runs when consumption completes.
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Every message closes the activity, whatever its what code.
     */
    private Handler reqHandler = new Handler() {
        public void handleMessage(Message msg) {
            int what = msg.what;
            finish();

        }
    };




}
