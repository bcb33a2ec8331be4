/*
 * Result of a recharge order, filled by Gson from the reply's data. String fields start empty, so
 * a key absent from the reply reads as an empty string instead of null.
 */
package com.nortanex.httpclient.model.response;

/**
 * 充值下单的回应。
 */
public class PayResp {
    private String payInfo = "";
    private String payUrl = "";
    private int orderType;
    private String payChannel = "";
    /**
     * Numeric fields such as orderType and webPay read as 0 when their key is absent.
     */
    private int webPay;
    private String orderNo = "";

    public String getPayInfo() {
        return payInfo;
    }

    public String getPayUrl() {
        return payUrl;
    }

    public int getOrderType() {
        return orderType;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public int getWebPay() {
        return webPay;
    }

    public String getOrderNo() {
        return orderNo;
    }
}
