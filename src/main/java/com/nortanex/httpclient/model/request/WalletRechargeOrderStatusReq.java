/*
 * Asks the server for a recharge order's status and returns the reply's data as a plain string to
 * show the user.
 */
package com.nortanex.httpclient.model.request;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 充值订单状态，回应为给用户看的说明。
 */
public class WalletRechargeOrderStatusReq extends ApiRequest<String> {
    private final int orderType;
    private final String payChannel;
    private final String orderId;

    public WalletRechargeOrderStatusReq(int orderType, String payChannel, String orderId) {
        this.orderType = orderType;
        this.payChannel = payChannel;
        this.orderId = orderId;
    }

    @Override
    String path() {
        return "/mytio/wallet/recharge/orderstatus";
    }

    @Override
    Map<String, String> params() {
        Map<String, String> params = new LinkedHashMap<>();
        // orderType goes out as its decimal text, e.g. 2 becomes "2".
        params.put("orderType", String.valueOf(orderType));
        params.put("payChannel", payChannel);
        params.put("orderId", orderId);
        return params;
    }

    @Override
    String parse(JsonElement data) {
        // A missing or JSON-null data gives an empty string rather than null. A data value that is
        // an object or an array makes getAsString throw, and ApiRequest reports that as an HTTP
        // error.
        return data == null || data.isJsonNull() ? "" : data.getAsString();
    }
}
