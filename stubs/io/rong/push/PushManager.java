// Stand-in for Rong's push SDK: PushManager keeps the last response it is handed, for the host to read.
package io.rong.push;

import android.content.Context;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private PushType lastType;
    private String lastAction;
    private long lastCode;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public synchronized void onErrorResponse(Context context, PushType type, String action, long errorCode) {
        lastType = type;
        lastAction = action;
        lastCode = errorCode;
    }

    /** The last response as "TYPE action code", or null before any. */
    public synchronized String getLastResponse() {
        return lastType == null ? null : lastType + " " + lastAction + " " + lastCode;
    }
}
