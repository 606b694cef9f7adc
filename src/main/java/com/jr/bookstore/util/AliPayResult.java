/*
 * Copies the three entries of an Alipay payment result map into fields. A null map leaves them all
 * null, so getResultStatus then returns null.
 */
package com.jr.bookstore.util;

import java.util.Map;

/**
 * 支付宝支付结果（PayTask.payV2 返回的 map），resultStatus 为 "9000" 表示支付成功，result 为结果数据，memo 为说明
 */
public class AliPayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public AliPayResult(Map<String, String> rawResult) {
        if (rawResult == null) return;
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
