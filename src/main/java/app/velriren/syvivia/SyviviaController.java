/*
 * Bridges a React Native module to the SyviVia SDK. Bridge entry points parse JSON request strings,
 * drive device discovery, session setup, sales, cancellation and card emulation, and settle each
 * Promise with a JSON string. A single IDevice session is held in a field guarded by deviceLock,
 * and every path that replaces or closes it goes through tearDownDeviceLocked while that lock is
 * held. Discovery keeps at most one pending Promise in an atomic reference, and the SDK list
 * callback, cancelScan and OnError each claim it with getAndSet, so only one of them settles it.
 * SDK events and system errors are wrapped in an {eventType, data} envelope and posted to the main
 * thread before they reach the SyviviaEventSink. connect must run first before sale,
 * cancelTransaction or startCardEmulation can act on a device.
 */
package app.velriren.syvivia;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.syvivia.mobile.android.mtaesdukpt.MTParser;
import com.syvivia.mobile.android.mtusdk.ConnectionState;
import com.syvivia.mobile.android.mtusdk.ConnectionType;
import com.syvivia.mobile.android.mtusdk.CoreAPI;
import com.syvivia.mobile.android.mtusdk.DeviceType;
import com.syvivia.mobile.android.mtusdk.ErrorType;
import com.syvivia.mobile.android.mtusdk.EventType;
import com.syvivia.mobile.android.mtusdk.IData;
import com.syvivia.mobile.android.mtusdk.IDevice;
import com.syvivia.mobile.android.mtusdk.IDeviceControl;
import com.syvivia.mobile.android.mtusdk.IEventSubscriber;
import com.syvivia.mobile.android.mtusdk.ISystemStatusCallback;
import com.syvivia.mobile.android.mtusdk.PaymentMethod;
import com.syvivia.mobile.android.mtusdk.Transaction;
import com.syvivia.mobile.android.mtusdk.TransactionBuilder;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native SyviVia SDK lifecycle, JSON command parsing, and JSON event serialization.
 * Forwards events through {@link SyviviaEventSink}.
 */
public class SyviviaController implements IEventSubscriber, ISystemStatusCallback {

    /**
     * Log tag shared by every message here; the full OnEvent payload is only logged when this tag
     * is loggable at DEBUG.
     */
    private static final String TAG = "SyviviaController";

    /** Max chars for debug logs of payloads. */
    private static final int LOG_PAYLOAD_MAX = 512;

    /** Cuts long strings for logging and appends the original length. */
    private static String truncateForLog(String s, int maxChars) {
        // A null input logs as the literal text "null" and never throws.
        if (s == null) return "null";
        if (s.length() <= maxChars) return s;
        // Example: a 600-character string with maxChars 512 becomes its first 512 characters, an
        // ellipsis and "(600 chars)"; strings of exactly maxChars pass through unchanged.
        return s.substring(0, maxChars) + "\u2026(" + s.length() + " chars)";
    }

    /**
     * Receives every outgoing event as one serialized JSON string; emitOnMain always calls it on
     * the main thread.
     */
    public interface SyviviaEventSink {
        void emitJson(String jsonPayload);
    }

    private final ReactApplicationContext appContext;
    private final SyviviaEventSink eventSink;
    /**
     * Bound to the main Looper so the sink runs on the main thread whatever thread the SDK
     * delivers callbacks on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The one open session, or null when none exists; read and written only while holding
     * deviceLock.
     */
    private IDevice device;
    /** Guards {@link #device} and {@link #tearDownDeviceLocked()}. */
    private final Object deviceLock = new Object();
    /**
     * Holds the promise of the single discovery in flight, or null. compareAndSet in getDevices
     * lets only one scan register, and getAndSet in the list callback, cancelScan and OnError
     * means whichever runs first settles it and the others see null.
     */
    private final AtomicReference<Promise> pendingDeviceListPromiseRef = new AtomicReference<>();

    /**
     * Only stores its collaborators; no SDK call happens until a bridge method runs.
     */
    SyviviaController(ReactApplicationContext appContext, SyviviaEventSink eventSink) {
        this.appContext = appContext;
        this.eventSink = eventSink;
        Log.i(TAG, "SyviviaController created");
    }

