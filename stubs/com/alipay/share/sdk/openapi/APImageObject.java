// Stand-in for Alipay's share API: a shared image, by its url.
package com.alipay.share.sdk.openapi;

import android.os.Bundle;

public class APImageObject implements APMediaMessage.IMediaObject {

    public String imageUrl;

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString("imageUrl", imageUrl);
    }
}
