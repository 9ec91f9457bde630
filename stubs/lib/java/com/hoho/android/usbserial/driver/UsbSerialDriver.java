// Stand-in for the USB serial library no registry serves: one attached device and its ports.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public class UsbSerialDriver {
    private final UsbDevice mDevice;
    private final List<UsbSerialPort> mPorts;

    UsbSerialDriver(UsbDevice device, List<UsbSerialPort> ports) {
        mDevice = device;
        mPorts = ports;
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    public List<UsbSerialPort> getPorts() {
        return mPorts;
    }
}
