/*
 * Same Huawei push registration as the platform-level class: on the main thread it connects to
 * HMS, then requests a token and reports its return code to PushManager.
 */
package io.rong.push.platform.hms;

import android.content.Context;
import android.os.Handler;

import com.facebook.react.bridge.ReactApplicationContext;

import io.rong.push.PushManager;
import io.rong.push.PushType;
import io.rong.push.common.RLog;
import io.rong.push.platform.IPush;
import io.rong.push.platform.hms.common.handler.ConnectHandler;
import io.rong.push.platform.hms.push.handler.GetTokenHandler;
import io.rong.push.pushconfig.PushConfig;

public class HWPushOK implements IPush {

    private static final String TAG = HWPushOK.class.getSimpleName();

    @Override
    public void register(final Context context, PushConfig appInfo) {
        // Posting to the main looper makes register return immediately, with the HMS calls running
        // afterwards on the UI thread.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 建链
                HMSAgent.init(((ReactApplicationContext) context).getCurrentActivity());
                // The current activity comes from casting context to ReactApplicationContext, so
                // any other Context type throws inside the posted task.
                HMSAgent.connect(null, new ConnectHandler() {
                    @Override
                    public void onConnect(int rst) {
                        RLog.d(TAG, "onConnect rst: " + rst);
                        // A non-zero connect result stops here after logging; the token is
                        // requested only on 0.
                        if (rst == 0) {
                            RLog.d(TAG, "HMS start get token");
                            HMSAgent.Push.getToken(new GetTokenHandler() {
                                @Override
                                public void onResult(int rtnCode) {
                                    RLog.d(TAG, "get token end, rtnCode: " + rtnCode);
                                    // The token result code, whatever its value, is passed to
                                    // onErrorResponse with the "request_token" label.
                                    PushManager.getInstance().onErrorResponse(context, PushType.HUAWEI, "request_token", rtnCode);
                                }
                            });
                        }
                    }
                });
            }
        });
    }
}
