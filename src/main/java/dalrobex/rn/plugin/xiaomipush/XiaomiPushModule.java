/*
 * Drives MiPushClient from JS under the module name "XiaomiPush": registration, pause, resume,
 * unregistration, topic subscribe and unsubscribe, and topic listing. Registration and topic
 * changes are answered asynchronously through XiaomiMessageReceiver, so these methods park their
 * promise there before calling the SDK. The other methods resolve as soon as the SDK call returns.
 * The constructor publishes the instance in the static module field, which the receiver reads to
 * emit events.
 */
package dalrobex.rn.plugin.xiaomipush;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class XiaomiPushModule extends ReactContextBaseJavaModule {

    /**
     * Holds the most recently constructed instance. It is null before then, and while it is null
     * the receiver drops incoming messages.
     */
    protected static XiaomiPushModule module;

    protected ReactApplicationContext getReactContext() {
        return this.getReactApplicationContext();
    }

    public XiaomiPushModule(final ReactApplicationContext reactContext) {
        super(reactContext);
        module = this;
    }

    @Override
    public String getName() {
        return "XiaomiPush";
    }

    /**
     * Returns true only when the current process's name equals the package name, which makes it
     * the app's main process. Any other process of the app gets false.
     */
    private boolean shouldInit() {
        ActivityManager activityManager = (ActivityManager) getReactApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
        String mainProcessName = getReactApplicationContext().getPackageName();
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    @ReactMethod
    public void startWork(final Promise promise) {
        if (this.shouldInit()) {
            try {
                // The promise is parked before registerPush, so the receiver's "startWork" stack
                // already holds it when the register result arrives.
                XiaomiMessageReceiver.putResponse("startWork", promise);
                ApplicationInfo applicationInfo = getReactApplicationContext().getPackageManager().getApplicationInfo(getReactApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
                String appId = applicationInfo.metaData.getString("dalrobex.rn.plugin.xiaomipush.appid");
                // Drops the first and last character of the stored value, e.g. "[abc]" becomes
                // "abc". A null value, or one shorter than two characters, throws, and the promise
                // is rejected.
                appId = appId.substring(1, appId.length() - 1);
                String appKey = applicationInfo.metaData.getString("dalrobex.rn.plugin.xiaomipush.appkey");
                appKey = appKey.substring(1, appKey.length() - 1);
                MiPushClient.registerPush(getReactApplicationContext(), appId, appKey);
            } catch (Exception e) {
                promise.reject(e);
            }
        } else {
            // This rejection happens whenever the calling process is not the main one, whatever
            // the registration state.
            promise.reject(new RuntimeException("Already working"));
        }
    }

    @ReactMethod
    public void stopWork(final Promise promise) {
        // Resolves immediately after the call returns, without waiting for any confirmation from
        // the SDK.
        MiPushClient.unregisterPush(getReactApplicationContext());
        promise.resolve(null);
    }

    @ReactMethod
    public void resumeWork(final Promise promise) {
        MiPushClient.resumePush(getReactApplicationContext(), null);
        promise.resolve(null);
    }

    @ReactMethod
    public void pauseWork(final Promise promise) {
        MiPushClient.pausePush(getReactApplicationContext(), null);
        promise.resolve(null);
    }

    @ReactMethod
    public void setTags(final ReadableArray topics, final Promise promise) {
        // The topic list copy becomes the pending set for this promise. One subscribe request is
        // sent per topic, and each acknowledged topic is removed from the set until it is empty.
        XiaomiMessageReceiver.putResponse("setTags", promise, topics.toArrayList());
        for (int i = 0; i < topics.size(); i++) {
            MiPushClient.subscribe(getReactApplicationContext(), topics.getString(i), null);
        }
    }

    @ReactMethod
    public void delTags(final ReadableArray topics, final Promise promise) {
        // Works the same way as setTags, except that each topic is unsubscribed.
        XiaomiMessageReceiver.putResponse("delTags", promise, topics.toArrayList());
        for (int i = 0; i < topics.size(); i++) {
            MiPushClient.unsubscribe(getReactApplicationContext(), topics.getString(i), null);
        }
    }

    @ReactMethod
    public void listTags(final Promise promise) {
        // Resolves with the topic strings returned by the SDK, in the order it returns them.
        List<String> tags = MiPushClient.getAllTopic(getReactApplicationContext());
        WritableArray tagArray = Arguments.createArray();
        for (String tag : tags) {
            tagArray.pushString(tag);
        }
        promise.resolve(tagArray);
    }

}
