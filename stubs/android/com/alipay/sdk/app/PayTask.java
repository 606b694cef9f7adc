// Stand-in for Alipay's PayTask (com.alipay.sdk.app, not served here): billing stand-in. No payment can be made
// here, so every payment answers unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/** Pays an Alipay order. */
public class PayTask {
    /** The answer's status for an order that was not paid. */
    private static final String STATUS_NOT_PAID = "4000";

    public PayTask(Activity activity) {
    }

    /**
     * Answers at once that orderInfo was not paid.
     * @return resultStatus (never the paid status 9000), memo (why) and result (empty: nothing was paid)
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", STATUS_NOT_PAID);
        answer.put("memo", "支付宝支付不可用，订单未支付");
        answer.put("result", "");
        return answer;
    }
}
