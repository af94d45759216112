/*
 * Keeps a Bluetooth link to one device address and hands that device to a BluetoothCommander,
 * which does the socket work. In A2DP mode, the constructor asks for the A2DP profile proxy. A
 * receiver then follows adapter state and ACL connect and disconnect events for the stored
 * address. setActiveDevice is the one place that updates the commander's device, the optional GATT
 * link used for RSSI, and the connected flag with its listener callback. Without A2DP, the device
 * is taken from the bonded list instead. Requests made before the proxy arrives are kept in
 * connectPending and reconnectPending and served in onServiceConnected.
 */
package com.mimelio.dxbat;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BluetoothAutoConnector {
    BluetoothAutoConnector( Context c, String address, boolean connA2dp, boolean rssi ) {
        context = c;
        btAddress = address;
        connectA2dp = connA2dp;
        readRssi = rssi;

        btAdapt = BluetoothAdapter.getDefaultAdapter();

        bluetoothCommander = new BluetoothCommander();
        IntentFilter stateFilter = new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED );
        // In A2DP mode the filter also gets ACL events. Registration comes last, for both modes,
        // so broadcasts arrive only once the chosen receiver is set up.
        if( connectA2dp ) {
            profileListener = new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected( int profile, BluetoothProfile service ) {
                    // Both deferred requests are served here. connectPending, set by connect(),
                    // searches the devices A2DP already has connected. reconnectPending, set by
                    // connectA2dp(), retries the reflective connect if that search left the flag
                    // false.
                    if( profile == profileType )
                    {
                        mService = (BluetoothA2dp) service;
                        if( connectPending ) {
                            connectPending = false;
                            connectA2dpDevice();
                        }
                        if( !connected && reconnectPending )
                            connectA2dp();
                    }
                }

                @Override public void onServiceDisconnected( int profile ) {
                    if( profile == profileType )
                        mService = null;
                }
            };
            // If Bluetooth is off now, the proxy is requested later, on STATE_TURNING_ON.
            if( isAdapterAvailable() && btAdapt.isEnabled() )
                btAdapt.getProfileProxy(context, profileListener, profileType);
            btStateReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive( Context context, Intent intent ) {
                    String action = intent.getAction();

                    if( BluetoothAdapter.ACTION_STATE_CHANGED.equals( action ) ) {
                        // The default 0 matches none of the handled states, so an intent without
                        // the extra is ignored.
                        final int state = intent.getIntExtra( BluetoothAdapter.EXTRA_STATE, 0 );
                        switch( state )
                        {
                            // Turning off drops the active device, which closes GATT and reports a
                            // disconnect if one was joined. It then stops the commander's stream.
                            case BluetoothAdapter.STATE_OFF:
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                setActiveDevice(null);
                                resetCommander();
                                break;
                            case BluetoothAdapter.STATE_TURNING_ON:
                                if( mService == null )
                                    btAdapt.getProfileProxy( BluetoothAutoConnector.this.context,
                                            profileListener, profileType );
                                break;
                            // The listener receives the current flag, which is false after a
                            // preceding STATE_OFF. connectA2dp either attempts a connect or marks
                            // reconnectPending, and in A2DP mode startCommander only starts once
                            // connected is true.
                            case BluetoothAdapter.STATE_ON:
                                if( BluetoothAutoConnector.this.stateListener != null )
                                    BluetoothAutoConnector.this.stateListener.onConnectionChanged( connected );
                                connectA2dp();
                                startCommander();
                                break;
                        }
                    }
                    else if( BluetoothDevice.ACTION_ACL_CONNECTED.equals( action ) ) {
                        BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
                        if( device.getAddress().equals( BluetoothAutoConnector.this.btAddress ) )
                            setActiveDevice( device );
                    }
                    else if( BluetoothDevice.ACTION_ACL_DISCONNECTED.equals( action ) ) {
                        BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
                        if( device.getAddress().equals( BluetoothAutoConnector.this.btAddress ) )
                            setActiveDevice( null );
                    }
                }
            };
            stateFilter.addAction( BluetoothDevice.ACTION_ACL_CONNECTED );
            stateFilter.addAction( BluetoothDevice.ACTION_ACL_DISCONNECTED );
        }
        else {
            // Without A2DP there is no proxy and no ACL tracking; the commander only needs a
            // bonded device to open its socket.
            findBondedDevice();
            btStateReceiver = new BroadcastReceiver()
            {
                @Override public void onReceive( Context context, Intent intent )
                {
                    String action = intent.getAction();
                    if( BluetoothAdapter.ACTION_STATE_CHANGED.equals( action ) )
                        switch( intent.getIntExtra( BluetoothAdapter.EXTRA_STATE, 0 ) )
                        {
                            case BluetoothAdapter.STATE_OFF:
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                resetCommander();
                                break;
                            // This branch reports true to the listener before any link exists. It
                            // then looks up the bonded device again, because findBondedDevice
                            // returns early while the adapter is off.
                            case BluetoothAdapter.STATE_ON:
                                if( stateListener != null )
                                    stateListener.onConnectionChanged( true );
                                findBondedDevice();
                                startCommander();
                        }
                }
            };
        }
        context.registerReceiver( btStateReceiver, stateFilter );
    }
    //! Sets the stored address; a joined device under another address is left, and while no device
    //! is joined, the one with this address is joined if A2DP has it connected.
    void setAddress( String address ) {
        if( connected && !address.equals( btAddress ) ) {
            // Stopping the commander here keeps it from staying on the device of the old address.
            setActiveDevice( null );
            resetCommander();
        }
        btAddress = address;
        if( mService != null && !connected )
            connectA2dpDevice();
    }
    //! Unregisters receiver, closes profile proxy and GATT link, and disables commander.
    void close() {
        // Nothing in this class registers the receiver again, so after close no state broadcasts
        // reach this instance.
        context.unregisterReceiver( btStateReceiver );
        if( mService != null )
            btAdapt.closeProfileProxy( profileType, mService );
        if( mGatt != null )
            mGatt.close();
        // This resets the commander only if it was enabled; otherwise setEnabled returns false and
        // does nothing.
        setEnabled( false );
    }

    //! Asks the connected device's RSSI; onReadRemoteRssi hands it to the RSSI listener.
    void requestRssi() {
        if( mGatt != null )
            mGatt.readRemoteRssi();
    }

    //! Sets currently connected 'device' for RSSI reading; the previous device's GATT link is closed.
    private void setActiveDevice( BluetoothDevice d ) {
        // The old GATT link is closed before a new one opens, so at most one exists. With
        // autoConnect true, the GATT connects whenever the device becomes reachable.
        bluetoothCommander.setDevice( d );
        if( mGatt != null )
            mGatt.close();
        mGatt = ( readRssi && ( d != null ) ) ? d.connectGatt( context, true, new BluetoothGattCallback()
        {
            @Override public void onReadRemoteRssi( BluetoothGatt gatt, int rssi, int status ) {
                if( rssiListener != null )
                    rssiListener.onRssiRead( rssi );
                super.onReadRemoteRssi( gatt, rssi, status );
            }
        }) : null;
        // The flag and listener change only when the null-ness of d differs from connected.
        // Example: with connected false and d non-null, connected becomes true and the listener
        // gets true. A second ACL_CONNECTED then changes nothing.
        if( ( d != null ) != connected ) {
            connected = !connected;
            if( stateListener != null )
                stateListener.onConnectionChanged( connected );
        }
    }
    private void connectA2dpDevice() {
        // Callers check that mService is non-null first. If the address is not among A2DP's
        // connected devices, nothing changes.
        List<BluetoothDevice> devs = mService.getConnectedDevices();
        for( BluetoothDevice dev : devs ) {
            if( dev.getAddress().equals( btAddress ) ) {
                setActiveDevice( dev );
                break;
            }
        }
    }

    private void resetCommander() {
        bluetoothCommander.resetConnection();
    }
    //! Sets commander's device to the bonded device with the stored address.
    private void findBondedDevice() {
        // If no bonded device matches, the commander keeps its previous device.
        if( !isAdapterAvailable() || !btAdapt.isEnabled() )
            return;
        for( BluetoothDevice device : btAdapt.getBondedDevices() )
            if( device.getAddress().equals( btAddress ) ) {
                bluetoothCommander.setDevice( device );
                break;
            }
    }
    //! Connects the bonded device with the stored address via A2DP; marks a pending reconnect without service.
    private void connectA2dp()
    {
        if( mService == null ) {
            reconnectPending = true;
            return;
        }
        reconnectPending = false;
        BluetoothDevice device = null;
        for( BluetoothDevice dev : btAdapt.getBondedDevices() ) {
            BluetoothClass cls = dev.getBluetoothClass();
            int deviceClass = cls.getDeviceClass();
            int majorDeviceClass = cls.getMajorDeviceClass();
            if( dev.getAddress().equals(btAddress)) {
                device = dev;
                break;
            }
        }
        if( device == null )
            return;
        // The connect method is looked up by reflection. If it is not found or the call throws,
        // the attempt ends quietly. This method never sets the active device itself; that happens
        // through ACL_CONNECTED for this address.
        Method connect = null;
        try {
            connect = BluetoothA2dp.class.getDeclaredMethod( "connect", BluetoothDevice.class );
        } catch( NoSuchMethodException me ) {}
        try {
            if( connect != null )
                connect.invoke( mService, device );
        }
        catch( IllegalAccessException | InvocationTargetException ie ) {
        }
    }

    //! A device is connected and usable?
    boolean isConnected() {
        return connected;
    }

    //! Names and addresses of matching devices offering the SPP service.
    ArrayList<String> getConnectedDevices()
    {
        ArrayList<String> devNames = new ArrayList<>();
        if( mService == null )
            return devNames;
        // The devices are copied into a new list so they can be sorted. String.valueOf turns a
        // null name into "null", so the sort does not throw on nameless devices.
        List<BluetoothDevice> devices = new ArrayList<>( mService.getDevicesMatchingConnectionStates( new int[]{ BluetoothProfile.STATE_CONNECTED } ) );
        Collections.sort( devices, new Comparator<BluetoothDevice>() {
            public int compare( BluetoothDevice obj1, BluetoothDevice obj2 ) {
                return String.valueOf( obj1.getName() ).compareTo( String.valueOf( obj2.getName() ) );
            }
        });
        // The result alternates name and address; two SPP devices give four entries: nameA, addrA,
        // nameB, addrB. The break adds each device only once, even when several UUIDs match.
        for( BluetoothDevice dev : devices ) {
            ParcelUuid p[] = dev.getUuids();
            for( int i = 0; p != null && i < p.length; i++ )
                if( p[ i ].getUuid().compareTo( BluetoothCommander.SPP_UUID ) == 0 ) {
                    devNames.add( dev.getName() );
                    devNames.add( dev.getAddress() );
                    break;
                }
        }
        return devNames;
    }
    //! Bluetooth adapter is OK / Functional?
    boolean isAdapterAvailable() {
        return btAdapt != null;
    }
    //! Bluetooth is enabled.
    boolean isBluetoothEnabled() {
        return isAdapterAvailable() ? btAdapt.isEnabled() : false;
    }
    //! Start receiving packets.
    void startCommander() {
        if( enabled ) {
            // In A2DP mode the commander waits for a joined device. The boolean from start() is
            // dropped, so a failed socket creation is simply retried on a later call.
            if( !connectA2dp || connected )
                bluetoothCommander.start();
        }
    }

    public interface RssiListener {
        void onRssiRead(int rssi);
    }

    public interface ConnectionListener {
        void onConnectionChanged( boolean status );
    }
    void setRssiListener( RssiListener l ) {
        rssiListener = l;
    }
    //! Set handler for connected / Disconnected events.
    void setConnectionListener( ConnectionListener l ) {
        stateListener = l;
    }
    //! Enables or disables the commander; returns true if the state changed.
    boolean setEnabled( boolean v ) {
        if( enabled != v ) {
            // enabled takes v inside the condition, and its new value then chooses start or reset.
            if( ( enabled = v ) )
                startCommander();
            else
                resetCommander();
            return true;
        }
        return false;
    }
    //! Start receiving packets.
    void connect( boolean enable ) {
        // enabled is stored on every call, but the rest runs only on the first call that finds an
        // adapter; connectAttempted is not reset anywhere in this class. When Bluetooth is off, it
        // is switched on and connectPending lets onServiceConnected look for the device once the
        // proxy arrives.
        enabled = enable;
        if( !connectAttempted && isAdapterAvailable() ) {
            connectAttempted = true;
            if( btAdapt.isEnabled() ) {
                if( connectA2dp ) {
                    if( mService != null )
                        connectA2dpDevice();
                    else
                        connectPending = true;
                }
                startCommander();
            }
            else {
                btAdapt.enable();
                connectPending = true;
            }
        }
    }
    boolean isEnabled() {
        return enabled;
    }

    int status;
    private Context context;
    private String btAddress;
    /**
     * The same value requests and closes the proxy and filters the service callbacks.
     */
    private int profileType = BluetoothProfile.A2DP;
    private BluetoothGatt mGatt = null;
    private RssiListener rssiListener = null;
    private ConnectionListener stateListener = null;
    /**
     * mService is null until onServiceConnected and again after onServiceDisconnected; each method
     * that uses it tests it first.
     */
    private BluetoothA2dp mService = null;
    int rssi = 0;
    private BluetoothAdapter btAdapt = null;
    BluetoothCommander         bluetoothCommander = null;
    private BluetoothProfile.ServiceListener profileListener = null;
    private BroadcastReceiver btStateReceiver = null;
    private long lastConnectTime = 0;

    private boolean connectAttempted = false, reconnectPending = false;
    /**
     * connected is changed only in setActiveDevice.
     */
    private boolean connected = false, connectPending = false;
    private boolean readRssi, enabled = false;
    private boolean connectA2dp;
}
