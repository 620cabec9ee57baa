// Stand-in for Rong's push SDK: PushManager keeps each response it is handed, for the host to read.
package io.rong.push;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private final List<String> responses = new CopyOnWriteArrayList<>();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void onErrorResponse(Context context, PushType type, String action, long errorCode) {
        responses.add(type + " " + action + " " + errorCode);
    }

    /** Each response as "TYPE action code", oldest first. */
    public List<String> getResponses() {
        return responses;
    }
}
