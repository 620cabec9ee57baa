// Stand-in for Alipay's share API. Requests reach the Alipay app as an Intent started on the
// context; its responses come back as an intent that carries an error code.
package com.alipay.share.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class APAPIFactory {

    public static final String ACTION_SEND = "com.alipay.share.sdk.SEND";
    public static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";
    public static final String EXTRA_APP_ID = "alipay_share_app_id";
    public static final String EXTRA_TRANSACTION = "alipay_share_transaction";
    public static final String EXTRA_ERR_CODE = "alipay_share_err_code";
    public static final String EXTRA_ERR_STR = "alipay_share_err_str";

    public static IAPApi createZFBApi(final Context context, final String appId, boolean checkSignature) {
        return new IAPApi() {
            @Override
            public boolean sendReq(BaseReq req) {
                Bundle bundle = new Bundle();
                req.toBundle(bundle);
                bundle.putString(EXTRA_APP_ID, appId);
                Intent intent = new Intent(ACTION_SEND).setPackage(ALIPAY_PACKAGE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle);
                try {
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean handleIntent(Intent intent, IAPAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