    /** Closes the device session, clears the system status callback and drops any pending scan promise. */
    void destroy() {
        Log.i(TAG, "destroy()");
        // tearDownDeviceLocked expects the caller to hold deviceLock, so it is taken here as in
        // every other caller.
        synchronized (deviceLock) {
            tearDownDeviceLocked();
        }
        // Any failure while detaching the status callback is swallowed so destroy always reaches
        // the last step.
        try {
            CoreAPI.setSystemStatusCallback(null);
        } catch (Throwable ignored) {
        }
        // The pending scan promise is dropped without being resolved or rejected; a later
        // device-list callback then finds null and returns early.
        pendingDeviceListPromiseRef.set(null);
    }

    /**
     * Counts all three Bluetooth LE variants as BLE transports.
     */
    private static boolean isBleConnection(ConnectionType ct) {
        return ct == ConnectionType.BLUETOOTH_LE
                || ct == ConnectionType.BLUETOOTH_LE_EMV
                || ct == ConnectionType.BLUETOOTH_LE_EMVT;
    }

    private static boolean isUsbConnection(ConnectionType ct) {
        return ct == ConnectionType.USB;
    }

    /**
     * Used both to filter discovery results and to reject connect requests, so only BLE and USB
     * devices ever reach a session.
     */
    private static boolean isSupportedConnection(ConnectionType ct) {
        return isBleConnection(ct) || isUsbConnection(ct);
    }

