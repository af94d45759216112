/*
 * Drives a byte-stream link from a single loop thread: runIoLoop sleeps each pass, forwards any
 * received bytes to a listener, and writes queued commands one at a time. After each write it
 * waits for onAck with a matching byte, or for a one-second deadline, before writing the next
 * command; keep-alive commands need no ack. The streams must be set and start() called before
 * runIoLoop. The loop ends on stop(), on any exception, or on an idle timeout, and then closes and
 * drops both streams.
 */
package com.mimelio.dxbat;

import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class StreamConnection {
    private long sleepMs;
    private IncomingDataListener incomingListener = null;
    private OutgoingDataListener outgoingListener = null;
    private StateListener stateListener = null;
    private ConnectionState state = ConnectionState.NOT_CONNECTED;
    private byte[] readBuffer = new byte[128];
    private byte[] pendingBuf = null;
    private byte[] pollCommand = null;
    private byte[] keepAliveCommand = null;
    private byte[] inFlight = null;
    private ArrayList<byte[]> writeQueue = new ArrayList<>();
    private ArrayList<byte[]> backlog = new ArrayList<>();
    private DataOutputStream output = null;
    private DataInputStream input = null;
    private AtomicBoolean running = new AtomicBoolean(false);
    private AtomicBoolean writePending = new AtomicBoolean(false);
    private AtomicBoolean connectedFlag = new AtomicBoolean(false);
    private AtomicBoolean pollEnabled = new AtomicBoolean(false);
    private AtomicBoolean timeoutEnabled = new AtomicBoolean(false);
    private AtomicBoolean hasIncoming = new AtomicBoolean(false);
    private AtomicBoolean hasOutgoing = new AtomicBoolean(false);
    private AtomicBoolean queued = new AtomicBoolean(false);
    private long ackDeadline = 0;
    private int maxIdlePolls = 10;
    private int idleCount = 0;

    StreamConnection(long loopDelayMs, int millis) {
        sleepMs = loopDelayMs;
        // Idle limits are counted in loop passes: a 50 ms delay with 2000 ms gives 40. loopDelayMs
        // must be nonzero and fit in an int.
        maxIdlePolls = millis / (int) loopDelayMs;
        initCommands();
    }

    private void initCommands() {
        pollCommand = new byte[]{62, 7, 8, 0, 33, 3, 8};
        keepAliveCommand = new byte[]{33, 3, 0};
    }

    private void notifyIncoming(byte[] data) {
        // hasIncoming is set together with the listener, so the null check happens once in the
        // setter.
        if (hasIncoming.get()) {
            incomingListener.onBytesReceived(data);
        }
    }

    private void notifyOutgoing(byte[] data) {
        outgoingListener.onBytesSent(data);
    }

    void runIoLoop() {
        if (output == null || input == null) {
            return;
        }
        setState(ConnectionState.CONNECTED);
        idleCount = 0;

        while (running.get()) {
            SystemClock.sleep(sleepMs);
            // idleCount is reset by every read or write, so it counts consecutive passes with no
            // traffic.
            idleCount++;

            try {
                int bytesReceived;
                if (input.available() > 0) {
                    bytesReceived = input.read(readBuffer);
                    idleCount = 0;
                    if (bytesReceived > 0) {
                        // Each callback gets an array of exact length, because readBuffer is
                        // reused on the next read.
                        byte[] data = new byte[bytesReceived];
                        for (int i = 0; i < bytesReceived; i++) {
                            data[i] = readBuffer[i];
                        }
                        notifyIncoming(data);
                    }
                } else if (timeoutEnabled.get() && idleCount > maxIdlePolls) {
                    break;
                }

                // An unacknowledged command is dropped after its deadline passes
                if (inFlight != null && System.currentTimeMillis() > ackDeadline) {
                    inFlight = null;
                    // Dropping the stale command re-arms writing if anything is still queued.
                    writePending.set(!writeQueue.isEmpty());
                }

                // compareAndSet consumes the flag, so at most one queued command goes out per
                // pass.
                if (writePending.compareAndSet(true, false)) {
                    output.write(writeQueue.get(0));
                    output.flush();
                    idleCount = 0;
                    // The ack deadline is one second after this write.
                    ackDeadline = System.currentTimeMillis() + 1000;
                    if (hasOutgoing.get()) {
                        notifyOutgoing(writeQueue.get(0));
                    }
                    // This is a reference comparison, so only the shared keep-alive array matches.
                    // It is never left in flight, so the next queued command can follow on a later
                    // pass without an ack.
                    if (writeQueue.get(0) == keepAliveCommand) {
                        inFlight = null;
                        writeQueue.remove(0);
                        writePending.set(!writeQueue.isEmpty());
                    } else {
                        // Any other command blocks further queued writes until onAck matches it or
                        // ackDeadline passes.
                        inFlight = writeQueue.get(0);
                        writeQueue.remove(0);
                    }
                } else {
                    // Idle polls in mode 1 bypass the queue and ack tracking. A clone is passed on
                    // so the listener cannot alter pollCommand.
                    if (pollEnabled.get() && idleCount > maxIdlePolls) {
                        output.write(pollCommand);
                        output.flush();
                        idleCount = 0;
                        if (hasOutgoing.get()) {
                            notifyOutgoing(pollCommand.clone());
                        }
                    }
                }
            } catch (Exception e) {
                break;
            }
        }

        try {
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With both streams null, a later runIoLoop returns at once until setInput and setOutput
        // are called again.
        input = null;
        output = null;
        writeQueue.clear();
        writePending.set(false);
        setState(ConnectionState.NOT_CONNECTED);
    }

    ConnectionState getState() {
        return state;
    }

    void setInput(InputStream is) {
        input = new DataInputStream(is);
    }

    void setOutput(OutputStream os) {
        output = new DataOutputStream(os);
    }

    boolean isRunning() {
        return running.get();
    }

    // Releases the in-flight command when its id is acknowledged and triggers the next write
    void onAck(byte ackValue) {
        // The ack is matched against byte index 2, where sendKeepAlive places its id. With nothing
        // in flight, any ack still starts a write when the queue has entries.
        if (inFlight != null) {
            if (ackValue != inFlight[2]) {
                return;
            }
            inFlight = null;
            if (writeQueue.isEmpty()) {
                return;
            }
        } else if (writeQueue.isEmpty()) {
            return;
        }
        writePending.set(true);
    }

    void start() {
        running.set(true);
    }

    void sendKeepAlive(byte id) {
        // The shared array is changed in place, so a keep-alive still waiting in the queue also
        // takes the new id.
        keepAliveCommand[2] = id;
        enqueue(keepAliveCommand);
    }

    void sendPoll() {
        enqueue(pollCommand);
    }

    void enqueue(byte[] data) {
        // While a command awaits its ack, new entries only queue up; onAck or the deadline
        // releases them.
        writePending.set(false);
        writeQueue.add(data);
        if (inFlight == null) {
            writePending.set(true);
        }
    }

    void setIncomingListener(IncomingDataListener listener) {
        incomingListener = listener;
        hasIncoming.set(listener != null);
    }

    void setOutgoingListener(OutgoingDataListener listener) {
        // The flag is cleared before the listener is nulled and set only after a listener is
        // assigned, so the loop never sees the flag without a listener.
        if (listener == null) {
            hasOutgoing.set(false);
            outgoingListener = listener;
        } else {
            outgoingListener = listener;
            hasOutgoing.set(true);
        }
    }

    void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    void configure(int pollMode, int millis) {
        // Mode 1 enables idle polling and mode 2 enables the idle timeout; any other value
        // disables both.
        pollEnabled.set(pollMode == 1);
        timeoutEnabled.set(pollMode == 2);
        maxIdlePolls = millis / (int) sleepMs;
    }

    void setState(ConnectionState newState) {
        // Listeners hear only real changes, and connectedFlag mirrors whether the state is
        // CONNECTED.
        if (state != newState) {
            state = newState;
            connectedFlag.set(newState == ConnectionState.CONNECTED);
            if (stateListener != null) {
                stateListener.onStateChanged(newState);
            }
        }
    }

    void stop() {
        running.set(false);
    }

    public interface StateListener {
        void onStateChanged(ConnectionState state);
    }

    public interface OutgoingDataListener {
        void onBytesSent(byte[] data);
    }

    public interface IncomingDataListener {
        void onBytesReceived(byte[] data);
    }
}
