/*
 * Places a wallet recharge order. The four constructor values are posted as form fields to the
 * recharge endpoint, and Gson maps the reply's data object onto a PayResp.
 */
package com.nortanex.httpclient.model.request;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.nortanex.httpclient.model.response.PayResp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 钱包充值下单：type 1 微信、2 支付宝；回应带支付信息或支付页地址。
 */
public class WalletRechargeAppShopReq extends ApiRequest<PayResp> {
    private final String tradeNo;
    private final String name;
    private final String type;
    private final String money;

    public WalletRechargeAppShopReq(String tradeNo, String name, String type, String money) {
        this.tradeNo = tradeNo;
        this.name = name;
        this.type = type;
        this.money = money;
    }

    @Override
    String path() {
        return "/mytio/wallet/recharge/appshop";
    }

    @Override
    Map<String, String> params() {
        // A LinkedHashMap keeps insertion order, so the form goes out as tradeNo, name, type,
        // money; ApiRequest sends a null value as an empty field.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("tradeNo", tradeNo);
        params.put("name", name);
        params.put("type", type);
        params.put("money", money);
        return params;
    }

    @Override
    PayResp parse(JsonElement data) {
        // Keys absent from data keep PayResp's field defaults; a missing or JSON-null data yields
        // a null PayResp.
        return new Gson().fromJson(data, PayResp.class);
    }
}
