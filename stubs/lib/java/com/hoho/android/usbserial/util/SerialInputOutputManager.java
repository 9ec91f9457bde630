// Stand-in for the USB serial library no registry serves: reads a port until stopped and hands
// each chunk to the listener, on the thread that runs it.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort mPort;
    private final Listener mListener;
    private volatile boolean mRunning = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    public void stop() {
        mRunning = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (mRunning) {
                int len = mPort.read(buffer, 0);
                if (len > 0 && mRunning) mListener.onNewData(Arrays.copyOf(buffer, len));
            }
        } catch (Exception e) {
            if (mRunning) mListener.onRunError(e);
        }
    }
}
