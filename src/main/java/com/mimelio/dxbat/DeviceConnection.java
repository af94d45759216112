/*
 * Keeps a socket session to a configured host and builds the binary packets sent over it, handing
 * each packet to a StreamConnection. setAddress must succeed before connect(), which starts run()
 * only when Wi-Fi is up and no attempt is already running. run() retries while the transport is
 * running: each pass waits 5 seconds, opens the socket with a 1-second timeout, gives its streams
 * to the transport and blocks in runIoLoop. A Wi-Fi broadcast receiver, registered in the
 * constructor and removed by unregister(), reports connection changes and stops the transport when
 * Wi-Fi drops.
 */
package com.mimelio.dxbat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds one socket session to a configured host. run() works on its own thread, which connect()
 * starts. Packets are framed as '>', then a length byte equal to total size minus 2, then a type
 * code.
 */
public class DeviceConnection implements Runnable {

    private ConnectionListener listener = null;
    private Socket socket = null;
    private InetAddress address = null;
    private InetSocketAddress socketAddress = null;
    private int port = 8001;
    /**
     * Every send method only builds bytes and passes them to this transport's enqueue; state
     * queries and listeners go here too.
     */
    private StreamConnection transport = new StreamConnection(100, 4000);
    AtomicReference lastMessage = new AtomicReference("test");
    /**
     * Set by requestReconnect so that run() goes back to transport.start() after the socket
     * closes.
     */
    private AtomicBoolean reconnectRequested = new AtomicBoolean(false);
    /**
     * Guards against a second run() thread; cleared on connect's early return and when run()
     * exits.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);
    private Context context = null;
    private BroadcastReceiver receiver = null;
    /**
     * Cached Wi-Fi state: isNetworkConnected asks the system only while this is false, and the
     * receiver resets it on disconnect.
     */
    private boolean wifiConnected = false;

