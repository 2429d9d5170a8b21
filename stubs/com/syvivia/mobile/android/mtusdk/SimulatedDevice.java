/*
 * Stand-in for a card reader reached through the card-reader SDK: a simulated reader session.
 * open() connects, on another thread after 100 ms, when CoreAPI's readers setting lists the
 * reader. A transaction shows its prompt as a DisplayMessage, waits for the card (system property
 * velriren.syvivia.cardDelayMs, default 2000, on the host's uptime clock) and then reports
 * TransactionResult: a signature flag, a big-endian length and TLV with the amount (9F02), other
 * amount (9F03), currency (5F2A), transaction type (9C) and entry mode (9F39) of the request.
 */
package com.syvivia.mobile.android.mtusdk;

import android.os.SystemClock;

import com.syvivia.mobile.android.mtusdk.common.TLVParser;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

class SimulatedDevice implements IDevice, IDeviceControl {
    private static final long CONNECT_MS = 100;
    private final ConnectionInfo mInfo;
    private final String mName;
    private final Set<IEventSubscriber> mSubscribers = new CopyOnWriteArraySet<>();
    private ConnectionState mState = ConnectionState.Disconnected;
    private boolean mInTransaction;
    private int mTransactionId;

    SimulatedDevice(DeviceType deviceType, ConnectionType connectionType, String address, String name) {
        mInfo = new ConnectionInfo(deviceType, connectionType, address);
        mName = name;
    }

    @Override public ConnectionInfo getConnectionInfo() { return mInfo; }
    @Override public String Name() { return mName; }
    @Override public synchronized ConnectionState getConnectionState() { return mState; }
    @Override public IDeviceControl getDeviceControl() { return this; }
    @Override public void subscribeAll(IEventSubscriber subscriber) { mSubscribers.add(subscriber); }
    @Override public void unsubscribeAll(IEventSubscriber subscriber) { mSubscribers.remove(subscriber); }

    private void emit(EventType type, String text, byte[] bytes) {
        for (IEventSubscriber s : mSubscribers) s.OnEvent(type, new BaseData(text, bytes));
    }

    /**
     * Runs r on another thread once ms have passed on the host's uptime clock, which under
     * Robolectric moves only as the host lets time pass.
     */
    static void after(long ms, Runnable r) {
        long due = SystemClock.uptimeMillis() + ms;
        Thread t = new Thread(() -> {
            try {
                while (SystemClock.uptimeMillis() < due) Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
            r.run();
        });
        t.setDaemon(true);
        t.start();
    }

    private boolean present() {
        for (SimulatedDevice r : CoreAPI.presentReaders(false)) {
            ConnectionInfo i = r.mInfo;
            if (i.getDeviceType() == mInfo.getDeviceType() && i.getConnectionType() == mInfo.getConnectionType()
                    && i.getAddress().equalsIgnoreCase(mInfo.getAddress())) return true;
        }
        return false;
    }

    private void setState(ConnectionState state) {
        synchronized (this) { mState = state; }
        emit(EventType.ConnectionState, state.name(), null);
    }

    @Override
    public boolean open() {
        synchronized (this) {
            if (mState == ConnectionState.Connected || mState == ConnectionState.Connecting) return false;
        }
        setState(ConnectionState.Connecting);
        after(CONNECT_MS, () -> {
            synchronized (this) { if (mState != ConnectionState.Connecting) return; }
            setState(present() ? ConnectionState.Connected : ConnectionState.Disconnected);
        });
        return true;
    }

    @Override
    public boolean close() {
        synchronized (this) {
            mInTransaction = false;
            mTransactionId++;
        }
        setState(ConnectionState.Disconnected);
        return true;
    }

    /** Minor units of a decimal amount with at most two decimals; -1 when it is not one. */
    private static long minorUnits(String amount) {
        try {
            long v = new BigDecimal(amount).setScale(2).movePointRight(2).longValueExact();
            return v >= 0 ? v : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    @Override
    public boolean startTransaction(Transaction t) {
        long amount = minorUnits(t.amount);
        long other = t.cashBack == null || t.cashBack.isEmpty() ? 0 : minorUnits(t.cashBack);
        PaymentMethod card = null;
        List<String> prompts = new ArrayList<>();
        for (PaymentMethod m : new PaymentMethod[]{PaymentMethod.Contactless, PaymentMethod.Contact, PaymentMethod.MSR, PaymentMethod.ManualEntry}) {
            if (t.paymentMethods == null || !t.paymentMethods.contains(m)) continue;
            if (card == null) card = m;
            prompts.add(m == PaymentMethod.Contactless ? "TAP" : m == PaymentMethod.Contact ? "INSERT" : m == PaymentMethod.MSR ? "SWIPE" : "KEY IN");
        }
        if (amount < 0 || other < 0 || card == null || t.currencyCode == null || t.currencyCode.length != 2) return false;
        final int id;
        synchronized (this) {
            if (mState != ConnectionState.Connected || mInTransaction) return false;
            mInTransaction = true;
            id = ++mTransactionId;
        }
        final PaymentMethod entry = card;
        if (t.displayMessages) emit(EventType.DisplayMessage, "AMOUNT " + t.amount + " " + String.join(" OR ", prompts) + " CARD", null);
        long cardDelay = Long.getLong("velriren.syvivia.cardDelayMs", 2000);
        long wait = Math.min(cardDelay, (t.timeout & 0xFF) * 1000L);
        after(wait, () -> {
            synchronized (this) {
                if (mTransactionId != id) return;
                mInTransaction = false;
            }
            if (wait < cardDelay) {
                emit(EventType.TransactionStatus, "timed_out", null);
                return;
            }
            ByteArrayOutputStream tlv = new ByteArrayOutputStream();
            tlv.writeBytes(TLVParser.buildTLV("9F02", bcd(amount)));
            tlv.writeBytes(TLVParser.buildTLV("9F03", bcd(other)));
            tlv.writeBytes(TLVParser.buildTLV("5F2A", t.currencyCode));
            tlv.writeBytes(TLVParser.buildTLV("9C", new byte[]{t.transactionType}));
            byte mode = entry == PaymentMethod.Contactless ? 0x07 : entry == PaymentMethod.Contact ? 0x05 : entry == PaymentMethod.MSR ? (byte) 0x90 : 0x01;
            tlv.writeBytes(TLVParser.buildTLV("9F39", new byte[]{mode}));
            byte[] body = tlv.toByteArray();
            boolean signature = t.signatureCapture && (entry == PaymentMethod.MSR || entry == PaymentMethod.ManualEntry);
            byte[] result = new byte[3 + body.length];
            result[0] = (byte) (signature ? 1 : 0);
            result[1] = (byte) (body.length >> 8);
            result[2] = (byte) body.length;
            System.arraycopy(body, 0, result, 3, body.length);
            emit(EventType.TransactionResult, null, result);
        });
        return true;
    }

    /** Six-byte BCD, twelve digits. */
    private static byte[] bcd(long value) {
        return TLVParser.getByteArrayFromHexString(String.format("%012d", value));
    }

    @Override
    public boolean cancelTransaction() {
        synchronized (this) {
            if (!mInTransaction) return false;
            mInTransaction = false;
            mTransactionId++;
        }
        emit(EventType.TransactionStatus, "cancelled", null);
        return true;
    }

    /** Emulates a card carrying data (at most 254 bytes); refused unless connected and idle. */
    @Override
    public synchronized boolean startCardEmulation(byte timeout, String data) {
        return mState == ConnectionState.Connected && !mInTransaction && data != null
                && data.getBytes(StandardCharsets.UTF_8).length <= 254;
    }
}
