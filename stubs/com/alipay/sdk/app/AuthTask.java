// Stand-in for Alipay's AuthTask. Alipay's sign-in service is not here, so every request is
// refused unless a test's own call to setGrantedForTest lets it grant; then the result carries
// success=true and result_code=200 followed by the auth info's own pairs.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class AuthTask {

    private static volatile boolean granted;

    public AuthTask(Activity activity) {
    }

    public static void setGrantedForTest(boolean granted) {
        AuthTask.granted = granted;
    }

    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", granted ? "9000" : "6001");
        result.put("result", granted ? "success=true&result_code=200&" + authInfo : "");
        result.put("memo", "");
        return result;
    }
}
