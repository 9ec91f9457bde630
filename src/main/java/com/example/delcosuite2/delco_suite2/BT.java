/*
 * Drives a Bluetooth serial link through BluetoothSPP on behalf of MainService. The constructor
 * wires three library listeners and a system receiver for adapter on/off broadcasts. When the
 * adapter turns on, scan() opens the device picker. connect() takes a picker result intent and
 * starts the link. A reported connection sets mConnected, notifies the service and may start
 * diagnostics. Incoming bytes go straight to the service's aldl packet parser, and write() sends
 * outgoing frames. mService and mAppContext are read by every callback and are swapped together by
 * updateServiceAndAppContext().
 */
package com.example.delcosuite2.delco_suite2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;
import app.akexorcist.bluetotohspp.library.BluetoothState;
import app.akexorcist.bluetotohspp.library.DeviceList;

import java.util.concurrent.TimeUnit;

import static com.example.delcosuite2.delco_suite2.Constants.LOG_BT;
import static com.example.delcosuite2.delco_suite2.Constants.LOG_TAG;

class BT implements DeviceConnector {


    private BluetoothSPP mBtSpp;
    /**
     * Set only by the connection listener callbacks below, so isConnected() stays false until the
     * library reports a connection.
     */
    private boolean mConnected;

    /**
     * Replaced by updateServiceAndAppContext(); the callbacks read it when they fire, so they
     * always reach the newest service.
     */
    private MainService mService;
    private Context mAppContext;
    private BroadcastReceiver mBluetoothState;

