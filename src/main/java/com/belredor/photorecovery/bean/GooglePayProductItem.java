/*
 * Ties each product constant to its price as text. MEMBER is the only constant, priced 9.99.
 */
package com.belredor.photorecovery.bean;

/**
 * Google Play 商品与金额
 */
public enum GooglePayProductItem {
    MEMBER("9.99");

    private final String amount;

    GooglePayProductItem(String amount) {
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }
}
