// Stand-in for Xiaomi's push SDK: a pushed message with its title, content and extra data.
package com.xiaomi.mipush.sdk;

import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only a title, content and extra map, unlike the real message, which also carries an id,
 * description and topic.
 */
public class MiPushMessage implements Serializable {

    private String title;
    private String content;
    private HashMap<String, String> extra;

    public MiPushMessage(String title, String content, Map<String, String> extra) {
        this.title = title;
        this.content = content;
        this.extra = extra == null ? null : new HashMap<>(extra);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("content", content);
        if (extra != null) {
            bundle.putSerializable("extra", extra);
        }
        return bundle;
    }
}
