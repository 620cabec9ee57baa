// Stand-in for Alipay's share API: shared text.
package com.alipay.share.sdk.openapi;

import android.os.Bundle;

public class APTextObject implements APMediaMessage.IMediaObject {

    public String text;

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString("text", text);
    }
}
