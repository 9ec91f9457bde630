/*
 * Connects to a USB serial adapter through the usb-serial-for-android library and implements
 * DeviceConnector. The constructor registers a permission receiver, takes the first driver found,
 * asks for permission if it is missing, and calls enable. enable opens port 0 at the baud rate
 * held by mService.aldl, starts a reader that passes every received chunk to
 * mService.aldl.getPacket, and posts start_diag to the main thread. write sends bytes, after a
 * delay if one is given, and starts the service's main timer after each write that succeeds.
 * mConnected is the shared flag that enable, disable and write all test.
 */
package com.example.delcosuite2.delco_suite2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class USB implements DeviceConnector {

    /**
     * Supplies aldl (packet parser and baud rate), prefs and startMainTimer.
     * updateServiceAndAppContext replaces it.
     */
    private MainService mService;
    private Context mAppContext;

    /**
     * The first driver found by openFirstDevice. enable takes port 0 from it.
     */
    private UsbSerialDriver mUsbSerialDriver;
    private UsbDevice mUsbDevice;
    private UsbManager mUsbManager;
    /**
     * Broadcast with ACTION_USB_PERMISSION that carries the user's answer to mUsbReceiver.
     */
    private PendingIntent mPermissionIntent;

    private BroadcastReceiver mUsbReceiver;
    private UsbSerialPort mUsbSerialPort;
    private UsbDeviceConnection mUsbDeviceConnection;

    /**
     * Becomes true only after the port has opened and its parameters are set. It becomes false
     * only after close succeeds in disable.
     */
    private boolean mConnected;

    // Далее методы для работы с COM-портом
    /**
     * Слушатель для считывания данных из COM-порта
     */
    private final SerialInputOutputManager.Listener mListener =
            new SerialInputOutputManager.Listener() {
                @Override
                public void onNewData(final byte[] data) {
                    // Runs on the executor's reader thread, not on the main thread.
                    mService.aldl.getPacket(data);
                }

                @Override
                public void onRunError(Exception e) {
                    // The reader has stopped. The exception and a logcat dump are logged, but
                    // mConnected is left unchanged.
                    Log.d("ContentValues", "Runner stopped.");
                    LogSystem.logInFile("USB", "Runner stopped." + e.toString());
                    LogSystem.logInFile("USB", Utilites.getLogs());
                }
            };

    /**
     * A single thread, so at most one reader runs at a time. onDeviceStateChange stops the old
     * reader before it submits a new one.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Поток, занимающийся считыванием данных из COM-порта
     */
    private SerialInputOutputManager mSerialIoManager;


    /**
     * Конструктор
     */
    USB(MainService service, Context cntx) {

        this.mService = service;
        this.mAppContext = cntx;

        mConnected = false;

        mUsbManager = (UsbManager) mAppContext.getSystemService(Context.USB_SERVICE);

        // Receiver ответа на запрос полномочий для устройства USB
        mUsbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("myLogs", "USB BroadcastReceiver: onReceive()");
                LogSystem.logInFile("USB", "USB BroadcastReceiver: onReceive()");
                // Only the permission action handled here is processed. Any other action is just
                // logged on entry.
                if (Constants.ACTION_USB_PERMISSION.equals(intent.getAction())) {
                    synchronized (this) {
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // A missing extra counts as denial because the default is false.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))  {
                            if(usbDevice != null) {
                                Log.d("myLogs", "Полномочия получены");
                                LogSystem.logInFile("USB", "Credentials received");
                                // enable() opens mUsbDevice, the device chosen in
                                // openFirstDevice, and its port, and starts the reader.
                                enable();
                            }
                        } else {
                            Log.d("myLogs", "В полномочиях отказано для устройства);// " + usbDevice);
                            LogSystem.logInFile("USB", "Authorization denied for device);// " + usbDevice.toString());

                        }
                    }
                }
            }
        };

        mPermissionIntent = PendingIntent.getBroadcast(mAppContext, 0, new Intent(Constants.ACTION_USB_PERMISSION), 0);
        mAppContext.registerReceiver(mUsbReceiver, new IntentFilter(Constants.ACTION_USB_PERMISSION));
        // The receiver is registered before openFirstDevice can request permission, so the reply
        // cannot arrive before a receiver exists.
        openFirstDevice();

    }

    /**
     * Needs no permission. It returns true when the prober finds any supported driver.
     */
    static boolean isAvailable(Context cntx) {
        UsbManager manager = (UsbManager) cntx.getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);

        // Проверка устройства на наличие USB
        if (availableDrivers.isEmpty ())  {  // Нет USB
            Log.e("myLogs", "isUsbAvailable(): Нет доступных устройств");
            LogSystem.logInFile("USB", "isUsbAvailable(): No devices available");
            return false;
        }
        return true;
    }

    @Override
    public void unregisterReceiver() {
            // Unregistering a receiver that is not registered, such as on a second call, throws
            // IllegalArgumentException. That exception is caught and logged.
            try {
            mAppContext.unregisterReceiver(this.mUsbReceiver);
            Log.d("myLogs", "unregisterReceiver(this.mUsbReceiver)");
            LogSystem.logInFile("USB", "unregisterReceiver(this.mUsbReceiver)");
        } catch (IllegalArgumentException e) {
            Log.e("myLogs", "unregisterReceiver(this.mUsbReceiver) - нет такого ресивера");
            LogSystem.logInFile("USB", "unregisterReceiver(this.mUsbReceiver) - нет такого ресивера");
        }
    }

    private void openFirstDevice() {
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);

        // With no driver, mUsbSerialDriver and mUsbDevice keep their earlier values, which are
        // null on a first call.
        if (availableDrivers.isEmpty()) {
            Log.e("myLogs", "Нет доступных устройств");
            LogSystem.logInFile("USB", "openFirstDevice() - No devices available");
            return;
        }

        // Only the first driver is used, and later only its first port.
        mUsbSerialDriver = availableDrivers.get(0);
        this.mUsbDevice = mUsbSerialDriver.getDevice();

        // Проверка на наличие полномочий
        if (!mUsbManager.hasPermission(mUsbDevice))  mUsbManager.requestPermission(this.mUsbDevice, mPermissionIntent);
        else    {
            Log.d("ContentValues", "Права уже есть!");
            LogSystem.logInFile("ContentValues", "Authorization already exists");
        }
        // This is called even while permission is pending. In that case openDevice yields null and
        // enable returns early.
        enable();
    }

    @Override
    public boolean initialize() {
        // Reports only whether a device is present, not whether it is open.
        return isAvailable(mAppContext);
    }

    @Override
    public boolean isEnabled() {
        return isConnected();
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public void enable() {

        // enable toggles the port. On a connected port it calls disable.
        if( !mConnected ) {
           // Откроем устройство
            mUsbDeviceConnection = mUsbManager.openDevice(this.mUsbDevice);

            if (mUsbDeviceConnection == null) { // нет прав на ЮСБ
                Log.d("myLogs", "Нет прав на USB");
                LogSystem.logInFile("USB", "Can't open usb device");
                return;
            }
            // Only port 0 is used, even on adapters that have several ports.
            mUsbSerialPort = mUsbSerialDriver.getPorts().get(0);
            if( mUsbSerialPort != null) {
                try {
                    mUsbSerialPort.open(mUsbDeviceConnection);
                    LogSystem.logInFile("USB", "enable(), UART speed = " + mService.aldl.UARTBaudRate);
                    // 8 data bits, 1 stop bit, no parity. The baud rate is read only here, so a
                    // new rate takes effect on the next open.
                    mUsbSerialPort.setParameters(mService.aldl.UARTBaudRate, 8, 1, UsbSerialPort.PARITY_NONE);
                    mConnected = true;
                    // Starts a fresh reader on the newly opened port.
                    onDeviceStateChange();

                    Log.d("myLogs", "Порт открыт");
                    LogSystem.logInFile("USB", "Port open");
                    // posted: at start the port opens before the tabs read the .dcfg
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            start_diag();
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("myLogs", "Ошибка открытия порта");
                    LogSystem.logInFile("USB", "Error opening port: " + e.toString());
                    // the port is closed again, or only the connection when the port did not open
                    try {
                        mUsbSerialPort.close();
                    } catch (IOException notOpen) {
                        mUsbDeviceConnection.close();
                    }
                }
            } else {
                Log.d("myLogs", "mUsbSerialPort == null");
                LogSystem.logInFile("USB", "mUsbSerialPort == null");
            }
        } else disable();
    }

    @Override
    public void disable() {
        LogSystem.logInFile("USB", "disable()");

        // Closing happens only when a port exists and is marked connected. Otherwise only a log
        // line is written.
        if (mUsbSerialPort != null && mConnected) {
                try {
                    mUsbSerialPort.close();
                    // If close throws, mConnected stays true and the reader is not stopped.
                    mConnected = false;
                    stopIoManager();
                    Log.d("myLogs", "Порт Закрыт");
                    LogSystem.logInFile("USB", "Port is closed");
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("myLogs", "Ошибка закрытия порта");
                    LogSystem.logInFile("USB", "Error closing port " + e.toString());

                }
        } else {
            Log.d("myLogs", "mUsbSerialPort == null");
            LogSystem.logInFile("USB", "mUsbSerialPort == null");
        }
    }

    @Override
    public void connect(Intent data) {
        LogSystem.logInFile("USB", "connect()");
    }

    /**
     * Остановка потока для считывания данных из COM-порта
     */
    private void stopIoManager() {
        if ( mSerialIoManager != null ) {
            Log.i("myLogs", "Stopping io mUsbmanager ..");
            LogSystem.logInFile("USB", "Stopping io mUsbmanager ..");
            mSerialIoManager.stop();
            // Cleared so that a later start builds a new manager rather than reusing the stopped
            // one.
            mSerialIoManager = null;
        }
    }

    /**
     * Запуск потока для считывания данных из COM-порта
     */
    private void startIoManager() {
        if ( mUsbSerialPort != null ) {
            Log.i("myLogs", "Starting io mUsbmanager ..");
            LogSystem.logInFile("USB", "Starting io mUsbmanager ..");
            // A new manager is created for each start and submitted to the single-thread executor.
            mSerialIoManager = new SerialInputOutputManager(mUsbSerialPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    /**
     * Перезапуск потока считывания данных из COM-порта
     */
    private void onDeviceStateChange() {
        LogSystem.logInFile("USB", "state change");
        stopIoManager();
        startIoManager();
    }

    /**
     * scan, connect and stop do no work for USB apart from logging.
     */
    @Override
    public void scan() {
    }

    @Override
    public void write(long delayMS, int[] bytes, int size) {
        // Only the first size entries are sent. Each is cut to its low 8 bits, so 0x1A5 is sent as
        // 0xA5.
        final byte[] array = new byte[size];
        for (int i = 0; i < size; i++) array[i]= (byte) bytes[i];

        if(delayMS > 0) {
            // A delayed write runs on a new thread so the caller is not blocked. An interrupt ends
            // the sleep early, and the write still proceeds.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try { TimeUnit.MILLISECONDS.sleep(delayMS); } catch (InterruptedException ignored) {}
                    // Checked after the sleep, so a port closed during the delay is not written
                    // to.
                    if (mConnected) {
                        try {
                            mUsbSerialPort.write(array, 0);
                            // The main timer starts only after a write that succeeds, on the
                            // writing thread.
                            mService.startMainTimer();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.d("myLogs", "Ошибка записи в порт");
                            LogSystem.logInFile("USB", "Error writing to port " + e.toString());
                        }
                    }
                }
            }).start();
        } else {
            if (mConnected) {
                try {
                    mUsbSerialPort.write(array, 0);
                    mService.startMainTimer();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("myLogs", "Ошибка записи в порт");
                    LogSystem.logInFile("USB", "Error writing to port " + e.toString());
                }
            }
        }
    }

    @Override
    public void stop() {
        LogSystem.logInFile("USB", "stop()");
    }

    @Override
    public void updateServiceAndAppContext(MainService service) {
        // Later callbacks and unregisterReceiver use the replaced service and context, so the
        // receiver moves to that context.
        unregisterReceiver();
        this.mService = service;
        this.mAppContext = service.appContext;
        // The same receiver object is registered again on the new context.
        mAppContext.registerReceiver(mUsbReceiver, new IntentFilter(Constants.ACTION_USB_PERMISSION));
    }

    private void start_diag() {
        // Diagnostics start only if the "run_diag" preference is set. It defaults to false.
        if (mService.prefs.getBoolean("run_diag", false)) mService.startDiag();
    }
}
