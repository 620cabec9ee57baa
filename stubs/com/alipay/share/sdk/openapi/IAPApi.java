// Stand-in for Alipay's share API: sends requests to the Alipay app and reads its responses.
package com.alipay.share.sdk.openapi;

import android.content.Intent;

public interface IAPApi {
    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IAPAPIEventHandler handler);
}
