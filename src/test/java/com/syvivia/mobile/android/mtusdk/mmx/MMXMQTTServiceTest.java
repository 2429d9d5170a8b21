/*
 * Exercises MMXMQTTService against a mosquitto broker that is started before each test and killed
 * after it. Each test's callbacks push text into one shared queue, and next() takes entries in
 * arrival order, so each assertion states which event must come next. Broker address and topics
 * are static settings of MMXMQTTService, so a value that one test sets stays in place until
 * MosquittoBroker.start sets it again for the next test.
 */
package com.syvivia.mobile.android.mtusdk.mmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvivia.mobile.android.mtusdk.IMQTTDeviceStatusCallback;
import com.syvivia.mobile.android.mtusdk.common.TLVParser;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Runs against a mosquitto broker that the test starts on a free port of 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MMXMQTTServiceTest {
    private MosquittoBroker broker;
    /**
     * Holds connection states, "error", hex replies and "+"/"-" device paths in the order the
     * callbacks fire.
     */
    private final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();

    @Before
    public void startBroker() throws Exception {
        broker = MosquittoBroker.start();
    }

    @After
    public void stopBroker() throws Exception {
        broker.close();
    }

    /**
     * Waits up to ten seconds; on a timeout it returns "nothing", which fails the assertion that
     * follows.
     */
    private String next() throws InterruptedException {
        String s = heard.poll(10, TimeUnit.SECONDS);
        return s == null ? "nothing" : s;
    }

    @Test
    public void discoversConnectsAndExchangesData() throws Exception {
        // The reader announces itself under "devices" and listens on "commands"; its listed path
        // is the subscribe topic joined to the reader id.
        MMXSimulatedReader reader = new MMXSimulatedReader("devices", "commands", "reader1");
        reader.start();
        assertEquals(Collections.singletonList("devices/reader1"), MMXMQTTService.GetDeviceList(null));

        MMXMQTTService service = new MMXMQTTService();
        service.setAddress("devices/reader1");
        // Progress callbacks are ignored, so only state, error and data events can reach the
        // queue.
        service.initialize(RuntimeEnvironment.getApplication(), new IMMXServiceAdapter() {
            @Override
            public void OnConnectionStateChanged(MMXConnectionState state) {
                heard.add(state.name());
            }

            @Override
            public void OnConnectionError(String errorMessage) {
                heard.add("error");
            }

            @Override
            public void OnDataReceived(byte[] data) {
                heard.add(TLVParser.getHexString(data));
            }

            @Override
            public void OnDataProgress(int percent) {
            }
        });
        service.connect();
        assertEquals("Connecting", next());
        assertEquals("Connected", next());
        service.sendData(new byte[]{0x00, (byte) 0xB0, 0x00, 0x10});
        // The expected reply is the four bytes that were sent, followed by 90 00.
        assertEquals("00B000109000", next());
        // Stopping the reader rather than the service must drive the service through Disconnecting
        // to Disconnected.
        reader.stop();
        assertEquals("Disconnecting", next());
        assertEquals("Disconnected", next());
    }

    @Test
    public void brokerWithoutPortIsReachedOnTheMqttPort() {
        // A broker address without a port, so the test checks only the logged server address,
        // which gets the tcp scheme and port 1883.
        MMXMQTTService.setMQTTBrokerInfo("mqtt://127.0.0.1", null, null);
        new MMXMQTTService().connect();
        assertTrue(ShadowLog.getLogsForTag("MMXMQTTService").stream().anyMatch(l -> l.msg.equals("MQTT Server: tcp://127.0.0.1:1883")));
    }

    @Test
    public void monitoringReportsReadersThatComeAndGo() throws Exception {
        IMQTTDeviceStatusCallback callback = new IMQTTDeviceStatusCallback() {
            @Override
            public void OnConnected(String devicePath) {
                heard.add("+" + devicePath);
            }

            @Override
            public void OnDisconnected(String devicePath) {
                heard.add("-" + devicePath);
            }
        };
        // A monitor stopped while its connect is still under way ends, so a later start runs.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket accepts TCP but never answers MQTT, so the monitor's connect stays
            // pending while stop is called.
            MMXMQTTService.setMQTTBrokerInfo("mqtt://127.0.0.1:" + silent.getLocalPort(), null, null);
            MMXMQTTService.startDeviceStatusMonitoring(callback);
            // Accepting first ensures the monitor's connect has begun before it is stopped.
            Socket connecting = silent.accept();
            MMXMQTTService.stopDeviceStatusMonitoring();
            connecting.close();
        }
        // Points the service back at the real broker started for this test.
        MMXMQTTService.setMQTTBrokerInfo(MMXSimulatedReader.brokerURI(), null, null);
        MMXSimulatedReader first = new MMXSimulatedReader("devices", "commands", "reader1");
        first.start();
        // reader1 is up before monitoring starts, and the first entry expected afterwards is
        // reader2's arrival, so no "+devices/reader1" may be queued.
        MMXMQTTService.GetDeviceList(null);
        MMXMQTTService.startDeviceStatusMonitoring(callback);
        // Gives the monitor a second to get going before reader2 appears.
        Thread.sleep(1000);
        MMXSimulatedReader second = new MMXSimulatedReader("devices", "commands", "reader2");
        second.start();
        assertEquals("+devices/reader2", next());
        first.stop();
        assertEquals("-devices/reader1", next());
        MMXMQTTService.stopDeviceStatusMonitoring();
        second.stop();
    }
}
