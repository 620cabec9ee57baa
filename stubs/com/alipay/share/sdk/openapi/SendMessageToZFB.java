// Stand-in for Alipay's share API: the request that shares a message.
package com.alipay.share.sdk.openapi;

import android.os.Bundle;

public class SendMessageToZFB {

    public static class Req extends BaseReq {

        public APMediaMessage message;

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            message.toBundle(bundle);
        }
    }
}
