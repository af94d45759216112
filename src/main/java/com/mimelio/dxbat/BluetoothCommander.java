package com.mimelio.dxbat;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothCommander implements Runnable {
    BluetoothCommander() {
        stream = new StreamConnection( 15L, 5000 );
        initCommands();
        stream.configure(1, 30000);
    }

    //! Release device socket, if existing, connected or not; the next connection's switch, mode and level go out anew
    private synchronized void closeSocket() {
        resetState();
        if( socket != null ) {
            try {
                socket.close();
            } catch( IOException e ) { }
            socket = null;
        }
    }
    //! Create socket to current device
    private synchronized void createSocket()
    {
        if( (device != null) )
        {
            socket = null;
            try
            {
                socket = device.createRfcommSocketToServiceRecord( SPP_UUID );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
    }

    //! Allocates a byte-array with start byte, size and command filled in.
    private byte[] buildCommand(int size, byte cmd) {
        byte[] command = new byte[size];
        command[0] = STX;
        command[1] = (byte)size;
        command[2] = cmd;
        return command;
    }
    private void initCommands() {
        settingsCommand = buildCommand( 5, COM_SETTINGS);
        valuesCommand = buildCommand( 8, COM_VALUES );
        modeCommand = buildCommand( 5, COM_MODE);
        toggleCommand = buildCommand( 4, COM_TOGGLE );
        levelCommand = buildCommand( 4, COM_LEVEL );
        channelCommand = buildCommand( 5, COM_CHANNEL );
        rangeCommand = buildCommand( 5, COM_RANGE );
        resetCommand = buildCommand( 4, COM_RESET);
        resetCommand[3] = 1;
    }

    //! Wraps a byte-array into a data command and sends it.
    private void sendPayload(byte payload[]) {
        if (payload.length < 252) {
            byte[] comm = buildCommand(payload.length+4, COM_DATA_UP);
            System.arraycopy(payload, 0, comm, 4, payload.length);
            stream.enqueue( comm );
        }
    }

    //! Sends the mode command with the given mode.
    void setMode( byte mod )
    {
        modeCommand[ 3 ] = mod;
        modeCommand[ 4 ] = 0;
        stream.enqueue( modeCommand );
    }
    //! Sends the mode command with mode 4 and the given value.
    void setModeParam( byte val )
    {
        modeCommand[ 3 ] = 4;
        modeCommand[ 4 ] = val;
        stream.enqueue( modeCommand );
    }
    //! Sets the stream's state listener.
    void setStateListener( StreamConnection.StateListener listener ) {
        stream.setStateListener( listener );
    }
    //! Sends a switch value for 'what' (0 or 1), only if it changed.
    void setStateValue(byte what, byte value ) {
        boolean sendIt = false;
        if( what == 0 ) {
            if( ( sendIt = value != prevSt ) )
                prevSt = value;
        }
        else if( what == 1 ) {
            if( ( sendIt = value != prevMd ) )
                prevMd = value;
        }
        if( sendIt ) {
            byte[] comm = buildCommand(5, COM_SWITCH);
            comm[3] = what;
            comm[4] = value;
            stream.enqueue( comm );
        }
    }

    //! Sends the level value, only if it changed.
    void setLevel( byte val ) {
        if( val != prevLv ) {
            levelCommand[ 3 ] = val;
            stream.enqueue( levelCommand );
            prevLv = val;
        }
    }

    //! reset-connection
    void resetConnection() {
        stream.stop();
        SystemClock.sleep(500);
        if( stream.getState() == ConnectionState.CONNECTING )
            closeSocket();
    }
    //! Sends the reset command.
    void sendReset() {
        stream.enqueue( resetCommand );
    }

    void sendPing() {
        sendPayload(new byte[]{});
    }
    void sendHeartbeat() {
        sendPayload( new byte[]{} );
    }
    //! Open (or ensure opened) device socket.
    boolean start() {
        if( !running.get() ) {   // Connection thread not yet running.
            running.set(true);
            if (socket == null)
                createSocket();
            if (socket != null) {
                (new Thread(this)).start();
                return true;
            } else {
                running.set( false );
                return false;
            }
        }
        return true;
    }

    //! Sends a single value byte.
    void sendValue( int param ) {
        if( (param < 256) && ( param != 1 ) ) {
            byte[] comm = buildCommand(4, COM_VALUE); comm[3] = (byte)param;
            stream.enqueue( comm );
        }
    }

    //! Sends a byte-array with the value command (16).
    void sendRawData(byte[] payload) {
        if (payload.length < 58) {
            byte[] comm = buildCommand(payload.length+4, COM_VALUE);
            comm[3] = 1;
            System.arraycopy(payload, 0, comm, 4, payload.length);
            stream.enqueue( comm );
        }
    }
    //! Set reception Start & End packet ID numbers (command 15)
    void setRange(int start, int end) {
        if ((start < 256) && (end < 252)) {
            rangeCommand[3] = (byte)start;
            rangeCommand[4] = (byte)end;
            stream.enqueue( rangeCommand );
        }
    }

    //! Sends a byte-array preceded by an id byte.
    void sendPayloadWithId( byte id, byte payload[] ) {
        if( payload.length < 252 ) {
            byte[] comm = buildCommand( payload.length + 4, COM_AD_DATA_UP );
            comm[3] = id;
            System.arraycopy( payload, 0, comm, 4, payload.length );
            stream.enqueue( comm );
        }
    }
    void setToggle(boolean val) {
        toggleCommand[3] = (byte)(val ? 1 : 0);
        stream.enqueue( toggleCommand );
    }

    ConnectionState getState() {
        return stream.getState();
    }

    //! Sends four value bytes.
    void sendValues(byte status, byte freqInt, byte freqFract, byte levels) {
        valuesCommand[4] = status;
        valuesCommand[5] = freqInt;
        valuesCommand[6] = freqFract;
        valuesCommand[7] = levels;
        stream.enqueue( valuesCommand );
    }

    //! Sends nine setting bytes, 'hyst' first.
    void sendSettings( byte LF, byte HF, byte lw, byte uw, byte det, byte pairs, byte amot, byte _1V, byte hyst ) {
        byte[] comm = buildCommand(12, COM_MOT_TEST);
        comm[3] = hyst;
        comm[4] = LF;
        comm[5] = HF;
        comm[6] = lw;
        comm[7] = uw;
        comm[8] = det;
        comm[9] = pairs;
        comm[10] = amot;
        comm[11] = _1V;
        stream.enqueue( comm );
    }
    void onAck( byte command ) {
        stream.onAck(command);
    }

    //! Sends command 12 with an empty parameter byte.
    void sendVersionQuery() {
        byte[] info = { STX, 0x4, 0x0C, 0 };
        stream.enqueue( info );
    }

    @Override public void run() {
        stream.start();
        while( stream.isRunning() ) {
            SystemClock.sleep(2000);    // 2sec...
            try {
                stream.setState(ConnectionState.CONNECTING);
                socket.connect();
                stream.setInput( socket.getInputStream() );
                stream.setOutput( socket.getOutputStream() );
            } catch( Exception e ) {
            }
            stream.runIoLoop();
            if (stream.isRunning()) {   // dropped, or did not connect: a new socket to the current device
                closeSocket();
                createSocket();
            }
        }
        closeSocket();
        stream.setState(ConnectionState.NOT_CONNECTED);
        running.set( false );
    }
    //! Sends the channel command.
    void setChannel( byte ch ) {
        channelCommand[ 4 ] = ch;
        stream.enqueue( channelCommand );
    }

    //! Sends the given command with two parameter bytes.
    void sendTriple(byte cmd, int int1, int int2) {
        byte[] c = settingsCommand;
        c[2] = cmd;
        c[3] = (byte) int1;
        c[4] = (byte) int2;
        stream.enqueue( c );
    }

    void resetState() {
        prevSt = prevMd = prevLv = (byte)0xFF;
    }
    void sendPoll() {
        stream.sendPoll();
    }

    void setDevice(BluetoothDevice d) {
        device = d;
    }

    //! Sets listener for incoming packets
    void setIncomingListener( StreamConnection.IncomingDataListener l ) {
        stream.setIncomingListener( l );
    }
    //! Sets listener for outgoing data-packets.
    void setOutgoingListener( StreamConnection.OutgoingDataListener l ) {
        stream.setOutgoingListener( l );
    }

    private static final byte STX = (byte)0x3E;     // Start Of Message

    private static final byte COM_SWITCH = (byte)0x14;
    private static final byte COM_LEVEL = (byte)0x0B;
    private static final byte COM_SETTINGS = (byte)0x0;
    private static final byte COM_VALUE = (byte)0x10;
    private static final byte COM_VALUES = (byte)0x21;
    private static final byte COM_RANGE = (byte)0x0F;
    private static final byte COM_TOGGLE = (byte)0x1;
    private static final byte COM_CHANNEL = (byte)0x06;
    private static final byte COM_DATA_UP = (byte)0x0A;
    private static final byte COM_MOT_TEST = (byte)0x20;
    private static final byte COM_AD_DATA_UP = (byte)0x0e;
    private static final byte COM_MODE = (byte)0x09;
    private static final byte COM_RESET = (byte)0x15;
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private StreamConnection stream = null;
    private BluetoothSocket socket = null;
    private BluetoothDevice device = null;

    // <buildCommand( sze, cmd )>
    private byte[] settingsCommand;      // 5 bytes.
    private byte[] valuesCommand;     // 8 bytes.
    private byte[] modeCommand;
    private byte[] toggleCommand;
    private byte[] levelCommand;
    private byte[] channelCommand;
    private byte[] rangeCommand;
    private byte[] resetCommand;
    // </buildCommand()>

    private byte prevLv = (byte)0xFF, prevSt = (byte)0xFF, prevMd = (byte)0xFF;

    private AtomicBoolean running = new AtomicBoolean(false);
}
