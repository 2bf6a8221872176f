// Stand-in for the Play in-app billing helper's purchase record (part of the billing stand-in,
// IabHelper).
package com.ixrivik.utilPurchase;

/** An owned product: its SKU, the store's order id and the payload the buyer's app sent. */
public class Purchase {
    private final String sku;
    private final String orderId;
    private final String developerPayload;

    public Purchase(String sku, String orderId, String developerPayload) {
        this.sku = sku;
        this.orderId = orderId;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase(" + sku + ", " + orderId + ")";
    }
}
