/*
 * Runs XiaomiPushModule under Robolectric through a JsHost, which supplies the React context and
 * hands out the module by its JavaScript name. Each call passes the promise of a fresh JsPromise,
 * and the test then reads how that promise settled. MiPushClient.push plays the push server, and
 * delivery is counted from the events the context records for JavaScript. Those events pile up in
 * one list, so counts are taken as differences. The static XiaomiPushModule.module field is state
 * shared across tests, and the last test clears it.
 */
package dalrobex.rn.plugin.xiaomipush;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import dalrobex.rn.plugin.JsHost;
import dalrobex.rn.plugin.JsHost.JsPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XiaomiPushModuleTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own host and module, apart
     * from the static module field.
     */
    private final JsHost host = new JsHost();
    private final XiaomiPushModule push = host.module("XiaomiPush");

    /**
     * Helper that starts the module and returns its resolved value, cast to ReadableMap because
     * startWork resolves with a command-result map.
     */
    private ReadableMap startWork() throws Exception {
        JsPromise start = new JsPromise();
        push.startWork(start.promise);
        return (ReadableMap) start.value();
    }

    /**
     * Builds the ReadableArray form that setTags and delTags take from JavaScript, keeping the
     * order of the given topics.
     */
    private static WritableArray topics(String... topics) {
        WritableArray array = Arguments.createArray();
        for (String topic : topics) {
            array.pushString(topic);
        }
        return array;
    }

    /**
     * Sorts the listed tags so the assertions do not depend on the order in which the module
     * reports them.
     */
    private List<Object> listTags() throws Exception {
        JsPromise list = new JsPromise();
        push.listTags(list.promise);
        List<Object> tags = ((ReadableArray) list.value()).toArrayList();
        // The raw cast lets Collections.sort accept a List<Object>, and it works because every
        // listed tag is a String.
        Collections.sort((List) tags);
        return tags;
    }

    /** Sends a pass-through message from the push server and returns the events JavaScript got. */
    private int delivered() {
        // The context's event list only grows, so the result is the size after delivery minus the
        // size before it.
        int before = host.context.getEmittedEvents().size();
        MiPushClient.push(host.context, PushMessageReceiver.TYPE_PASS_THROUGH, new MiPushMessage("t", "m", null));
        // Idles the main looper before counting, so events the module posts there are included.
        JsHost.idleMainLooper();
        return host.context.getEmittedEvents().size() - before;
    }

    @Test
    public void startWorkResolvesWithTheRegisterResult() throws Exception {
        ReadableMap result = startWork();
        assertEquals("register", result.getString("command"));
        // resultCode is read through toHashMap and compared with the Integer 0, which matches
        // because the map keeps a putInt value as an Integer.
        assertEquals(0, result.toHashMap().get("resultCode"));
        assertEquals(1, ((ReadableArray) result.toHashMap().get("commandArguments")).size());
    }

    @Test
    public void startWorkRejectsOutsideTheMainProcess() throws Exception {
        // Reports the current pid as the package's ":pushservice" process, so the module sees
        // itself outside the main process.
        ActivityManager.RunningAppProcessInfo pushProcess = new ActivityManager.RunningAppProcessInfo(host.context.getPackageName() + ":pushservice", Process.myPid(), null);
        shadowOf((ActivityManager) host.context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(pushProcess));
        JsPromise start = new JsPromise();
        push.startWork(start.promise);
        // The rejection comes back as "code: message", with code EUNSPECIFIED and message "Already
        // working".
        assertEquals("EUNSPECIFIED: Already working", start.rejection());
    }

    @Test
    public void pauseResumeAndStopWorkGovernDelivery() throws Exception {
        startWork();
        assertEquals(1, delivered());
        JsPromise pause = new JsPromise(), resume = new JsPromise(), stop = new JsPromise();
        // After a pause, delivery gives 0 events. After a resume it gives 1 again, and after a
        // stop it gives 0, so each call is checked against a real push.
        push.pauseWork(pause.promise);
        assertNull(pause.value());
        assertEquals(0, delivered());
        push.resumeWork(resume.promise);
        assertNull(resume.value());
        assertEquals(1, delivered());
        push.stopWork(stop.promise);
        assertNull(stop.value());
        assertEquals(0, delivered());
    }

    @Test
    public void tagsSettleAfterTheLastTopicsAnswerAndAreListed() throws Exception {
        JsPromise set = new JsPromise();
        push.setTags(topics("news", "sports", "weather"), set.promise);
        // Runs one queued main-looper task, and with three topics the promise must still be open
        // after only the first answer.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(set.isSettled());
        // value() still returns the final map even though isSettled was false just before, so it
        // does not require the promise to have settled already.
        assertEquals("subscribe-topic", ((ReadableMap) set.value()).getString("command"));
        assertEquals(Arrays.asList("news", "sports", "weather"), listTags());

        JsPromise del = new JsPromise();
        push.delTags(topics("news", "weather"), del.promise);
        assertEquals("unsubscibe-topic", ((ReadableMap) del.value()).getString("command"));
        // Deleting news and weather from the three topics leaves only sports.
        assertEquals(new ArrayList<>(Collections.singletonList("sports")), listTags());
    }

    @Test
    public void incomingMessagesReachJavaScriptWithoutXiaomisExtraKeys() throws Exception {
        startWork();
        Map<String, String> extra = new HashMap<>();
        extra.put("orderId", "42");
        // The test puts "mrt" and "mat" next to orderId, and the expected events show only orderId
        // surviving in extra.
        extra.put("mrt", "1");
        extra.put("mat", "2");
        MiPushClient.push(host.context, PushMessageReceiver.TYPE_PASS_THROUGH, new MiPushMessage("Order", "Shipped", extra));
        MiPushClient.push(host.context, PushMessageReceiver.TYPE_NOTIFICATION_ARRIVED, new MiPushMessage("Order", "Arrived", extra));
        MiPushClient.push(host.context, PushMessageReceiver.TYPE_NOTIFICATION_CLICKED, new MiPushMessage("Order", "Clicked", extra));
        JsHost.idleMainLooper();
        List<String> events = new ArrayList<>();
        for (Object[] event : host.context.getEmittedEvents()) {
            events.add(event[0] + " " + event[1]);
        }
        // One event per push type, in push order: a pass-through message gives listenMessage, an
        // arrived notification gives listenNotification, and a clicked one gives
        // listenNotificationClick.
        assertEquals(Arrays.asList(
                "listenMessage {title=Order, message=Shipped, extra={orderId=42}}",
                "listenNotification {title=Order, message=Arrived, extra={orderId=42}}",
                "listenNotificationClick {title=Order, message=Clicked, extra={orderId=42}}"), events);

        // Before the module is created, a message has no JavaScript to reach and the receiver drops it.
        XiaomiPushModule.module = null;
        assertEquals(0, delivered());
    }
}
