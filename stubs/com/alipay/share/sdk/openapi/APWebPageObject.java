// Stand-in for Alipay's share API: a shared web page, by its url.
package com.alipay.share.sdk.openapi;

import android.os.Bundle;

public class APWebPageObject implements APMediaMessage.IMediaObject {

    public String webpageUrl;

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString("webpageUrl", webpageUrl);
    }
}
