/*
 * Picks resultStatus and result out of the map returned by a payment call. A null map leaves both
 * null, and memo is not kept.
 */
package com.nortanex.wallet.yanxun.activity;

import java.util.Map;

/**
 * 支付宝 payV2 的同步结果：resultStatus（9000 成功、6001 取消）、result、memo。
 */
public class PayResult {
    private final String resultStatus;
    private final String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult == null ? null : rawResult.get("resultStatus");
        result = rawResult == null ? null : rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
