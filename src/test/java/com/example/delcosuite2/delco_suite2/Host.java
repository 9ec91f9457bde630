/*
 * Sets up the Android side of the tests under Robolectric: external storage state, the storage
 * permission, and a real MainService reachable through bindService. It also adds either a bonded
 * Bluetooth device or an attached USB device whose traffic goes to an EcuStandIn through a Link.
 * Calls run in order: the constructor, then bluetooth() or usb(), then launch(), then
 * pickBluetoothDevice() or attachUsb() to connect. select, idle and waitFor drive the main looper
 * from the test thread, and close() tears down the link, the activity and the service in that
 * order.
 */
package com.example.delcosuite2.delco_suite2;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import ecu.EcuStandIn;
import ecu.Link;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part, as Android and the user's hardware do it on a phone. */
class Host {
    /**
     * Used both as the bonded device and as the address that pickBluetoothDevice hands back, so
     * the two must match.
     */
    static final String BT_ADDRESS = "00:11:22:33:44:55";

    final EcuStandIn ecu = new EcuStandIn();
    MainService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Menu menu;
    /**
     * Stays null after usb() alone until attachUsb() runs; close() allows for that.
     */
    private Link mLink;

    Host() {
        this(Environment.MEDIA_MOUNTED);
    }

    /** Storage in the given state and permitted; bindService reaches a real MainService. */
    Host(String storageState) {
        // Storage state and permission are set before the service exists. The binder from onBind
        // is then registered so that MainActivity's bindService reaches this same service object.
        ShadowEnvironment.setExternalStorageState(storageState);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = Robolectric.buildService(MainService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                service.onBind(new Intent(app, MainService.class)));
    }

    /** The stand-in ECU as a bonded Bluetooth serial device. */
    Host bluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(BT_ADDRESS)));
        try {
            BluetoothSocket socket = adapter.getRemoteDevice(BT_ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
            PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
            // The ECU reads whatever the app writes to the socket's output sink. The lambda writes
            // each ECU answer into the feeder behind the socket's input and flushes it, so the
            // reading side sees the bytes at once.
            mLink = new Link(ecu, shadowOf(socket).getOutputStreamSink(), bytes -> {
                feeder.write(bytes);
                feeder.flush();
            });
        } catch (IOException e) {
            // An IOException while building the socket ends the test as a failure.
            throw new AssertionError(e);
        }
        return this;
    }

    /** The stand-in ECU's USB serial adapter attached, with permission. */
    Host usb() {
        // 1-byte IN packets: Robolectric's UsbRequest completes only when its buffer is full
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0);
        // The OUT endpoint takes 64-byte packets. The one CDC data interface holds both endpoints.
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "ALDL", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "ECU", "ALDL cable",
                "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // Passing true grants permission for the device as it is added.
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, true);
        return this;
    }

    /** Plugs the stand-in into the USB connection that the app opened. */
    void attachUsb() {
        // Reads the app's private connection by reflection, so this must run after the app has
        // opened the USB device. The ECU then reads the connection's outgoing data and writes its
        // answers as incoming data.
        UsbDeviceConnection connection = ReflectionHelpers.getField(service.mDeviceConnector, "mUsbDeviceConnection");
        mLink = new Link(ecu, shadowOf(connection).getOutgoingDataStream(), shadowOf(connection)::writeIncomingData);
    }

    /** Launches MainActivity; the options menu is made as the action bar makes it. */
    Host launch() {
        // setup() takes the activity through create, start and resume. The idle below runs what
        // those steps posted to the main looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        idle();
        // frames drawn at once: Robolectric's frame delay would move the clock that ALDL times with
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        return this;
    }

    /** As the user chooses it: a disabled item does nothing. */
    boolean select(int id) {
        // Preparing the menu first makes the enabled states reflect the current service state. The
        // && keeps a disabled item from reaching onOptionsItemSelected, so false means the item is
        // disabled or was not handled.
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        return item.isEnabled() && activity.onOptionsItemSelected(item);
    }

    /** The device the user picks in the Bluetooth device list. */
    void pickBluetoothDevice() {
        // Delivers the result the device list would return under request code 384, then blocks
        // until the connector is connected, for at most ten seconds.
        activity.onActivityResult(384, android.app.Activity.RESULT_OK,
                new Intent().putExtra("device_address", BT_ADDRESS));
        waitFor(() -> service.mDeviceConnector.isConnected());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the condition about every millisecond, idling the main looper between polls so the
     * main-thread callbacks it waits on can run. It fails with "timed out" after 10000 ms. The
     * final idle runs work posted just as the condition became true.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    void close() {
        // The link exists only after bluetooth() or attachUsb(), and the controller only after
        // launch(). The service always exists, since the constructor makes it.
        if (mLink != null) mLink.close();
        if (controller != null) controller.pause().stop().destroy();
        service.onDestroy();
    }
}