    BT(final MainService service, Context context) {
        Log.d(LOG_TAG,"BT - constructor");
        LogSystem.logInFile(LOG_BT, "constructor()");
        mService = service;
        mAppContext = context;
        mBtSpp = new BluetoothSPP(mAppContext);
        mConnected = false;

        // Registered on the constructor's context, and moved to each new one. It stays active until
        // unregisterReceiver() is called.
        mBluetoothState = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without EXTRA_STATE yields -1, which matches no case and is ignored.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                    case BluetoothAdapter.STATE_ON:
                        Log.d(LOG_TAG, "BlueTooth ON");
                        LogSystem.logInFile(LOG_BT, "BlueTooth ON");
                        // scan() casts mAppContext to Activity, so this path needs the registered
                        // context to be an Activity.
                        scan();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        mService.onDisconnected();
                        Log.d(LOG_TAG, "BlueTooth OFF");
                        LogSystem.logInFile(LOG_BT, "BlueTooth OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(LOG_TAG, "BlueTooth turning ON");
                        LogSystem.logInFile(LOG_BT, "BlueTooth turning ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(LOG_TAG, "BlueTooth turning OFF");
                        LogSystem.logInFile(LOG_BT, "BlueTooth turning OFF");
                        break;
                }
            }
        };
        mAppContext.registerReceiver(mBluetoothState, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        Log.d(LOG_TAG, "registerReceiver(this.mBluetoothState...");
        LogSystem.logInFile(LOG_BT, "registerReceiver(this.mBluetoothState...");

        mBtSpp.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            public void onDeviceConnected(String name, String address) {
                mConnected = true;
                mService.onConnected();

                Log.d(LOG_TAG, "successfully connected");
                LogSystem.logInFile(LOG_BT, "successfully connected");
                // Runs after onConnected(), so the service already treats the link as up when
                // diagnostics may start.
                start_diag();
            }

            public void onDeviceDisconnected() {
                mConnected = false;
                mService.onDisconnected();
                Log.d(LOG_TAG, "connection was disconnected");
                LogSystem.logInFile(LOG_BT, "connection was disconnected");
            }

            // Failure takes the same path as a disconnect, so the service sees both only as
            // onDisconnected().
            public void onDeviceConnectionFailed() {
                mConnected = false;
                mService.onDisconnected();
                Log.d(LOG_TAG, "connection failed");
                LogSystem.logInFile(LOG_BT, "connection failed");
            }
        });


        // Only logs library state changes; whether a device is connected is tracked by the
        // connection listener above.
        mBtSpp.setBluetoothStateListener(new BluetoothSPP.BluetoothStateListener() {
            public void onServiceStateChanged(int state) {
                if (state == BluetoothState.STATE_CONNECTED) {
                    Log.d(LOG_TAG, "STATE successfully connected");
                    LogSystem.logInFile(LOG_BT, "STATE successfully connected");
                } else if (state == BluetoothState.STATE_CONNECTING) {
                    Log.d(LOG_TAG, "STATE while connecting");
                    LogSystem.logInFile(LOG_BT, "STATE while connecting");
                } else if (state == BluetoothState.STATE_LISTEN) {
                    Log.d(LOG_TAG, "STATE device is waiting for connection");
                    LogSystem.logInFile(LOG_BT, "STATE device is waiting for connection");
                } else if (state == BluetoothState.STATE_NONE) {
                    Log.d(LOG_TAG, "STATE device don't have any connection");
                    LogSystem.logInFile(LOG_BT, "STATE device don't have any connection");
                }
            }
        });


        mBtSpp.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                // Raw bytes are handed over unchanged; the decoded message string is not used.
                mService.aldl.getPacket(data);
            }
        });
    }

    public void unregisterReceiver(){
        try {
            mAppContext.unregisterReceiver(mBluetoothState);
            Log.d(LOG_TAG, "unregisterReceiver(this.mBluetoothState)");
            LogSystem.logInFile(LOG_BT, "unregisterReceiver(this.mBluetoothState)");
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "unregisterReceiver(this.mBluetoothState) - receiver does not exists");
            LogSystem.logInFile(LOG_BT, "unregisterReceiver(this.mBluetoothState) - receiver does not exists");
        }
    }

    public boolean initialize() {
        // Reports whether the device has a Bluetooth adapter at all, not whether it is switched
        // on.
        return mBtSpp.isBluetoothAvailable();
    }

    static boolean isAvailable(Context context) {
        // A throwaway BluetoothSPP lets availability be checked before any BT is built.
        return new BluetoothSPP(context).isBluetoothAvailable();
    }

    public boolean isEnabled() {
        return mBtSpp.isBluetoothEnabled();
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Acts as a toggle: if the adapter is already on, disable() stops the serial service and turns
     * the adapter off.
     */
    public void enable() {
        Log.d(LOG_TAG,"BT - enable()");
        if (!mBtSpp.isBluetoothEnabled()) {
            mBtSpp.enable();
            LogSystem.logInFile(LOG_BT, "enable()");
        }else {
            disable();
        }
    }

    public void disable() {
        if (mBtSpp.isBluetoothEnabled()) {
            mBtSpp.stopService();
            mBtSpp.disable();
            LogSystem.logInFile(LOG_BT, "disable()");
        }
    }

    public void connect(Intent data) {
        // The serial service is set up and started before connecting. data must carry extras
        // holding EXTRA_DEVICE_ADDRESS, or the address lookup throws a NullPointerException.
        mBtSpp.setupService();
        mBtSpp.startService(false);
        LogSystem.logInFile(LOG_BT, "connect to " + data.getExtras()
                .getString(BluetoothState.EXTRA_DEVICE_ADDRESS));
        // The address is stored before the connect attempt, so it is kept even if the connection
        // then fails.
        saveBTAddr(data);
        mBtSpp.connect(data);

    }

    public void updateServiceAndAppContext(MainService service){
        // Removing the receiver from the old context first keeps it from staying registered on
        // both contexts.
        unregisterReceiver();
        mService = service;
        mAppContext = service.appContext;
        mAppContext.registerReceiver(mBluetoothState, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void scan() {
        LogSystem.logInFile(LOG_BT, "scan()");
        Intent serverIntent = new Intent(mAppContext, DeviceList.class);
        // The label strings go under the keys the DeviceList screen reads, so its texts come from
        // this app's resources.
        serverIntent.putExtra("bluetooth_devices", mAppContext.getResources().
                getString(R.string.bt_bluetooth_devices));
        serverIntent.putExtra("no_devices_found",mAppContext.getResources().
                getString(R.string.bt_no_devices_found));
        serverIntent.putExtra("scanning",mAppContext.getResources().
                getString(R.string.bt_scanning));
        serverIntent.putExtra("scan_for_devices",mAppContext.getResources().
                getString(R.string.bt_scan_for_devices));
        serverIntent.putExtra("select_device",mAppContext.getResources().
                getString(R.string.bt_select_device));
        Activity activity = (Activity) mAppContext;
        // The picked device is delivered to that activity's onActivityResult under request code
        // 384.
        activity.startActivityForResult(serverIntent, 384);
    }

    private void saveBTAddr(Intent data) {
        String address = data.getExtras().getString(
                BluetoothState.EXTRA_DEVICE_ADDRESS);
        SharedPreferences.Editor editor = mService.prefs.edit();
        editor.putString(Constants.LastBTAddress, address);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
        LogSystem.logInFile(LOG_BT, "save connected dev adr");
    }

    public void write(final long timeout, int[] message, int len) {
        // Each int is narrowed to its low 8 bits: 0xF4 (244) and 0x1F4 both become byte -12.
        // message needs at least len entries.
        final byte[] data = new byte[len];
        for (int i = 0;i<len;i++){
            data[i] = (byte)message[i];
        }
        if (timeout > 0) {
            // A positive timeout delays the send on a new thread so the caller is not blocked. An
            // interrupt only cuts the wait short, and the data is still sent.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        TimeUnit.MILLISECONDS.sleep(timeout);
                    } catch (InterruptedException ex) {
                    }
                    // Checked after the wait, so a service stopped in the meantime makes the frame
                    // drop silently.
                    if (mBtSpp.isServiceAvailable()) {
                        mBtSpp.send(data,false);
                    }
                }
            }).start();
        } else {
            if (mBtSpp.isServiceAvailable()) {
                mBtSpp.send(data,false);
            }
        }
    }

    public void stop() {
        LogSystem.logInFile(LOG_BT, "stop()");
        mBtSpp.stopService();
        // The adapter is switched off only when aldl.disable_bt_on_exit is set; otherwise only the
        // serial service stops.
        if (mService.aldl.disable_bt_on_exit) {
            mBtSpp.disable();
        }
    }

    private void start_diag() {
        // Diagnostics start only when the run_diag preference is true; an unset preference counts
        // as false.
        if (mService.prefs.getBoolean("run_diag", false)) {
           mService.startDiag();
        }
    }

}
