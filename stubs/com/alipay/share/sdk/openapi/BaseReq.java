// Stand-in for Alipay's share API: a request to the Alipay app, written into the intent that carries it.
package com.alipay.share.sdk.openapi;

import android.os.Bundle;

public abstract class BaseReq {

    public String transaction;

    public void toBundle(Bundle bundle) {
        bundle.putString(APAPIFactory.EXTRA_TRANSACTION, transaction);
    }
}
