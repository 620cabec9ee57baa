// Stand-in for Rong's push SDK: a vendor's push registration, which Rong's PushManager calls.
package io.rong.push.platform;

import android.content.Context;

import io.rong.push.pushconfig.PushConfig;

public interface IPush {
    void register(Context context, PushConfig config);
}
