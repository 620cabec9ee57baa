/*
 * Handles MiPush SDK callbacks, turning message callbacks into JS device events and command
 * results into settlements of callers waiting on that command. Waiters, either promises or
 * success/error Callback pairs, are pushed per command type onto stacks in responseMap, with
 * optional per-waiter data kept in customParamMap. onCommandResult maps an SDK command name to a
 * type, and onReceiveResult pops one waiter, converts the message to a WritableMap and settles it.
 * For setTags and delTags, the per-waiter data is the list of topics still outstanding, and the
 * waiter is pushed back until every topic has been acknowledged.
 */
package dalrobex.rn.plugin.xiaomipush;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class XiaomiMessageReceiver extends PushMessageReceiver {

    /**
     * Keyed by type ("startWork", "setTags" or "delTags"). Each stack is LIFO, so the most
     * recently added waiter is served first.
     */
    private static Map<String, Stack<Object>> responseMap = new HashMap<String, Stack<Object>>();
    /**
     * Keyed by the waiter object itself. android.util.Pair compares by content, so two pairs built
     * from the same two callbacks share one entry here.
     */
    private static Map<Object, Object> customParamMap = new HashMap<Object, Object>();

    /**
     * Creates the stack on first use and returns the same object on every later call for that
     * type, which lets callers synchronize on the returned stack.
     */
    private static Stack<Object> getResponseStack(final String type) {
        synchronized (responseMap) {
            Stack<Object> responseStack = responseMap.get(type);
            if (responseStack == null) {
                responseStack = new Stack<Object>();
            }
            responseMap.put(type, responseStack);
            return responseStack;
        }
    }

    public static void putResponse(final String type, final Callback successCallback, final Callback errorCallback) {
        putResponse(type, successCallback, errorCallback, null);
    }

    /**
     * The custom param is stored before the push, so it is already present by the time a result
     * can pop this waiter.
     */
    public static void putResponse(final String type, final Callback successCallback, final Callback errorCallback, final Object customParam) {
        Stack<Object> responseStack = getResponseStack(type);
        Pair<Callback, Callback> pair = new Pair<Callback, Callback>(successCallback, errorCallback);
        if (customParam != null) {
            customParamMap.put(pair, customParam);
        }
        synchronized (responseStack) {
            responseStack.push(pair);
        }
    }

    public static void putResponse(final String type, final Promise promise) {
        putResponse(type, promise, null);
    }

    public static void putResponse(final String type, final Promise promise, final Object customParam) {
        Stack<Object> responseStack = getResponseStack(type);
        if (customParam != null) {
            customParamMap.put(promise, customParam);
        }
        synchronized (responseStack) {
            responseStack.push(promise);
        }
    }

    /**
     * Returns at most one waiter, because one result message settles one waiter, taken from the
     * top of the stack. When nothing is waiting it returns an empty array, and onReceiveResult
     * then settles nobody.
     */
    protected static Object[] getResponses(final String type) {
        Stack<Object> responseStack = getResponseStack(type);
        synchronized (responseStack) {
            return responseStack.empty() ? new Object[0] : new Object[]{responseStack.pop()};
        }
    }

    /**
     * Chooses the typed WritableMap put from the value's runtime class. Longs go through
     * BigDecimal.intValue, which keeps only the low 32 bits, so 4294967297L (2^32+1) becomes 1.
     * Any type not listed is stored as its string form.
     */
    private void putJSValue(final WritableMap json, final String key, final Object value) {
        if (json == null) {
            return;
        }
        if (value == null) {
            json.putNull(key);
            return;
        }
        Class<?> valueClazz = value.getClass();
        if (Long.class.equals(valueClazz) || long.class.equals(valueClazz) || Integer.class.equals(valueClazz) || int.class.equals(valueClazz)) {
            json.putInt(key, new BigDecimal("" + value).intValue());
        } else if (Float.class.equals(valueClazz) || float.class.equals(valueClazz) || Double.class.equals(valueClazz) || double.class.equals(valueClazz)) {
            json.putDouble(key, ((Number) value).doubleValue());
        } else if (Boolean.class.equals(valueClazz) || boolean.class.equals(valueClazz)) {
            json.putBoolean(key, (Boolean) value);
        } else if (WritableMap.class.isAssignableFrom(valueClazz)) {
            json.putMap(key, (WritableMap) value);
        } else if (WritableArray.class.isAssignableFrom(valueClazz)) {
            json.putArray(key, (WritableArray) value);
        } else {
            json.putString(key, "" + value);
        }
    }

    /**
     * Array counterpart of putJSValue, using the same type rules, including the 32-bit truncation
     * of longs and the string fallback.
     */
    private void pushJSValue(final WritableArray array, final Object value) {
        if (array == null) {
            return;
        }
        if (value == null) {
            array.pushNull();
            return;
        }
        Class<?> valueClazz = value.getClass();
        if (Long.class.equals(valueClazz) || long.class.equals(valueClazz) || Integer.class.equals(valueClazz) || int.class.equals(valueClazz)) {
            array.pushInt(new BigDecimal("" + value).intValue());
        } else if (Float.class.equals(valueClazz) || float.class.equals(valueClazz) || Double.class.equals(valueClazz) || double.class.equals(valueClazz)) {
            array.pushDouble(((Number) value).doubleValue());
        } else if (Boolean.class.equals(valueClazz) || boolean.class.equals(valueClazz)) {
            array.pushBoolean((Boolean) value);
        } else if (WritableMap.class.isAssignableFrom(valueClazz)) {
            array.pushMap((WritableMap) value);
        } else if (WritableArray.class.isAssignableFrom(valueClazz)) {
            array.pushArray((WritableArray) value);
        } else {
            array.pushString("" + value);
        }
    }

    /**
     * Recursively converts Java containers to bridge types. Maps become WritableMaps, with each
     * key cast to String, so a non-String key throws ClassCastException. Object arrays and
     * Collections become WritableArrays, and every other value is returned unchanged for
     * putJSValue or pushJSValue to classify. A primitive array such as int[] is not an Object[],
     * so it ends up stored as its string form.
     */
    private Object toJSValue(final Object value) {
        if (value instanceof Map<?, ?>) {
            WritableMap json = Arguments.createMap();
            Map<?, ?> map = (Map<?, ?>) value;
            Set<?> keys = map.keySet();
            for (Object key : keys) {
                this.putJSValue(json, (String) key, toJSValue(map.get(key)));
            }
            return json;
        } else if (value instanceof Object[]) {
            WritableArray array = Arguments.createArray();
            Object[] objArray = (Object[]) value;
            for (Object obj : objArray) {
                this.pushJSValue(array, toJSValue(obj));
            }
            return array;
        } else if (value instanceof Collection<?>) {
            WritableArray array = Arguments.createArray();
            Collection<?> col = (Collection<?>) value;
            Object[] objArray = col.toArray();
            for (Object obj : objArray) {
                this.pushJSValue(array, toJSValue(obj));
            }
            return array;
        } else {
            return value;
        }
    }

    /**
     * A MiPushMessage contributes every key of its toBundle. A MiPushCommandMessage contributes
     * five fixed fields. Any other object yields an empty map.
     */
    private WritableMap toJSMap(final Object message) {
        WritableMap json = Arguments.createMap();
        if (message instanceof MiPushMessage) {
            MiPushMessage miMessage = (MiPushMessage) message;
            Bundle bundle = miMessage.toBundle();
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                this.putJSValue(json, key, toJSValue(bundle.get(key)));
            }
        } else if (message instanceof MiPushCommandMessage) {
            MiPushCommandMessage commandMessage = (MiPushCommandMessage) message;
            putJSValue(json, "command", toJSValue(commandMessage.getCommand()));
            putJSValue(json, "category", toJSValue(commandMessage.getCategory()));
            putJSValue(json, "reason", toJSValue(commandMessage.getReason()));
            putJSValue(json, "resultCode", toJSValue(commandMessage.getResultCode()));
            putJSValue(json, "commandArguments", toJSValue(commandMessage.getCommandArguments()));
        }
        return json;
    }

    protected void onReceiveResult(final String type, final Object message) {
        // 获取此结果对应的执行队列
        Object[] responses = getResponses(type);
        try {
            boolean complete = true;
            // The result is built once, before the loop, and every waiter popped for this type
            // gets the same map. An exception thrown while building it sends every popped waiter
            // to the catch below.
            WritableMap result = toJSMap(message);
            for (Object response : responses) { // 对同一个队列的要处理的结果状态一样，只是回调对象不一样
                complete = true;
                Object customParam = customParamMap.get(response);
                // Example: setTags(["a","b"]) stores the list [a, b]. A result for "a" leaves [b],
                // so the waiter is pushed back. A later result for "b" empties the list, and the
                // waiter is resolved with that second result's map.
                if (("setTags".equals(type) || "delTags".equals(type)) && customParam != null) {
                    // 从标签列表里去掉已完成的标签，若标签列表为空则执行完成回调，否则继续等待
                    List<String> paramTags = (List<String>) customParam;
                    for (Object arg : ((MiPushCommandMessage) message).getCommandArguments()) {
                        paramTags.remove(arg);
                    }
                    // 此队列仍有未处理内容，将此条结果重新入队列等待继续处理
                    if (!paramTags.isEmpty()) {
                        complete = false;
                        // The pushed-back waiter goes on top of the stack, so the next result of
                        // this type pops it again, unless a newer waiter was pushed after it.
                        getResponseStack(type).push(response);
                    }
                }
                // 完成此条等待队列后，将其结果返回给 JS 端并清空自定义参数
                if (complete) {
                    if (response instanceof Promise) {
                        Promise promise = (Promise) response;
                        promise.resolve(result);
                    } else {
                        // On success, only the first (success) callback of the pair is invoked.
                        Pair<Callback, Callback> callback = (Pair<Callback, Callback>) response;
                        callback.first.invoke(result);
                    }
                    customParamMap.remove(response);
                }
            }
        } catch (Exception e) { // 出错时将错误返回给所有取出的回调
            for (Object response : responses) {
                if (response instanceof Promise) {
                    Promise promise = (Promise) response;
                    promise.reject(e);
                } else {
                    Pair<Callback, Callback> callback = (Pair<Callback, Callback>) response;
                    // The error callback is optional for Callback pairs, and it receives only the
                    // exception message.
                    if (callback.second != null) {
                        callback.second.invoke(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Flattens a message into {title, message, extra}, with message taken from the content key.
     * Each extra value is cast to String, so a non-string extra value throws ClassCastException.
     */
    private WritableMap standardizingMessage(final MiPushMessage message) {
        WritableMap miMessage = toJSMap(message);
        WritableMap customMessage = Arguments.createMap();
        customMessage.putString("title", miMessage.getString("title"));
        customMessage.putString("message", miMessage.getString("content"));
        // 附加数据标准化
        if (miMessage.hasKey("extra")) {
            HashMap<String, Object> extra = miMessage.getMap("extra").toHashMap();
            WritableMap customExtra = Arguments.createMap();
            for (String key : extra.keySet()) {
                if ("mrt".equals(key) || "mat".equals(key)) {
                    continue; // 跳过小米通知附加内容
                }
                customExtra.putString(key, (String) extra.get(key));
            }
            customMessage.putMap("extra", customExtra);
        }
        return customMessage;
    }

    @Override
    public void onReceivePassThroughMessage(final Context context, final MiPushMessage message) {
        // Before XiaomiPushModule is constructed there is no JS to tell, so the message is dropped.
        if (XiaomiPushModule.module == null) {
            return;
        }
        // Emitted as "listenMessage". The other two callbacks below use "listenNotificationClick"
        // and "listenNotification", with the same payload shape and the same null guard.
        XiaomiPushModule.module.getReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("listenMessage", standardizingMessage(message));
    }

    @Override
    public void onNotificationMessageClicked(Context context, final MiPushMessage message) {
        if (XiaomiPushModule.module == null) {
            return;
        }
        XiaomiPushModule.module.getReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("listenNotificationClick", standardizingMessage(message));
    }

    @Override
    public void onNotificationMessageArrived(Context context, final MiPushMessage message) {
        if (XiaomiPushModule.module == null) {
            return;
        }
        XiaomiPushModule.module.getReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("listenNotification", standardizingMessage(message));
    }

    @Override
    public void onCommandResult(final Context context, final MiPushCommandMessage message) {
        // Only three command names reach a waiter. Any other command result is ignored. A failed
        // command still resolves its waiter, so JS has to check resultCode in the map.
        String command = message.getCommand();
        if ("register".equals(command)) {
            onReceiveResult("startWork", message);
        } else if ("subscribe-topic".equals(command)) {
            onReceiveResult("setTags", message);
        } else if ("unsubscibe-topic".equals(command)) {
            onReceiveResult("delTags", message);
        }
    }

}
