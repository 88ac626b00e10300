/*
 * Stand-in for the billing SDK's PayTask (not served by any registry). It takes no payment and
 * answers every order as unpaid: resultStatus "6001", the code for a payment that did not go through.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        // The SDK's payV2 runs a payment flow for orderInfo, but this stub ignores both arguments
        // and answers at once.
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "未支付");
        return result;
    }
}
