// Stand-in for Alipay's SDK PayTask: a payment service is not rebuilt here. Every payment answers
// unpaid (resultStatus 4000); nothing is charged.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /**
     * orderInfo is ignored here, while Alipay's payV2 pays the order it describes.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("result", "");
        result.put("memo", "unpaid");
        return result;
    }
}
