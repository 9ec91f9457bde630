// Stand-in for the Bluetooth SPP library no registry serves: the members BT.java calls, written on
// the Android Bluetooth API. An RFCOMM link to the serial-port UUID, one reader and one writer
// thread while it is up; listeners are called on the main thread.
package app.akexorcist.bluetotohspp.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Imitates the library's Bluetooth serial helper with one outgoing RFCOMM link at a time to the
 * serial-port UUID. A thread per link reads the link, and every listener call is posted to the
 * main looper.
 */
public class BluetoothSPP {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);
        void onDeviceDisconnected();
        void onDeviceConnectionFailed();
    }

    public interface BluetoothStateListener {
        void onServiceStateChanged(int state);
    }

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private BluetoothConnectionListener mConnectionListener;
    private BluetoothStateListener mStateListener;
    private OnDataReceivedListener mDataListener;
    private int mState = -1;
    private BluetoothSocket mSocket;
    private ExecutorService mWriter;

    public BluetoothSPP(Context context) {
    }

    public boolean isBluetoothAvailable() {
        return mAdapter != null;
    }

    public boolean isBluetoothEnabled() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    public void enable() {
        mAdapter.enable();
    }

    public void disable() {
        mAdapter.disable();
    }

    public void setupService() {
        setState(BluetoothState.STATE_NONE);
    }

    /**
     * isAndroid is ignored and nothing listens for incoming links; only the state changes. In the
     * library, startService starts a listening service, and isAndroid picks the service UUID it
     * uses.
     */
    public void startService(boolean isAndroid) {
        setState(BluetoothState.STATE_LISTEN);
    }

    public boolean isServiceAvailable() {
        return mState != -1;
    }

    public synchronized void stopService() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
            mSocket = null;
        }
        if (mWriter != null) {
            mWriter.shutdown();
            mWriter = null;
        }
        setState(-1);
    }

    public void connect(Intent data) {
        final BluetoothDevice device = mAdapter.getRemoteDevice(
                data.getExtras().getString(BluetoothState.EXTRA_DEVICE_ADDRESS));
        setState(BluetoothState.STATE_CONNECTING);
        new Thread(new Runnable() {
            public void run() {
                final BluetoothSocket socket;
                final InputStream in;
                try {
                    socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    socket.connect();
                    in = socket.getInputStream();
                } catch (IOException e) {
                    setState(BluetoothState.STATE_NONE);
                    post(new Runnable() {
                        public void run() {
                            if (mConnectionListener != null) mConnectionListener.onDeviceConnectionFailed();
                        }
                    });
                    return;
                }
                synchronized (BluetoothSPP.this) {
                    mSocket = socket;
                    mWriter = Executors.newSingleThreadExecutor();
                }
                setState(BluetoothState.STATE_CONNECTED);
                post(new Runnable() {
                    public void run() {
                        if (mConnectionListener != null)
                            mConnectionListener.onDeviceConnected(device.getName(), device.getAddress());
                    }
                });
                byte[] buffer = new byte[1024];
                try {
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        final byte[] chunk = Arrays.copyOf(buffer, n);
                        post(new Runnable() {
                            public void run() {
                                // Each chunk goes to the listener as soon as it is read, cut
                                // wherever read happened to stop, with the message made from the
                                // whole chunk. The library instead collects bytes into lines that
                                // end at a carriage return before it calls the listener.
                                if (mDataListener != null) mDataListener.onDataReceived(chunk, new String(chunk));
                            }
                        });
                    }
                } catch (IOException ignored) {
                }
                synchronized (BluetoothSPP.this) {
                    if (mSocket == socket) stopService();
                }
                post(new Runnable() {
                    public void run() {
                        if (mConnectionListener != null) mConnectionListener.onDeviceDisconnected();
                    }
                });
            }
        }).start();
    }

    public synchronized void send(byte[] data, boolean CRLF) {
        if (mSocket == null || mWriter == null) return;
        final OutputStream out;
        try {
            out = mSocket.getOutputStream();
        } catch (IOException e) {
            return;
        }
        final byte[] bytes = CRLF ? Arrays.copyOf(data, data.length + 2) : data.clone();
        if (CRLF) {
            bytes[data.length] = '\r';
            bytes[data.length + 1] = '\n';
        }
        mWriter.execute(new Runnable() {
            public void run() {
                try {
                    out.write(bytes);
                    out.flush();
                } catch (IOException ignored) {
                }
            }
        });
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        mConnectionListener = listener;
    }

    public void setBluetoothStateListener(BluetoothStateListener listener) {
        mStateListener = listener;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        mDataListener = listener;
    }

    private void setState(final int state) {
        mState = state;
        if (state < 0) return;
        post(new Runnable() {
            public void run() {
                if (mStateListener != null) mStateListener.onServiceStateChanged(state);
            }
        });
    }

    private void post(Runnable r) {
        mMain.post(r);
    }
}
