/*
 * Carries seven string properties for one purchase, each with a plain getter and setter. Nothing
 * is validated or derived: every field is null until set and is returned exactly as stored.
 */
package com.belredor.photorecovery.bean;

/**
 * 上报服务器的 Google Play 订单
 */
public class GooglePayOrder {
    private String deviceId;
    private String orderId;
    private String purchaseToken;
    /**
     * Kept as text, so a price such as 9.99 passes through without floating-point rounding.
     */
    private String amountValue;
    private String productId;
    private String packageName;
    private String channelName;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getAmountValue() {
        return amountValue;
    }

    public void setAmountValue(String amountValue) {
        this.amountValue = amountValue;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }
}
