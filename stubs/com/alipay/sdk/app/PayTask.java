// Stand-in for Alipay's PayTask. Alipay's app and payment service are not here, so every payment
// answers unpaid (6001) unless a test's own call to setPaidForTest lets it succeed; then the
// response holds the order string's own key=value pairs.
package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile boolean paid;

    public PayTask(Activity activity) {
    }

    public static void setPaidForTest(boolean paid) {
        PayTask.paid = paid;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        if (!paid) {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "cancelled");
            return result;
        }
        try {
            JSONObject response = new JSONObject();
            for (String pair : orderInfo.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) {
                    response.put(pair.substring(0, split), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
                }
            }
            result.put("resultStatus", "9000");
            result.put("result", new JSONObject().put("alipay_trade_app_pay_response", response).toString());
            result.put("memo", "");
        } catch (Exception e) {
            result.put("resultStatus", "4000");
            result.put("result", "");
            result.put("memo", e.getMessage());
        }
        return result;
    }
}
