/*
 * Exposes a few app-level queries to JS under the module name "Common": reading a string from the
 * app's manifest meta-data, checking whether the user allows notifications, cancelling every
 * notification this app has posted, and reporting the importance of one fixed notification
 * channel. Each method queries the Android system services fresh on every call and keeps no state
 * of its own.
 */
package dalrobex.rn.plugin.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class CommonModule extends ReactContextBaseJavaModule {

    /**
     * Id looked up by getRNChannel. If no channel with this id exists, getNotificationChannel
     * returns null, getImportance then throws, and the catch turns that into a rejection.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "rn-push-notification-channel-id";

    protected ReactApplicationContext getReactContext() {
        return this.getReactApplicationContext();
    }

    public CommonModule(final ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Common";
    }

    /**
     * Reads key from the meta-data bundle of this package's own manifest entry. A key that is
     * absent from the bundle resolves with null rather than rejecting.
     */
    @ReactMethod
    public void getNativeProperty(final String key, final Promise promise) {
        String prop = null;
        try {
            ApplicationInfo applicationInfo = getReactContext().getPackageManager().getApplicationInfo(getReactContext().getPackageName(), PackageManager.GET_META_DATA);
            prop = applicationInfo.metaData.getString(key);
        } catch (Exception e) {
            promise.reject(e);
        }
        promise.resolve(prop);
    }

    @ReactMethod
    public void getSystemNoticeStatus(final Promise promise) {
        // areNotificationsEnabled reflects the user's app-wide notification switch and is resolved
        // as a plain boolean.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getReactContext());
        promise.resolve(notificationManagerCompat.areNotificationsEnabled());
    }

    @ReactMethod
    public void clearSystemNotices() {
        // cancelAll only removes notifications that this app posted, and it returns nothing to JS.
        NotificationManager notificationManager = (NotificationManager) getReactContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @ReactMethod
    public void getRNChannel(final Promise promise) {
        try {
            NotificationManager notificationManager = (NotificationManager) getReactContext().getSystemService(Context.NOTIFICATION_SERVICE);
            WritableMap result = Arguments.createMap();
            // NotificationChannel exists only from API 26 (O). On older releases the promise
            // resolves with an empty map, so JS must handle a missing channelImportance key.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
                result.putInt("channelImportance", notificationChannel.getImportance());
            }
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

}
