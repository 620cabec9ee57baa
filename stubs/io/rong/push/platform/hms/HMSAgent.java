// Stand-in for Huawei's HMS agent as Rong ships it; HMS is a device service that is not here.
// connect succeeds only once init was given an activity, and a token only after a connect.
package io.rong.push.platform.hms;

import android.app.Activity;

import io.rong.push.platform.hms.common.handler.ConnectHandler;
import io.rong.push.platform.hms.push.handler.GetTokenHandler;

public class HMSAgent {

    public static final int AGENT_SUCCESS = 0;
    public static final int AGENT_NO_ACTIVITY = -1001;
    public static final int AGENT_NOT_CONNECTED = -1005;

    private static Activity activity;
    private static boolean connected;

    public static synchronized boolean init(Activity activity) {
        HMSAgent.activity = activity;
        connected = false;
        return activity != null;
    }

    /** Connects with the given activity, or else the one init was given. */
    public static void connect(Activity activity, ConnectHandler handler) {
        // Answers at once on the calling thread, unlike the real agent, which answers later.
        int result;
        synchronized (HMSAgent.class) {
            connected = activity != null || HMSAgent.activity != null;
            result = connected ? AGENT_SUCCESS : AGENT_NO_ACTIVITY;
        }
        handler.onConnect(result);
    }

    public static class Push {

        public static void getToken(GetTokenHandler handler) {
            handler.onResult(connected ? AGENT_SUCCESS : AGENT_NOT_CONNECTED);
        }
    }
}