    /**
     * Exports both {@link IData#StringValue()} and {@link IData#ByteArray()} (as Base64) when available.
     */
    private static void buildEventDataJson(EventType eventType, IData data, JSONObject out) {
        // With no data the output object stays empty, so the event still carries "data": {}.
        if (data == null) {
            return;
        }
        // Each accessor sits in its own try so a throw from one still lets the other value be
        // exported.
        try {
            String str = data.StringValue();
            if (str != null) {
                out.put("stringValue", str);
            }
        } catch (Throwable ignored) {
        }
        try {
            byte[] bytes = data.ByteArray();
            // Empty byte arrays are skipped, so "base64" only appears when there is at least one
            // byte.
            if (bytes != null && bytes.length > 0) {
                out.put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP));
            }
        } catch (Throwable ignored) {
        }
        // Runs after the generic fields, passing the same event type, data and output object to
        // SyviviaEmvParser.attachEmvData.
        SyviviaEmvParser.attachEmvData(eventType, data, out);
    }

    private static void logOnEvent(EventType eventType, JSONObject dataBlock) {
        // At DEBUG the data block is logged truncated to LOG_PAYLOAD_MAX characters; otherwise
        // only the event name is logged.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(
                    TAG,
                    "OnEvent " + eventType.name() + " " + truncateForLog(dataBlock.toString(), LOG_PAYLOAD_MAX));
        } else {
            Log.i(TAG, "OnEvent " + eventType.name());
        }
    }

    /**
     * Produces the envelope {"eventType": name, "data": {...}}; for example, data with a string
     * value and bytes yields "stringValue" and "base64" keys inside "data".
     */
    private static String buildOnEventPayload(EventType eventType, IData data) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("eventType", eventType.name());
        JSONObject dataBlock = new JSONObject();
        buildEventDataJson(eventType, data, dataBlock);
        root.put("data", dataBlock);
        logOnEvent(eventType, dataBlock);
        return root.toString();
    }

    /** Only USD, EUR, and GBP (ISO 4217 numeric as hex pairs in SDK byte[]). */
    private static boolean isAllowedSyviviaCurrencyCode(byte[] b) {
        // Accepts exactly two bytes; anything else, including null, is rejected before inspecting
        // values.
        if (b == null || b.length != 2) {
            return false;
        }
        // Masking with 0xff turns the signed Java byte into 0–255 so it compares correctly against
        // the hex constants.
        int hi = b[0] & 0xff;
        int lo = b[1] & 0xff;
        // Example: "0840" decoded to {0x08, 0x40} matches the first pair; these three pairs are
        // the codes named in sale's E_CURRENCY message.
        return (hi == 0x08 && lo == 0x40)
                || (hi == 0x09 && lo == 0x78)
                || (hi == 0x08 && lo == 0x26);
    }

    /**
     * Apple VAS / ECP / custom NFC flags on every {@link Transaction}.
     * Values come from {@link SyviviaNFCOptions} defaults, not from the request JSON.
     */
    private static void applyNfcOptionsToTransaction(Transaction transaction) {
        // A fresh default options object is built per call, so every transaction gets the same NFC
        // settings regardless of the request.
        SyviviaNFCOptions defaults = new SyviviaNFCOptions();
        transaction.setAppleVASMode(defaults.VasMode);
        transaction.setAppleVASProtocol(defaults.VasProtocol);
        // ECP frame data is only set when the defaults supply it, leaving the transaction's own
        // value otherwise.
        if (defaults.ECPFrameData != null) {
            transaction.setECP2FrameData(defaults.ECPFrameData);
        }
        transaction.setCustomNFCTransactionMode(defaults.TransactionMode);
        transaction.setCustomNFCReadDataMode(defaults.ReadDataMode);
        Log.d(TAG, "NFC nfcOptions vasMode=" + defaults.VasMode.name());
    }

    private void emitOnMain(String json) {
        // Posting queues the call on the main thread, so events reach the sink later but in the
        // order they were posted.
        mainHandler.post(() -> eventSink.emitJson(json));
    }

    /**
     * Caller must hold deviceLock. Unsubscribes first so the closing device stops feeding OnEvent,
     * then closes its control; each step has its own catch so a throw in one still lets the rest
     * run and device always ends up null.
     */
    private void tearDownDeviceLocked() {
        // Returns at once when there is no session, so calling it twice is harmless.
        if (device == null) return;
        Log.i(TAG, "tearDownDeviceLocked: closing session");
        try {
            device.unsubscribeAll(this);
        } catch (Throwable ignored) {
        }
        try {
            IDeviceControl control = device.getDeviceControl();
            if (control != null) {
                control.close();
            }
        } catch (Throwable ignored) {
        }
        device = null;
    }

    // Bridge entrypoints

    /** Resolve: JSON string {@code { "devices": [ { deviceType, connectionType, address, name }, ... ] }}. */
    void getDevices(String params, Promise promise) {
        Log.i(TAG, "getDevices params=" + truncateForLog(params, LOG_PAYLOAD_MAX));
        // Default discovery timeout in milliseconds when the request gives none.
        int timeoutMs = 5000;
        try {
            // Null or empty params skip parsing and keep the 5000 ms default.
            String json = params == null ? "" : params;
            if (!json.isEmpty()) {
                JSONObject req = new JSONObject(json);
                if (req.has("discoveryTimeoutMs")) {
                    // Clamped to 1000–120000 ms: 500 becomes 1000, 200000 becomes 120000; a value
                    // optInt cannot read as an int falls back to 5000.
                    timeoutMs = req.optInt("discoveryTimeoutMs", 5000);
                    if (timeoutMs < 1000) {
                        timeoutMs = 1000;
                    }
                    if (timeoutMs > 120000) {
                        timeoutMs = 120000;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getDevices invalid JSON", e);
            rejectJson(promise, "E_JSON", "Invalid JSON", e);
            return;
        }

        Log.d(TAG, "getDevices discoveryTimeoutMs=" + timeoutMs);

        // Registers this promise only if no scan is pending; a second concurrent call gets E_BUSY
        // and the first scan is unaffected.
        if (!pendingDeviceListPromiseRef.compareAndSet(null, promise)) {
            Log.w(TAG, "getDevices rejected: E_BUSY (scan already in progress)");
            rejectJson(promise, "E_BUSY", "Device discovery already in progress", null);
            return;
        }

        // Registering as status callback lets OnError reject the pending scan if the SDK reports a
        // system error during discovery.
        try {
            CoreAPI.setSystemStatusCallback(this);
        } catch (Throwable ignored) {
        }

        // Discovers only DeviceType.MMS devices; the callback can fire after cancelScan or OnError
        // already settled the promise.
        try {
            CoreAPI.getDeviceList(
                    appContext,
                    Collections.singletonList(DeviceType.MMS),
                    devices -> {
                        // Claims the promise atomically; null means cancelScan or OnError got there
                        // first, so the results are discarded.
                        Promise pending = pendingDeviceListPromiseRef.getAndSet(null);
                        if (pending == null) {
                            Log.d(TAG, "getDevices callback ignored (no pending promise)");
                            return;
                        }
                        try {
                            JSONArray arr = new JSONArray();
                            if (devices != null) {
                                for (IDevice d : devices) {
                                    // Entries that are null, lack connection info or use a transport
                                    // other than BLE or USB are left out of the result.
                                    if (d == null || d.getConnectionInfo() == null) {
                                        continue;
                                    }
                                    ConnectionType ct = d.getConnectionInfo().getConnectionType();
                                    if (!isSupportedConnection(ct)) {
                                        continue;
                                    }
                                    JSONObject o = new JSONObject();
                                    o.put("deviceType", d.getConnectionInfo().getDeviceType().name());
                                    o.put("connectionType", ct.name());
                                    o.put("address", d.getConnectionInfo().getAddress());
                                    // A null device name is exported as an empty string so every entry
                                    // has all four keys.
                                    o.put("name", d.Name() != null ? d.Name() : "");
                                    arr.put(o);
                                }
                            }
                            JSONObject out = new JSONObject();
                            out.put("devices", arr);
                            String resultJson = out.toString();
                            Log.i(TAG, "getDevices success count=" + arr.length() + " json=" + truncateForLog(resultJson, LOG_PAYLOAD_MAX));
                            pending.resolve(resultJson);
                        } catch (Exception ex) {
                            Log.e(TAG, "getDevices failed to build list", ex);
                            rejectJson(pending, "E_SCAN", "Failed to build device list", ex);
                        }
                    },
                    timeoutMs);
        } catch (Exception e) {
            // The SDK refused to start discovery (no permission, no adapter): the promise is
            // claimed and rejected so that a later scan is not refused as busy.
            Promise pending = pendingDeviceListPromiseRef.getAndSet(null);
            if (pending != null) {
                rejectJson(pending, "E_SCAN", "Device discovery failed", e);
            }
        }
    }

    /**
     * Clears any in-flight {@link #getDevices} promise so nothing leaks after stopping discovery from JS.
     * The native scan may still run until its discovery-timeout callback fires; that callback no-ops when
     * the pending promise was already taken.
     */
    void cancelScan() {
        // Claims the pending promise so the later SDK callback becomes a no-op; does nothing when
        // no scan is pending.
        Promise pending = pendingDeviceListPromiseRef.getAndSet(null);
        if (pending != null) {
            Log.i(TAG, "cancelScan: clearing pending scan promise");
            try {
                JSONObject cancelled = new JSONObject();
                cancelled.put("devices", new JSONArray());
                // A cancelled scan resolves with {"devices": []} rather than rejecting.
                pending.resolve(cancelled.toString());
            } catch (Exception e) {
                // Only reached if building the empty result throws.
                pending.reject("E_CANCEL_SCAN", "cancelScan failed", e);
            }
        }
    }

    /** Resolve: JSON {@code { "started": true }}. Creates the device session and opens it. */
    void connect(String params, Promise promise) {
        Log.i(TAG, "connect params=" + truncateForLog(params, LOG_PAYLOAD_MAX));
        // Null params parse as "{}", which then fails the required-field check with
        // E_DEVICE_FIELDS.
        String json = params == null ? "{}" : params;
        JSONObject req;
        try {
            req = new JSONObject(json);
        } catch (Exception e) {
            Log.w(TAG, "connect invalid JSON", e);
            rejectJson(promise, "E_JSON", "Invalid JSON", e);
            return;
        }

        final String deviceTypeStr;
        final String connTypeStr;
        final String address;
        final String name;
        try {
            // getString throws when a key is absent, so deviceType, connectionType and address are
            // required; name defaults to an empty string.
            deviceTypeStr = req.getString("deviceType");
            connTypeStr = req.getString("connectionType");
            address = req.getString("address");
            name = req.optString("name", "");
        } catch (Exception e) {
            Log.w(TAG, "connect missing fields", e);
            rejectJson(promise, "E_DEVICE_FIELDS", "Missing or invalid device fields (deviceType, connectionType, address)", e);
            return;
        }

        Log.d(
                TAG,
                "connect deviceType="
                        + deviceTypeStr
                        + " connectionType="
                        + connTypeStr
                        + " address="
                        + address
                        + " name="
                        + truncateForLog(name, 120));

        // The whole replace-and-open sequence runs under the lock so no other bridge call sees a
        // half-built session.
        synchronized (deviceLock) {
            if (device != null) {
                ConnectionState st = device.getConnectionState();
                // An existing session that is Connected or Connecting blocks the request; a
                // session in any other state is torn down and replaced.
                if (st == ConnectionState.Connected || st == ConnectionState.Connecting) {
                    Log.w(TAG, "connect rejected: E_ALREADY state=" + st);
                    rejectJson(promise, "E_ALREADY", "A device session is already open", null);
                    return;
                }
                tearDownDeviceLocked();
            }

            try {
                // valueOf throws for names that are not enum constants; the catch below turns that
                // into E_CONNECT.
                DeviceType dt = DeviceType.valueOf(deviceTypeStr);
                ConnectionType ct = ConnectionType.valueOf(connTypeStr);
                if (!isSupportedConnection(ct)) {
                    Log.w(TAG, "connect rejected: E_TRANSPORT ct=" + ct);
                    rejectJson(promise, "E_TRANSPORT", "Only Bluetooth LE and USB connection types are supported", null);
                    return;
                }

                // The remaining arguments are passed as empty strings; name comes from the
                // request.
                IDevice created = CoreAPI.createDevice(appContext, dt, ct, address, "", name, "");
                if (created == null) {
                    Log.e(TAG, "connect createDevice returned null");
                    rejectJson(promise, "E_CREATE", "createDevice returned null", null);
                    return;
                }
                // Stored before subscribing so the failure paths below can unsubscribe and close
                // it through tearDownDeviceLocked.
                device = created;
                device.subscribeAll(this);
                IDeviceControl ctrl = device.getDeviceControl();
                if (ctrl == null) {
                    tearDownDeviceLocked();
                    Log.e(TAG, "connect device control null");
                    rejectJson(promise, "E_CONTROL", "Device control unavailable", null);
                    return;
                }
                // open() begins the connection; the promise only reports that it started, and
                // later state changes arrive through OnEvent.
                ctrl.open();
                Log.i(TAG, "connect open() called");
            } catch (Exception e) {
                // Any exception from enum parsing, creation, subscription or open discards the
                // partial session before rejecting.
                tearDownDeviceLocked();
                Log.e(TAG, "connect exception", e);
                rejectJson(promise, "E_CONNECT", "Connect failed", e);
                return;
            }
        }

        // Resolution happens after the lock is released, once the session is stored and opening
        // has begun.
        try {
            JSONObject out = new JSONObject();
            out.put("started", true);
            Log.i(TAG, "connect resolved started=true");
            promise.resolve(out.toString());
        } catch (Exception ex) {
            Log.e(TAG, "connect resolve failed", ex);
            promise.reject("E_RESOLVE", ex.getMessage(), ex);
        }
    }

    /** Resolve: JSON {@code { "ok": true }}. */
    void disconnect(Promise promise) {
        Log.i(TAG, "disconnect()");
        // Resolves {"ok": true} even when there was no session to close.
        synchronized (deviceLock) {
            tearDownDeviceLocked();
        }
        try {
            JSONObject out = new JSONObject();
            out.put("ok", true);
            promise.resolve(out.toString());
        } catch (Exception e) {
            Log.e(TAG, "disconnect resolve failed", e);
            promise.reject("E_RESOLVE", e.getMessage(), e);
        }
    }

    /**
     * Resolve: JSON {@code { "hasDevice": boolean, "state": "<ConnectionState.name()>" | null }}.
     * {@code state} is {@code null} when {@code hasDevice} is false.
     */
    void getConnectionState(Promise promise) {
        try {
            JSONObject out = new JSONObject();
            synchronized (deviceLock) {
                if (device == null) {
                    out.put("hasDevice", false);
                    out.put("state", JSONObject.NULL);
                } else {
                    out.put("hasDevice", true);
                    ConnectionState st = device.getConnectionState();
                    // A session that reports a null state is exported as Unknown, so "state" is
                    // never JSON null while hasDevice is true.
                    if (st == null) {
                        st = ConnectionState.Unknown;
                    }
                    out.put("state", st.name());
                }
            }
            Log.d(TAG, "getConnectionState result=" + out.toString());
            promise.resolve(out.toString());
        } catch (Exception e) {
            Log.e(TAG, "getConnectionState failed", e);
            rejectJson(promise, "E_STATE", "getConnectionState failed", e);
        }
    }

    /** Resolve: JSON {@code { "started": boolean, ... }}. */
    void sale(String params, Promise promise) {
        Log.i(TAG, "sale params=" + truncateForLog(params, LOG_PAYLOAD_MAX));
        String json = params == null ? "{}" : params;
        JSONObject req;
        try {
            req = new JSONObject(json);
        } catch (Exception e) {
            Log.w(TAG, "sale invalid JSON", e);
            rejectJson(promise, "E_JSON", "Invalid JSON", e);
            return;
        }

        // Only presence is checked; the trimmed text goes to the Transaction unchanged.
        final String amount = req.optString("amount", "").trim();
        if (amount.isEmpty()) {
            Log.w(TAG, "sale rejected: E_AMOUNT missing");
            rejectJson(promise, "E_AMOUNT", "amount is required", null);
            return;
        }
        // Clamped to 1–255 so it fits an unsigned byte: 300 becomes 255, 0 becomes 1; 255 casts to
        // the byte bit pattern 0xFF.
        int timeoutSec = req.optInt("timeout", 45);
        if (timeoutSec < 1) {
            timeoutSec = 1;
        }
        if (timeoutSec > 255) {
            timeoutSec = 255;
        }
        byte timeoutByte = (byte) timeoutSec;

        // Each entry mode defaults to enabled when the request omits it.
        final boolean msr = req.optBoolean("msr", true);
        final boolean contact = req.optBoolean("contact", true);
        final boolean contactless = req.optBoolean("contactless", true);

        List<PaymentMethod> pmList = TransactionBuilder.GetPaymentMethods(
                msr,
                contact,
                contactless,
                false);

        // Built before currency validation; a rejected currency leaves this object unused.
        Transaction transaction =
                new Transaction(
                        timeoutByte,
                        pmList,
                        amount,
                        "",
                        true,
                        true,
                        (byte) 0);

        try {
            // There is no default currency; the request must name one of the three allowed codes.
            if (!req.has("currencyCodeHex")) {
                Log.w(TAG, "sale rejected: E_CURRENCY missing currencyCodeHex");
                rejectJson(
                        promise,
                        "E_CURRENCY",
                        "currencyCodeHex is required (0840 USD, 0978 EUR, 0826 GBP)",
                        null);
                return;
            }
            // Whitespace is stripped first, so "08 40" is read as "0840".
            String hex = req.getString("currencyCodeHex").replaceAll("\\s+", "");
            byte[] cur = MTParser.getByteArrayFromHexString(hex);
            // A decode that yields null, the wrong length or a code outside the three allowed ones
            // is rejected with E_CURRENCY.
            if (cur == null || !isAllowedSyviviaCurrencyCode(cur)) {
                Log.w(
                        TAG,
                        "sale rejected: E_CURRENCY invalid hex=" + hex + " parsedLen=" + (cur == null ? -1 : cur.length));
                rejectJson(
                        promise,
                        "E_CURRENCY",
                        "currencyCodeHex must decode to two bytes: 0840 (USD), 0978 (EUR), or 0826 (GBP)",
                        null);
                return;
            }
            Log.d(TAG, "sale currency hex=" + hex + " bytes=" + MTParser.getHexString(cur));
            transaction.setCurrencyCode(cur);
        } catch (Exception e) {
            Log.w(TAG, "sale invalid currency", e);
            rejectJson(promise, "E_CURRENCY", "Invalid currencyCodeHex", e);
            return;
        }

        applyNfcOptionsToTransaction(transaction);

        // The device check comes after all request validation, so a bad request is reported before
        // E_NO_DEVICE.
        synchronized (deviceLock) {
            if (device == null) {
                Log.w(TAG, "sale rejected: E_NO_DEVICE");
                rejectJson(promise, "E_NO_DEVICE", "No device; call connect first", null);
                return;
            }
            try {
                // Subscribes this controller before starting so the transaction's events reach
                // OnEvent.
                device.subscribeAll(this);
                boolean started = device.startTransaction(transaction);
                JSONObject out = new JSONObject();
                out.put("started", started);
                // A refused start resolves with started false and a reason instead of rejecting
                // the promise.
                if (!started) {
                    out.put("reason", "startTransaction returned false");
                }
                Log.i(TAG, "sale startTransaction started=" + started);
                promise.resolve(out.toString());
            } catch (Exception e) {
                Log.e(TAG, "sale startTransaction exception", e);
                rejectJson(promise, "E_SALE", "startTransaction failed", e);
            }
        }
    }

    /**
     * params is only logged. Resolves {"ok": true} after asking the session to cancel, or {"ok":
     * false, "reason": "no_device"} when there is no session.
     */
    void cancelTransaction(String params, Promise promise) {
        Log.i(TAG, "cancelTransaction params=" + truncateForLog(params, LOG_PAYLOAD_MAX));
        synchronized (deviceLock) {
            try {
                if (device != null) {
                    device.cancelTransaction();
                    Log.i(TAG, "cancelTransaction ok");
                } else {
                    Log.w(TAG, "cancelTransaction no device");
                }
                JSONObject out = new JSONObject();
                out.put("ok", device != null);
                if (device == null) {
                    out.put("reason", "no_device");
                }
                promise.resolve(out.toString());
            } catch (Exception e) {
                Log.e(TAG, "cancelTransaction failed", e);
                rejectJson(promise, "E_CANCEL", "cancelTransaction failed", e);
            }
        }
    }

    /**
     * Card emulation via {@link IDeviceControl#startCardEmulation(byte, String)}.
     * Requires an open device session ({@link #connect}).
     */
    void startCardEmulation(String params, Promise promise) {
        Log.i(TAG, "startCardEmulation params=" + truncateForLog(params, LOG_PAYLOAD_MAX));
        String json = params == null ? "{}" : params;
        JSONObject req;
        try {
            req = new JSONObject(json);
        } catch (Exception e) {
            Log.w(TAG, "startCardEmulation invalid JSON", e);
            rejectJson(promise, "E_JSON", "Invalid JSON", e);
            return;
        }
        // The trimmed data must be 1–254 characters; the length is checked after trimming.
        String data = req.optString("data", "").trim();
        if (data.isEmpty()) {
            Log.w(TAG, "startCardEmulation rejected: E_DATA missing");
            rejectJson(promise, "E_DATA", "data is required", null);
            return;
        }
        if (data.length() > 254) {
            Log.w(TAG, "startCardEmulation rejected: E_DATA length=" + data.length());
            rejectJson(promise, "E_DATA", "data must be at most 254 characters", null);
            return;
        }
        // Defaults to 30 and is clamped to 0–255; unlike sale, 0 is allowed.
        int timeoutSec = req.optInt("timeout", 30);
        if (timeoutSec < 0) {
            timeoutSec = 0;
        }
        if (timeoutSec > 255) {
            timeoutSec = 255;
        }
        byte timeoutByte = (byte) timeoutSec;

        synchronized (deviceLock) {
            if (device == null) {
                Log.w(TAG, "startCardEmulation rejected: E_NO_DEVICE");
                rejectJson(promise, "E_NO_DEVICE", "No device; call connect first", null);
                return;
            }
            try {
                IDeviceControl control = device.getDeviceControl();
                // Unlike connect, a missing control here leaves the session in place and only
                // rejects.
                if (control == null) {
                    Log.e(TAG, "startCardEmulation device control null");
                    rejectJson(promise, "E_CONTROL", "Device control unavailable", null);
                    return;
                }
                // A false return is treated as failure and rejected with E_CAST, the same code
                // used for exceptions.
                boolean ok = control.startCardEmulation(timeoutByte, data);
                if (ok) {
                    JSONObject out = new JSONObject();
                    out.put("success", true);
                    Log.i(TAG, "startCardEmulation success timeoutSec=" + timeoutSec + " dataLen=" + data.length());
                    promise.resolve(out.toString());
                } else {
                    Log.w(TAG, "startCardEmulation returned false timeoutSec=" + timeoutSec + " dataLen=" + data.length());
                    rejectJson(promise, "E_CAST", "startCardEmulation returned false", null);
                }
            } catch (Exception e) {
                Log.e(TAG, "startCardEmulation exception", e);
                rejectJson(promise, "E_CAST", "startCardEmulation failed", e);
            }
        }
    }

    // IEventSubscriber — payload: { "eventType": "<EventType.name()>", "data": { ... } }
    // Full JSON preview logs use debug (or verbose) for tag "SyviviaController".

    @Override
    public void OnEvent(EventType eventType, IData data) {
        // Serializes on the calling SDK thread and posts the result; a serialization failure is
        // only logged and that event is not emitted.
        try {
            emitOnMain(buildOnEventPayload(eventType, data));
        } catch (Exception e) {
            Log.w(TAG, "OnEvent serialize failed", e);
        }
    }

    // ISystemStatusCallback — same envelope as forwarded SDK events (eventType "SystemError"),
    // with data = { errorType, details }.
    @Override
    public void OnError(ErrorType errorType, String details) {
        // Emits a SystemError event to the sink and, if a scan is pending, also rejects that
        // scan's promise.
        Log.e(
                TAG,
                "OnError errorType="
                        + (errorType != null ? errorType.name() : "null")
                        + " details="
                        + truncateForLog(details != null ? details : "", LOG_PAYLOAD_MAX));
        try {
            JSONObject root = new JSONObject();
            root.put("eventType", "SystemError");
            JSONObject dataBlock = new JSONObject();
            // errorType is omitted when null, while details is always present, as an empty string
            // when null.
            if (errorType != null) {
                dataBlock.put("errorType", errorType.name());
            }
            dataBlock.put("details", details != null ? details : "");
            root.put("data", dataBlock);
            emitOnMain(root.toString());
        } catch (Exception e) {
            Log.w(TAG, "OnError serialize failed", e);
        }

        // Claims the pending scan so the later device-list callback is ignored; the rejection
        // message is a JSON string with error, errorType and details.
        Promise pending = pendingDeviceListPromiseRef.getAndSet(null);
        if (pending != null) {
            Log.w(TAG, "OnError rejecting pending getDevices promise");
            try {
                JSONObject err = new JSONObject();
                err.put("error", "system_status");
                err.put("errorType", errorType != null ? errorType.name() : "Unknown");
                err.put("details", details != null ? details : "");
                pending.reject("E_SYSTEM", err.toString());
            } catch (Exception inner) {
                // Fallback if the JSON message cannot be built; the raw details become the
                // message.
                pending.reject("E_SYSTEM", details, inner);
            }
        }
    }

    /**
     * Rejects with a message that is itself JSON, e.g. {"error":"E_JSON","message":"Invalid
     * JSON","cause":...}; "cause" appears only when the throwable has a message.
     */
    private static void rejectJson(Promise promise, String code, String message, Throwable cause) {
        if (cause != null) {
            Log.w(TAG, "rejectJson code=" + code + " message=" + message, cause);
        } else {
            Log.w(TAG, "rejectJson code=" + code + " message=" + message);
        }
        try {
            JSONObject o = new JSONObject();
            o.put("error", code);
            o.put("message", message);
            if (cause != null && cause.getMessage() != null) {
                o.put("cause", cause.getMessage());
            }
            promise.reject(code, o.toString(), cause);
        } catch (Exception ex) {
            Log.e(TAG, "rejectJson failed to build reject payload", ex);
            // If the JSON payload cannot be built, the plain message is used instead so the
            // promise is still rejected.
            promise.reject(code, message, cause);
        }
    }
}
