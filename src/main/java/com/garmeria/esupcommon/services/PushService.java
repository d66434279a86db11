/*
 * Keeps one MQTT connection per service instance and forwards connection events and incoming
 * messages as app broadcasts on a per-user action. startService passes the compact user, which
 * connects the client once. subscribe sends topics that are subscribed on the existing client, so
 * it takes effect only after startService has created one. A failed setup leaves the client null,
 * so a later startService tries again.
 */
package com.garmeria.esupcommon.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.User;

import java.nio.charset.StandardCharsets;

import org.apache.http.cookie.Cookie;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT client for the broker named by setting.push.server. Every (re)connection is broadcast as
 * event "connection" (subscriptions must then be made again) and every message as event
 * "message_arrived" with extras topic and message (the payload as UTF-8 text), on the action
 * getBroadcastAction gives for the user.
 */
public class PushService extends Service {

    private static final String EXTRA_USER = "user";
    private static final String EXTRA_TOPICS = "topics";

    private MqttAsyncClient client;
    private String broadcastAction;

    /**
     * Includes the user's GUID, so receivers registered for another user do not match.
     */
    public static String getBroadcastAction(Context context, User user) {
        return context.getPackageName() + ".push." + user.getGUID();
    }

    public static void startService(Context context, Cookie cookie, User user) {
        Intent intent = new Intent(context, PushService.class);
        intent.putExtra(EXTRA_USER, Utils.compactUserInstance(user));
        context.startService(intent);
    }

    /**
     * Subscribes the running client to the topics (MQTT filters, so "a/#" takes "a" and all below).
     */
    public static void subscribe(Context context, String... topics) {
        Intent intent = new Intent(context, PushService.class);
        intent.putExtra(EXTRA_TOPICS, topics);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Topic intents never connect. Each topic is subscribed with QoS 1, at-least-once
        // delivery, and a failure is logged without stopping the remaining topics.
        if (intent != null && intent.hasExtra(EXTRA_TOPICS)) {
            for (String topic : intent.getStringArrayExtra(EXTRA_TOPICS)) {
                try {
                    client.subscribe(topic, 1);
                } catch (Exception e) {
                    Logger.log(e);
                }
            }
        } else if (intent != null && intent.hasExtra(EXTRA_USER) && client == null) {
            // A user intent connects only when no client exists, so repeated startService calls
            // reuse the current connection.
            connect(GsonUtil.createGson().fromJson(intent.getStringExtra(EXTRA_USER), User.class));
        }
        return START_NOT_STICKY;
    }

    private void connect(User user) {
        // Set before the client is created, because the callbacks broadcast on this action.
        broadcastAction = getBroadcastAction(this, user);
        try {
            // Uses a new random client id and in-memory persistence. With clean sessions the
            // broker keeps no subscriptions for it, which is why listeners subscribe again on the
            // connection event.
            client = new MqttAsyncClient(EsupFactory.getConfigString("setting.push.server"), MqttAsyncClient.generateClientId(), new MemoryPersistence());
            client.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    broadcast("connection", null, null);
                }

                @Override
                public void connectionLost(Throwable cause) {
                    Logger.log(cause);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    broadcast("message_arrived", topic, new String(message.getPayload(), StandardCharsets.UTF_8));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });

            MqttConnectOptions options = new MqttConnectOptions();
            // Paho retries after a lost connection, and each successful connection calls
            // connectComplete again. connect itself returns at once, and success is reported
            // through connectComplete.
            options.setAutomaticReconnect(true);
            options.setCleanSession(true);
            client.connect(options);
        } catch (Exception e) {
            Logger.log(e);
            // Reset so that the next start intent with a user tries to connect again.
            client = null;
        }
    }

    private void broadcast(String event, String topic, String message) {
        Intent intent = new Intent(broadcastAction);
        // Limits delivery to receivers in this app; topic and message are null for the connection
        // event.
        intent.setPackage(getPackageName());
        intent.putExtra("event", event);
        intent.putExtra("topic", topic);
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (client != null) {
            try {
                // Closes the connection when the service is destroyed; a failure is only logged.
                client.disconnect();
            } catch (Exception e) {
                Logger.log(e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
