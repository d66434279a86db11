/*
 * Stub server part: the MQTT broker of the push service (setting.push.server, tcp://localhost:1883),
 * a Moquette broker in memory. publish() sends a message as the server side of the push service does.
 */
package stubs.server;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class PushBroker {

    public static final int PORT = 1883;

    private static Server broker;
    /** The topic filters clients have subscribed to. */
    public static final Set<String> subscriptions = Collections.synchronizedSet(new HashSet<>());

    static synchronized void start() throws IOException {
        if (broker != null) return;
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(PORT));
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        Server server = new Server();
        server.startServer(new MemoryConfig(properties), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "stub-subscriptions";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage message) {
                subscriptions.add(message.getTopicFilter());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }));
        broker = server;
    }

    static synchronized void stop() {
        if (broker != null) broker.stopServer();
        broker = null;
        subscriptions.clear();
    }

    /** The number of clients connected now. */
    public static synchronized int connectedClients() {
        return broker == null ? 0 : broker.listConnectedClients().size();
    }

    public static synchronized void publish(String topic, String payload) {
        broker.internalPublish(MqttMessageBuilders.publish()
                .topicName(topic)
                .qos(MqttQoS.AT_LEAST_ONCE)
                .retained(false)
                .payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8))
                .build(), "stub-server");
    }
}
