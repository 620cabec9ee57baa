// Stand-in for Xiaomi's push SDK, whose push server is not here. The server side runs locally:
// it keeps each app's registration and topics in the app's preferences and answers every command
// with a broadcast to the app's PushMessageReceiver. push() plays the server sending a message.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MiPushClient {

    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscibe-topic";

    private static final String KEY_REG_ID = "reg_id";
    private static final String KEY_PAUSED = "paused";
    private static final String KEY_TOPICS = "topics";

    private static SharedPreferences server(Context context) {
        return context.getSharedPreferences("mipush_local_server", Context.MODE_PRIVATE);
    }

    public static void registerPush(Context context, String appId, String appKey) {
        // The registration id is a random UUID made on the device, not one issued by Xiaomi's
        // server as in the real SDK, and each call makes a new one.
        String regId = UUID.randomUUID().toString();
        server(context).edit().putString(KEY_REG_ID, regId).putBoolean(KEY_PAUSED, false).commit();
        answer(context, COMMAND_REGISTER, null, regId);
    }

    public static void unregisterPush(Context context) {
        server(context).edit().remove(KEY_REG_ID).commit();
    }

    public static void pausePush(Context context, String category) {
        server(context).edit().putBoolean(KEY_PAUSED, true).commit();
    }

    public static void resumePush(Context context, String category) {
        server(context).edit().putBoolean(KEY_PAUSED, false).commit();
    }

    public static synchronized void subscribe(Context context, String topic, String category) {
        Set<String> topics = new HashSet<>(server(context).getStringSet(KEY_TOPICS, Collections.emptySet()));
        topics.add(topic);
        server(context).edit().putStringSet(KEY_TOPICS, topics).commit();
        answer(context, COMMAND_SUBSCRIBE_TOPIC, category, topic);
    }

    public static synchronized void unsubscribe(Context context, String topic, String category) {
        Set<String> topics = new HashSet<>(server(context).getStringSet(KEY_TOPICS, Collections.emptySet()));
        topics.remove(topic);
        server(context).edit().putStringSet(KEY_TOPICS, topics).commit();
        answer(context, COMMAND_UNSUBSCRIBE_TOPIC, category, topic);
    }

    public static List<String> getAllTopic(Context context) {
        return new ArrayList<>(server(context).getStringSet(KEY_TOPICS, Collections.emptySet()));
    }

    /** The server sends a message of one of PushMessageReceiver's TYPE_… kinds; it reaches only a registered, unpaused app. */
    public static boolean push(Context context, String type, MiPushMessage message) {
        SharedPreferences server = server(context);
        if (!server.contains(KEY_REG_ID) || server.getBoolean(KEY_PAUSED, false)) {
            return false;
        }
        broadcast(context, type, message);
        return true;
    }

    private static void answer(Context context, String command, String category, String argument) {
        // Every command is answered with result code 0 and no reason, so it always succeeds here,
        // while the real server can answer with an error code.
        broadcast(context, PushMessageReceiver.TYPE_COMMAND_RESULT, new MiPushCommandMessage(command, category, null, 0, Collections.singletonList(argument)));
    }

    private static void broadcast(Context context, String type, Serializable message) {
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_TYPE, type).putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
    }
}