    public DeviceConnection(Context context) {
        this.context = context;
        transport.configure(2, 10000);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The listener hears both connects and disconnects; only a disconnect changes
                // local state.
                if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                    boolean isConnected = intent.getBooleanExtra(
                            WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                    if (listener != null) {
                        listener.onConnectionChanged(isConnected);
                    }
                    if (!isConnected) {
                        wifiConnected = false;
                        disconnect();
                    }
                }
            }
        };
        // Must be paired with unregister() once the connection is no longer needed.
        this.context.registerReceiver(receiver, filter);
    }

    boolean connect() {
        if (socketAddress == null) {
            return false;
        }
        // A second call while an attempt is running reports success without starting another
        // thread.
        if (connecting.get()) {
            return true;
        }
        connecting.set(true);
        // connecting is cleared again here so that a later call can retry.
        if (address == null || !isNetworkConnected()) {
            connecting.set(false);
            return false;
        }
        new Thread(this).start();
        return true;
    }

    String getHost() {
        if (socketAddress != null) {
            // The host comes from the socket address when set, else from the plain address, else
            // it is empty.
            return socketAddress.getAddress().getHostAddress();
        }
        if (address != null) {
            return address.getHostAddress();
        }
        return "";
    }

    int getPort() {
        // port holds the value from the last successful setAddress and starts at 8001.
        return socketAddress != null ? socketAddress.getPort() : port;
    }

    ConnectionState getState() {
        return transport.getState();
    }

    void requestReconnect() {
        // Acts only on a live connection: disconnect stops the transport, runIoLoop returns, and
        // run() restarts its outer loop.
        if (transport.getState() == ConnectionState.CONNECTED && address != null) {
            reconnectRequested.set(true);
            disconnect();
        }
    }

    // 确认收到的类型码
    void onAck(byte type) {
        transport.onAck(type);
    }

    // 发送保活包
    void sendKeepAlive(byte id) {
        transport.sendKeepAlive(id);
    }

    // 发送三轴数据
    void sendAxes(float x, float y, float z) {
        byte[] buffer = new byte[9];
        buffer[0] = 62;  // '>'
        buffer[1] = 7;   // 数据长度
        buffer[2] = 11;  // 类型码

        // Each axis becomes (value + 4) * 1000 in two big-endian bytes, so 0.5 encodes as 4500 =
        // 0x11 0x94; only values from -4 to 61.535 fit.
        int xVal = (int) ((x + 4.0f) * 1000.0f);
        buffer[3] = (byte) (xVal >> 8);
        buffer[4] = (byte) xVal;

        int yVal = (int) ((y + 4.0f) * 1000.0f);
        buffer[5] = (byte) (yVal >> 8);
        buffer[6] = (byte) yVal;

        int zVal = (int) ((z + 4.0f) * 1000.0f);
        buffer[7] = (byte) (zVal >> 8);
        buffer[8] = (byte) zVal;

        transport.enqueue(buffer);
    }

    // 发送级别数据
    void sendLevels(float level, float x, float y, float z, int mode) {
        byte[] buffer = new byte[13];
        buffer[0] = 62;  // '>'
        buffer[1] = 11;  // 数据长度
        buffer[2] = 14;  // 类型码

        // The level times 100 is sent as a four-byte big-endian int, so 1.5 gives 150.
        int levelInt = (int) (level * 100.0f);
        buffer[3] = (byte) (levelInt >> 24);
        buffer[4] = (byte) (levelInt >> 16);
        buffer[5] = (byte) (levelInt >> 8);
        buffer[6] = (byte) levelInt;

        int xVal = (int) ((x + 4.0f) * 1000.0f);
        buffer[7] = (byte) (xVal >> 8);
        buffer[8] = (byte) xVal;

        int yVal = (int) ((y + 4.0f) * 1000.0f);
        buffer[9] = (byte) (yVal >> 8);
        buffer[10] = (byte) yVal;

        // Capping at 2.55 keeps z * 100 within one byte, 255 at most.
        if (z > 2.55f) {
            z = 2.55f;
        }
        int zVal = (int) (z * 100.0f);
        buffer[11] = (byte) zVal;
        // mode is cut to its low byte.
        buffer[12] = (byte) mode;

        transport.enqueue(buffer);
    }

    // 发送表格数据
    void sendTable(int startIdx, int[] values) {
        // Entries before index 5 are never sent, and with five or fewer values nothing is
        // enqueued.
        if (values.length > 5) {
            // Two bytes per sent value plus four header bytes: eight values send three of them, so
            // the packet has 10 bytes and a length byte of 8.
            int packetLen = (values.length - 5) * 2 + 4;
            byte[] buffer = new byte[packetLen];
            buffer[0] = 62;  // '>'
            buffer[1] = (byte) (packetLen - 2);
            buffer[2] = 10;  // 类型码
            buffer[3] = (byte) startIdx;

            for (int i = 5; i < values.length; i++) {
                int offset = (i - 5) * 2 + 4;
                // Each value is sent as its low 16 bits, big-endian.
                buffer[offset] = (byte) (values[i] >> 8);
                buffer[offset + 1] = (byte) values[i];
            }

            transport.enqueue(buffer);
        }
    }

    // 发送 ping
    void sendPing() {
        byte[] buffer = new byte[3];
        buffer[0] = 62;  // '>'
        buffer[1] = 1;   // 数据长度
        buffer[2] = 3;   // 类型码
        transport.enqueue(buffer);
    }

    // 发送状态信息
    void sendState(Posture posture, AuscultationSite site, BodySite bodySite, PolarPoint point) {
        byte[] buffer = new byte[10];
        buffer[0] = 62;   // '>'
        buffer[1] = 8;    // 数据长度
        buffer[2] = 6;    // 类型码
        // Enums are sent by ordinal, so reordering the Posture, AuscultationSite or BodySite
        // constants changes the wire values.
        buffer[3] = (byte) posture.ordinal();
        buffer[4] = (byte) site.ordinal();
        buffer[5] = (byte) bodySite.ordinal();

        // Coordinates are offset by 500 before being split into two bytes: an x of -150 sends 350
        // as 0x01 0x5E.
        int pointX = point.getX() + 500;
        buffer[6] = (byte) (pointX >> 8 & 255);
        buffer[7] = (byte) (pointX & 255);

        int pointY = point.getY() + 500;
        buffer[8] = (byte) (pointY >> 8 & 255);
        buffer[9] = (byte) (pointY & 255);

        transport.enqueue(buffer);
    }

    // 发送文本信息
    void sendText(int id, String text) {
        // getBytes() uses the default charset; the length byte is the text length plus 2, so a
        // 5-byte text gives a 9-byte packet with a length of 7.
        byte[] textBytes = text.getBytes();
        int packetLen = textBytes.length + 4;
        byte[] buffer = new byte[packetLen];
        buffer[0] = 62;  // '>'
        buffer[1] = (byte) (packetLen - 2);  // 数据长度
        buffer[2] = 7;   // 类型码
        buffer[3] = (byte) id;

        for (int i = 0; i < textBytes.length; i++) {
            buffer[i + 4] = textBytes[i];
        }

        transport.enqueue(buffer);
    }

    // 发送校准信息
    void sendCalibration(float[] values1, float[] values2) {
        byte[] buffer = new byte[15];
        buffer[0] = 62;  // '>'
        buffer[1] = 13;  // 数据长度
        buffer[2] = 12;  // 类型码

        for (int i = 0; i < 3; i++) {
            // The first triple is sent as (v + 3000) * 10 in bytes 3 to 8 and the second as (v +
            // 20) * 100 in bytes 9 to 14, both rounded; -2999.5 gives 5 and 0.25 gives 2025. Each
            // array needs at least three entries.
            int val1 = Math.round((values1[i] + 3000.0f) * 10.0f);
            buffer[(i * 2) + 3] = (byte) (val1 >> 8);
            buffer[(i * 2) + 4] = (byte) val1;

            int val2 = Math.round((values2[i] + 20.0f) * 100.0f);
            buffer[(i * 2) + 9] = (byte) (val2 >> 8);
            buffer[(i * 2) + 10] = (byte) val2;
        }

        transport.enqueue(buffer);
    }

    void setIncomingListener(StreamConnection.IncomingDataListener listener) {
        transport.setIncomingListener(listener);
    }

    void setOutgoingListener(StreamConnection.OutgoingDataListener listener) {
        transport.setOutgoingListener(listener);
    }

    boolean setAddress(String hostname, int portNumber) {
        try {
            // Either lookup can throw; on failure both fields are cleared, so connect() returns
            // false until a later setAddress succeeds.
            address = InetAddress.getByName(hostname);
            socketAddress = new InetSocketAddress(hostname, portNumber);
        } catch (Exception e) {
            address = null;
            socketAddress = null;
            return false;
        }
        // port changes only on success.
        port = portNumber;
        return true;
    }

    void setStateListener(StreamConnection.StateListener listener) {
        transport.setStateListener(listener);
    }

    @Override
    public void run() {
        // The label lets a requested reconnect restart the transport from the inner loop.
        outer:
        while (true) {
            transport.start();

            while (transport.isRunning()) {
                // Every attempt, the first included, reports CONNECTING and waits 5 seconds.
                transport.setState(ConnectionState.CONNECTING);
                SystemClock.sleep(5000);

                try {
                    // A failed connect or stream fetch leaves socket null, so no close or
                    // reconnect check follows this pass.
                    socket = new Socket();
                    socket.connect(socketAddress, 1000);
                    transport.setInput(socket.getInputStream());
                    transport.setOutput(socket.getOutputStream());
                } catch (Exception e) {
                    socket = null;
                }

                // Blocks until the transport's IO loop returns.
                transport.runIoLoop();

                if (socket != null) {
                    try {
                        socket.close();
                        socket = null;
                    } catch (Exception e) {
                        // 忽略关闭异常
                    }

                    // Checked only after a socket was closed; the flag is cleared before
                    // restarting, so one request causes one restart.
                    if (reconnectRequested.get()) {
                        reconnectRequested.set(false);
                        continue outer;  // 重新循环尝试连接
                    }
                }
            }

            // Clearing connecting lets a later connect() start a new thread.
            transport.setState(ConnectionState.NOT_CONNECTED);
            connecting.set(false);
            return;
        }
    }

    void setConnectionListener(ConnectionListener listener) {
        this.listener = listener;
    }

    void disconnect() {
        transport.stop();
    }

    void unregister() {
        context.unregisterReceiver(receiver);
    }

    boolean isNetworkConnected() {
        // Asks the system only while no connection is cached; once true, the value is returned
        // until the receiver sees Wi-Fi drop.
        if (!wifiConnected && context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                wifiConnected = networkInfo.isConnected();
            }
        }
        return wifiConnected;
    }

    /**
     * Receives the Wi-Fi connected state from the broadcast receiver on each supplicant change.
     */
    public interface ConnectionListener {
        void onConnectionChanged(boolean isConnected);
    }
}
