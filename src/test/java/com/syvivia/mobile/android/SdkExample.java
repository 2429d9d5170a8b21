/*
 * Runs card-reader SDK classes from a script. Each input line names a part and gives its arguments
 * as JSON values, and each result is printed as one JSON line keyed by that part. run parses a
 * line, call dispatches on the part name and returns a result or null, and print writes {part:
 * result}. A failing line prints a thrown record and the script goes on. The mqtt part prints its
 * own lines as it runs and starts a shared local broker on first use, which run closes when the
 * script ends.
 */
package com.syvivia.mobile.android;

import com.syvivia.mobile.android.mtaesdukpt.AESDUKPT;
import com.syvivia.mobile.android.mtaesdukpt.MTKSN;
import com.syvivia.mobile.android.mtaesdukpt.SelectableCardData;
import com.syvivia.mobile.android.mtlib.IMTCardData;
import com.syvivia.mobile.android.mtlib.MTSCRA;
import com.syvivia.mobile.android.mtlib.MTSCRASMSRCardData;
import com.syvivia.mobile.android.mtusdk.DeviceType;
import com.syvivia.mobile.android.mtusdk.NFCEventBuilder;
import com.syvivia.mobile.android.mtusdk.PersonalInfoEntry;
import com.syvivia.mobile.android.mtusdk.PersonalInfoEntryBuilder;
import com.syvivia.mobile.android.mtusdk.common.TLVParser;
import com.syvivia.mobile.android.mtusdk.mmx.IMMXServiceAdapter;
import com.syvivia.mobile.android.mtusdk.mmx.MMXConnectionState;
import com.syvivia.mobile.android.mtusdk.mmx.MMXMQTTService;
import com.syvivia.mobile.android.mtusdk.mmx.MMXSimulatedReader;
import com.syvivia.mobile.android.mtusdk.mmx.MosquittoBroker;
import com.syvivia.mobile.android.mtusdk.scra.SCRAUartMsr;
import com.syvivia.mobile.android.mtusdk.scra.SCRAUartMsrAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example of the card-reader SDK parts: reads one call a line from -Dinput=FILE, `part arg…`
 * with each argument a JSON value, and prints one JSON line per result (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Started by the first mqtt line and reused by later ones; it stays null if no mqtt line runs.
     */
    private MosquittoBroker broker;

    @Test
    public void run() throws Exception {
        try {
            // The file comes from the input system property, falling back to the sample script in
            // the test sources.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("input", "src/test/java/com/syvivia/mobile/android/sdk-input.txt")))) {
                line = line.trim();
                // Every non-blank line is echoed, comments included, before comments are skipped,
                // so the output shows the script it answers.
                if (!line.isEmpty()) System.out.println("> " + line);
                if (line.isEmpty() || line.startsWith("#")) continue;
                String part = line.split("\\s+")[0];
                try {
                    List<String> args = new ArrayList<>();
                    // Everything after the part name is read as a run of JSON values, e.g. `ksn
                    // "12345678901234560000010A"` gives one argument.
                    JSONTokener tokens = new JSONTokener(line.substring(part.length()));
                    while (tokens.more()) {
                        Object value = tokens.nextValue();
                        // JSON null becomes a Java null; strings arrive without quotes, and
                        // numbers, objects and arrays as their JSON text.
                        args.add(value == JSONObject.NULL ? null : value.toString());
                    }
                    Object result = call(part, args);
                    // A null result means the part has already printed its own output, as mqtt
                    // does.
                    if (result != null) print(part, result);
                } catch (Exception e) {
                    // Any failure, including a missing argument or an unknown part, becomes one
                    // line naming the part, and reading goes on with the next line.
                    System.out.println(new JSONObject().put("thrown", part).put("message", String.valueOf(e)));
                }
            }
        } finally {
            if (broker != null) broker.close();
        }
    }

    private Object call(String part, List<String> a) throws Exception {
        switch (part) {
            case "dukpt":
                // Arguments are given as BDK, KSN, ciphertext and are passed in reverse to
                // AES128DukptDecrypt(cipher, ksn, bdk).
                return new AESDUKPT().AES128DukptDecrypt(a.get(2), a.get(1), a.get(0));
            case "ksn": {
                MTKSN ksn = new MTKSN(a.get(0));
                byte[] id = ksn.initialIDBytes();
                // A KSN too short for an initial ID yields null bytes, which print as JSON null.
                return new JSONObject().put("initialID", ksn.initialID()).put("initialIDBytes", id == null ? JSONObject.NULL : TLVParser.getHexString(id))
                        .put("transactionCounter", ksn.transactionCounter());
            }
            case "selectable": {
                // With a second argument, the first is split on that regular expression; with one
                // argument, it is read as EMV TLV hex.
                SelectableCardData d = a.size() > 1 ? new SelectableCardData(a.get(0), a.get(1)) : new SelectableCardData(a.get(0));
                JSONObject o = new JSONObject();
                // Every public field is printed under its own name; list fields become arrays of
                // their string values.
                for (Field f : SelectableCardData.class.getFields()) {
                    Object v = f.get(d);
                    o.put(f.getName(), v instanceof List ? new JSONArray(((List<?>) v).stream().map(String::valueOf).toArray()) : v == null ? JSONObject.NULL : v);
                }
                return o;
            }
            case "swipe": {
                MTSCRASMSRCardData card = new MTSCRASMSRCardData();
                // Each argument is one hex block, fed to the card data in order, so a swipe can be
                // given in several pieces.
                for (String block : a) card.handleData(TLVParser.getByteArrayFromHexString(block));
                JSONObject o = new JSONObject().put("isDataReady", card.isDataReady());
                Method[] getters = IMTCardData.class.getMethods();
                // Sorting by name makes the output order independent of the order reflection
                // returns.
                Arrays.sort(getters, Comparator.comparing(Method::getName));
                for (Method m : getters) {
                    // Only zero-argument getters that return String are invoked; all others map to
                    // the empty string, which the next line drops along with empty results.
                    Object v = m.getParameterCount() == 0 && m.getReturnType() == String.class ? m.invoke(card) : "";
                    if (!"".equals(v)) o.put(m.getName(), v);
                }
                return o;
            }
            case "nfc":
                // The event name and its detail are both read from the same argument.
                return new JSONObject().put("event", NFCEventBuilder.GetEventValue(a.get(0)).name()).put("detail", NFCEventBuilder.GetDetail(a.get(0)));
            case "personalInfo": {
                PersonalInfoEntry e = PersonalInfoEntryBuilder.GetPersonalInfoEntry(DeviceType.MMS, TLVParser.getByteArrayFromHexString(a.get(0)));
                // An entry the builder cannot parse prints as JSON null.
                return e == null ? JSONObject.NULL : new JSONObject().put("Type", e.Type).put("Value", e.Value);
            }
            case "uart": {
                LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
                SCRAUartMsr[] msr = new SCRAUartMsr[1];
                // The one-element holder lets the MTSCRA callback, built first, reach the
                // SCRAUartMsr created around it, so each device response is passed back to that
                // SCRAUartMsr.
                msr[0] = new SCRAUartMsr(new MTSCRA(note -> msr[0].processDeviceExtendedResponse(note)), new SCRAUartMsrAdapter() {
                    @Override public void OnUartMsrDataReceived(String data) { lines.add(data); }
                    @Override public void OnUartMsrDebugInfo(String message) { }
                });
                JSONObject o = new JSONObject().put("returned", msr[0].sendData(a.get(0)));
                JSONArray received = new JSONArray();
                // Collects data lines until one second passes with none arriving.
                for (String line; (line = lines.poll(1, TimeUnit.SECONDS)) != null; ) received.put(line);
                return o.put("received", received);
            }
            case "mqtt":
                // mqtt prints its own lines, so nothing is returned for run to print.
                mqtt(a);
                return null;
            default:
                throw new IllegalArgumentException("unknown part " + part);
        }
    }

    /** A simulated reader "reader1" behind mosquitto: discovery, connect, each command, disconnect. */
    private void mqtt(List<String> commands) throws Exception {
        if (broker == null) broker = MosquittoBroker.start();
        MMXMQTTService.setMQTTQoS(1);
        MMXSimulatedReader reader = new MMXSimulatedReader("devices", "commands", "reader1");
        reader.start();
        // Discovery runs before the service connects, and its list is printed as one line.
        print("mqtt", new JSONObject().put("devices", new JSONArray(MMXMQTTService.GetDeviceList(null))));
        LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
        MMXMQTTService service = new MMXMQTTService();
        service.setAddress("devices/reader1");
        service.initialize(RuntimeEnvironment.getApplication(), new IMMXServiceAdapter() {
            @Override public void OnConnectionStateChanged(MMXConnectionState state) { heard.add("state " + state.name()); }
            @Override public void OnConnectionError(String errorMessage) { heard.add("error " + errorMessage); }
            @Override public void OnDataReceived(byte[] data) { answers.add(TLVParser.getHexString(data)); }
            @Override public void OnDataProgress(int percent) { }
        });
        service.connect();
        // Blocks until Connected, printing each state or error heard before it; a Disconnected
        // state also ends the wait.
        printUntil(heard, "state Connected");
        for (String command : commands) {
            service.sendData(TLVParser.getByteArrayFromHexString(command));
            // Each command waits up to five seconds for one answer; on timeout the answer prints
            // as null and the loop goes on.
            String answer = answers.poll(5, TimeUnit.SECONDS);
            print("mqtt", new JSONObject().put("command", command).put("answer", answer == null ? JSONObject.NULL : answer));
        }
        service.disconnect();
        printUntil(heard, "state Disconnected");
        reader.stop();
    }

    /** Prints the states and errors that the service reported, up to `last` or Disconnected. */
    private static void printUntil(LinkedBlockingQueue<String> heard, String last) throws Exception {
        // Each wait lasts up to ten seconds; if nothing arrives in that time, the loop ends
        // without reaching last.
        for (String s; (s = heard.poll(10, TimeUnit.SECONDS)) != null; ) {
            // Splits at the first space, so "state Connected" prints as {"state":"Connected"}
            // under mqtt.
            print("mqtt", new JSONObject().put(s.substring(0, s.indexOf(' ')), s.substring(s.indexOf(' ') + 1)));
            if (s.equals(last) || s.equals("state Disconnected")) return;
        }
    }

    private static void print(String part, Object result) throws Exception {
        System.out.println(new JSONObject().put(part, result));
    }
}
