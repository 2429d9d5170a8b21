/*
 * Starts a mosquitto process on a free loopback port with an anonymous-access config, waits until
 * the port accepts connections, and then points the simulated readers and the static
 * MMXMQTTService settings at it. start must run before any reader or service connects, and close
 * kills the process and clears the property again.
 */
package com.syvivia.mobile.android.mtusdk.mmx;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * A mosquitto broker on a free port of 127.0.0.1 for MMXMQTTServiceTest and SdkExample: the
 * simulated readers and MMXMQTTService (topics "devices" and "commands") are pointed at it.
 */
public final class MosquittoBroker implements AutoCloseable {
    private final Process process;

    private MosquittoBroker(Process process) {
        this.process = process;
    }

    public static MosquittoBroker start() throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port, which is released again before mosquitto
        // binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        Files.writeString(conf.toPath(), "listener " + port + " 127.0.0.1\nallow_anonymous true\n");
        // Uses the fixed path when it exists and otherwise leaves the lookup to PATH.
        String mosquitto = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        MosquittoBroker broker = new MosquittoBroker(new ProcessBuilder(mosquitto, "-c", conf.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
        // Tries to connect up to 102 times, 50 ms apart, about five seconds in all, and then
        // rethrows the last connect failure.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i > 100) throw e;
                Thread.sleep(50);
            }
        }
        // The readers take the address from this property, and the service takes it from the
        // static setter below.
        System.setProperty(MMXSimulatedReader.BROKER_PROPERTY, "mqtt://127.0.0.1:" + port);
        MMXMQTTService.setMQTTBrokerInfo(MMXSimulatedReader.brokerURI(), null, null);
        MMXMQTTService.setMQTTSubscribeTopic("devices");
        MMXMQTTService.setMQTTPublishTopic("commands");
        MMXMQTTService.setMQTTDeviceDiscoveryTimeout(1000);
        return broker;
    }

    @Override
    public void close() throws InterruptedException {
        // Waiting for the exit ensures the port is released before the next test starts a broker.
        process.destroy();
        process.waitFor();
        System.clearProperty(MMXSimulatedReader.BROKER_PROPERTY);
    }
}
