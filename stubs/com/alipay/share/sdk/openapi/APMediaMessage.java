// Stand-in for Alipay's share API: the shared message and the object it carries.
package com.alipay.share.sdk.openapi;

import android.os.Bundle;

public class APMediaMessage {

    public String title;
    public String description;
    public String thumbUrl;
    public IMediaObject mediaObject;

    public interface IMediaObject {
        void toBundle(Bundle bundle);
    }

    void toBundle(Bundle bundle) {
        bundle.putString("title", title);
        bundle.putString("description", description);
        bundle.putString("thumbUrl", thumbUrl);
        mediaObject.toBundle(bundle);
    }
}
