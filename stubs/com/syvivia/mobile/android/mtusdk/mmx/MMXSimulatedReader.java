/*
 * Stand-in for a reader reached through an MQTT broker: a simulated reader on the real Paho client.
 * It keeps "<statusNS>/<id>/Status" retained at "connected" while it runs ("disconnected" after,
 * also as its last will), takes hex messages on "<commandNS>/<id>/MMSMessage" and answers each on
 * "<statusNS>/<id>/MMSMessage" with the command's bytes followed by status word 90 00. The broker
 * is the system property velriren.mqtt.broker (default mqtt://127.0.0.1:1883).
 */
package com.syvivia.mobile.android.mtusdk.mmx;

import com.syvivia.mobile.android.mtusdk.common.TLVParser;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

public class MMXSimulatedReader {
    public static final String BROKER_PROPERTY = "velriren.mqtt.broker";

    public static String brokerURI() {
        return System.getProperty(BROKER_PROPERTY, "mqtt://127.0.0.1:1883");
    }

    private final MqttClient mClient;
    private final String mStatusTopic;
    private final String mReplyTopic;
    private final String mCommandTopic;

    public MMXSimulatedReader(String statusNS, String commandNS, String id) throws MqttException {
        mClient = new MqttClient(brokerURI().replaceFirst("^mqtt://", "tcp://"), "sim-" + id, new MemoryPersistence());
        mStatusTopic = statusNS + "/" + id + "/Status";
        mReplyTopic = statusNS + "/" + id + "/MMSMessage";
        mCommandTopic = commandNS + "/" + id + "/MMSMessage";
    }

    public void start() throws MqttException {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setWill(mStatusTopic, "disconnected".getBytes(StandardCharsets.US_ASCII), 1, true);
        mClient.connect(options);
        mClient.subscribe(mCommandTopic, 1, (topic, message) -> {
            byte[] command = TLVParser.getByteArrayFromHexString(new String(message.getPayload(), StandardCharsets.US_ASCII));
            if (command == null) return;
            String reply = TLVParser.getHexString(command) + "9000";
            new Thread(() -> publish(mReplyTopic, reply, false)).start();
        });
        publish(mStatusTopic, "connected", true);
    }

    public void stop() throws MqttException {
        publish(mStatusTopic, "disconnected", true);
        mClient.disconnect();
        mClient.close();
    }

    private void publish(String topic, String payload, boolean retained) {
        try {
            mClient.publish(topic, payload.getBytes(StandardCharsets.US_ASCII), 1, retained);
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }
}
