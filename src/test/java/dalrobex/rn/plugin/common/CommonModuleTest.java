/*
 * Tests the Common module's meta-data lookup and its notification helpers against Robolectric's
 * NotificationManager shadow. Each test gets its own JsHost. Notification state is set up through
 * the shadow or the manager before the module is called, and clearSystemNotices is checked on the
 * shadow right after it returns.
 */
package dalrobex.rn.plugin.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.facebook.react.bridge.ReadableMap;

import dalrobex.rn.plugin.JsHost;
import dalrobex.rn.plugin.JsHost.JsPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonModuleTest {

    private final JsHost host = new JsHost();
    private final CommonModule common = host.module("Common");
    /**
     * Obtained from the same context the module was built with, so posts and setting changes made
     * here are visible to it.
     */
    private final NotificationManager notificationManager = (NotificationManager) host.context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void nativePropertyIsTheMetaDataValueOrNull() throws Exception {
        JsPromise present = new JsPromise(), absent = new JsPromise();
        common.getNativeProperty("dalrobex.rn.plugin.wechat.appid", present.promise);
        common.getNativeProperty("no.such.key", absent.promise);
        // The value comes from the test app's meta-data.
        assertEquals("wx0000000000000000", present.value());
        // A missing key resolves null instead of rejecting.
        assertNull(absent.value());
    }

    @Test
    public void noticeStatusFollowsTheAppsNotificationSetting() throws Exception {
        JsPromise enabled = new JsPromise(), disabled = new JsPromise();
        common.getSystemNoticeStatus(enabled.promise);
        // Notifications start enabled, so the first call resolves true.
        assertEquals(true, enabled.value());
        shadowOf(notificationManager).setNotificationsEnabled(false);
        common.getSystemNoticeStatus(disabled.promise);
        assertEquals(false, disabled.value());
    }

    @Test
    public void clearSystemNoticesCancelsEveryNotification() {
        for (int id = 1; id <= 2; id++) {
            // Two notifications, with ids 1 and 2, so clearing has more than one to cancel.
            notificationManager.notify(id, new Notification.Builder(host.context, "any").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        }
        assertEquals(2, shadowOf(notificationManager).getAllNotifications().size());
        // clearSystemNotices takes no promise, so its effect is checked on the shadow at once.
        common.clearSystemNotices();
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void channelImportanceOnlyOnceTheChannelExists() throws Exception {
        JsPromise missing = new JsPromise();
        common.getRNChannel(missing.promise);
        // Without the channel the call rejects with the generic code instead of resolving null.
        assertTrue(missing.rejection().startsWith("EUNSPECIFIED"));

        // The channel id must match the one the module looks up.
        notificationManager.createNotificationChannel(new NotificationChannel("rn-push-notification-channel-id", "Push", NotificationManager.IMPORTANCE_HIGH));
        JsPromise created = new JsPromise();
        common.getRNChannel(created.promise);
        // toHashMap turns the result into a plain map so the importance can be compared as an int.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ((ReadableMap) created.value()).toHashMap().get("channelImportance"));
    }
}
