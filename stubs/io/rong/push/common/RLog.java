// Stand-in for Rong's push SDK: its log, written to Android's.
package io.rong.push.common;

import android.util.Log;

public class RLog {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
