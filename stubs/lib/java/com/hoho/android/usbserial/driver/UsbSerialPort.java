// Stand-in for the USB serial library no registry serves: a CDC ACM port on the Android USB host
// API. Writes are bulk OUT transfers; reads are UsbRequests of at most one IN packet.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Maps each read and each write onto one USB transfer on the claimed interface.
 */
public class UsbSerialPort {
    public static final int PARITY_NONE = 0;

    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;

    private final UsbInterface mInterface;
    private final UsbEndpoint mReadEndpoint;
    private final UsbEndpoint mWriteEndpoint;
    private UsbDeviceConnection mConnection;
    private UsbRequest mReadRequest;

    UsbSerialPort(UsbInterface usbInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        mInterface = usbInterface;
        mReadEndpoint = readEndpoint;
        mWriteEndpoint = writeEndpoint;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (mConnection != null) throw new IOException("Already open");
        if (!connection.claimInterface(mInterface, true)) throw new IOException("Could not claim interface");
        mReadRequest = new UsbRequest();
        if (!mReadRequest.initialize(connection, mReadEndpoint)) throw new IOException("Could not start reading");
        mConnection = connection;
    }

    /** Sends the CDC line coding: rate, stop bits (0 = 1, 1 = 1.5, 2 = 2), parity, data bits. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        if (mConnection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, mInterface.getId(),
                coding, coding.length, 5000) < 0) throw new IOException("setParameters failed");
    }

    /** Blocks until one IN transfer completes; returns the bytes received. */
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        // timeoutMillis is never used, so a read still waits for a transfer to finish. The
        // library's port gives up after that many milliseconds, and there 0 means wait forever.
        UsbDeviceConnection connection = mConnection;
        if (connection == null) throw new IOException("Connection closed");
        ByteBuffer buffer = ByteBuffer.wrap(dest, 0, Math.min(dest.length, mReadEndpoint.getMaxPacketSize()));
        if (!mReadRequest.queue(buffer) || connection.requestWait() == null) throw new IOException("Read failed");
        return buffer.position();
    }

    public void write(byte[] src, int timeoutMillis) throws IOException {
        UsbDeviceConnection connection = mConnection;
        if (connection == null) throw new IOException("Connection closed");
        if (connection.bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis) != src.length)
            throw new IOException("Write failed");
    }

    public void close() throws IOException {
        if (mConnection == null) throw new IOException("Already closed");
        mReadRequest.close();
        mConnection.releaseInterface(mInterface);
        mConnection.close();
        mConnection = null;
    }
}
