/*
 * A bound service owns the ALDL protocol object and one device connector, Bluetooth or USB, and
 * reports events to at most one registered consumer. onCreate loads the default preferences and
 * builds the ALDL object. CheckDevice chooses a transport, and StartWork creates, initializes and
 * starts that connector. The start methods each set a packet type, turn sending on, send the first
 * packet and then set the matching ALDL state. Failures are not thrown: they go into the public
 * flags ErrorSD and ErrorDevice, which callers read after each call.
 */
package com.example.delcosuite2.delco_suite2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

public class MainService extends Service {
    /**
     * This is the registered consumer cast to Context, and StartWork hands it to each new
     * connector; it is null after unregisterConsumer.
     */
    Context appContext;
    DataConsumer mConsumer;
    private int ServiceCurrentDevice;
    /**
     * This stays null until StartWork picks a transport, so callers that can run before that check
     * for null first.
     */
    DeviceConnector mDeviceConnector = null;
    MyBinder mBinder = new MyBinder();
    public ALDL aldl;
    public SharedPreferences prefs;
    /**
     * It is set when aldl.firstRun() fails in onCreate or StartWork; no method here clears it.
     */
    public boolean ErrorSD = false;
    /**
     * CheckDevice clears it on entry; it is set when no case matches or when the connector fails
     * to initialize.
     */
    public boolean ErrorDevice = false;
    /**
     * The saving methods set it to the firmware or flash dialog constant, and stopDiag puts it
     * back to 0.
     */
    public int ProgressDialogDownloadValue;

    /**
     * registerConsumer casts the implementor to Context, so only a Context subclass can register.
     */
    interface DataConsumer {
        void onNewData(String message);

        void onNewData(String[] ParameterNames, String[] Parameters, ArrayList<String> StateBytes);

        void setDevIcon();

        void hideViewForParametr();

        void showDialogChooseDevice();

        void setTextAcc(String mTextAcc, String mDrop);

        void setTextPD(int value);

        void showRamEraseDialog();

        void prepareMainMenu();
    }

    class MyBinder extends  Binder {
        MainService getService() {
            return MainService.this;
        }
    }

    /**
     * A new consumer replaces the old one, and an existing connector is told to refresh its
     * references so its events reach the new client.
     */
    public void registerConsumer(DataConsumer consumer){
       mConsumer = consumer;
        appContext = (Context)consumer;

        if (mDeviceConnector!=null)
        mDeviceConnector.updateServiceAndAppContext(this);
    }

    /**
     * onUnbind calls this; after it, the consumer callbacks behind null checks are skipped.
     */
    public void unregisterConsumer(){
        mConsumer = null;
        appContext = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("myLogs", "mMainService onCreate");
        LogSystem.logInFile("myLogs", "Service onCreate");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        aldl = new ALDL(this, prefs);

        // If this check fails, setup stops with no octane value, no loaded preferences and no
        // timer.
        if (!aldl.firstRun()) {
            ErrorSD = true;
            return;
        }
        aldl.setOktan(Constants.PETROL);
        aldl.readPrefs(prefs);
        aldl.CreateTimer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("myLogs", "mMainService onBind");

        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.d("myLogs", "mMainService onRebind");
    }


    @Override
    public boolean onUnbind(Intent intent) {
        unregisterConsumer();
        Log.d("myLogs", "mMainService onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("myLogs", "mMainService onDestroy");
        // Preferences are saved before the timer is deleted and the diagnostic log is closed.
        aldl.writePrefs(prefs);
        aldl.DeleteTimer();
        aldl.closeWritingDiag();

            if (mDeviceConnector != null)
            mDeviceConnector.unregisterReceiver();
    }

    public void onConnected() {
        if (mConsumer!=null)
        mConsumer.prepareMainMenu();
    }

    public void onDisconnected() {
        if (mConsumer!=null)
        mConsumer.prepareMainMenu();
    }

    /**
     * The value from getAvailableDevices is matched against the availability constants. A single
     * transport is started at once, both ask the consumer to choose, and any value with no
     * matching case sets ErrorDevice.
     */
    public void CheckDevice() {
        ErrorDevice = false;

        switch (getAvailableDevices()) {
            case Constants.BTAvailable:
                StartWork(Constants.UseBT);
                break;
            case Constants.USBAvailable:
                StartWork(Constants.UseUSB);
                break;
            case Constants.BTandUSBAvailable:
                // The user's choice comes back through a later StartWork call, not through this
                // method.
                mConsumer.showDialogChooseDevice();
                break;
            default:
                ErrorDevice=true;
                break;
        }
    }

    public void StartWork(int device) {
        boolean errorConnecting = false;

        // The choice is recorded before the connector is built, so GetCurrentDevice reports it
        // even when initialize fails.
        SetCurrentDevice(device);

        switch (device) {
            case Constants.UseBT:
                Log.d("myLogs", "StartWork - Use BT");
                mDeviceConnector = new BT(this, appContext);
                break;
            case Constants.UseUSB:
                Log.d("myLogs", "StartWork - Use USB");
                mDeviceConnector = new USB(this, appContext);
                break;
        }

        // On failure both flags are set and the SD check, enable and scan are all skipped.
        if (!mDeviceConnector.initialize()) {
            ErrorDevice = true;
            errorConnecting = true;
        }

        if (!errorConnecting) {

            if (mConsumer!= null)
            mConsumer.setDevIcon();

            if (!aldl.firstRun()) {
                Log.d("myLogs", "mMainService onCreate(), no SD!");
                ErrorSD = true;
                return;
            }
            // A disabled device is asked to enable itself instead of scanning; scanning starts at
            // once only when it is already enabled.
            if (!mDeviceConnector.isEnabled()) {
                mDeviceConnector.enable();
            } else {
                mDeviceConnector.scan();
            }
        }
    }

    /**
     * Each available transport adds its own constant to a sum that starts at 0, so with neither
     * present the result is 0.
     */
    public int getAvailableDevices() {
        int mDevices = 0;

        if (USB.isAvailable(this)) {
            mDevices = mDevices + Constants.USBAvailable;
        }
        if (BT.isAvailable(this)) {
            mDevices = mDevices + Constants.BTAvailable;
        }
        return mDevices;
    }

    private void SetCurrentDevice(int value) {
        ServiceCurrentDevice = value;
    }

    public int GetCurrentDevice() {
        return ServiceCurrentDevice;
    }

    /**
     * Buffers are reset and the fuel parameters cleared, and sending is turned on and the
     * diagnostic log opened, all before the first empty data packet goes out; the state is set
     * last.
     */
    public void startDiag() {
        aldl.InitialPrepareBuffers();
        aldl.setPaketType(Constants.PacketDataALDL);
        aldl.clearFuelParameters();
        aldl.setSend(true);
        aldl.prepareToWritingDiag();
        aldl.sendPacket(Constants.PacketDataALDL, new byte[0], 0, 0);
        aldl.setState(Constants.STATE_DIAGNOSTIC);
    }

    /**
     * Sending stops, the log closes and the resend timer is disarmed without ending its thread,
     * because stopMainTimer passes false.
     */
    public void stopDiag() {
        aldl.setSend(false);
        aldl.closeWritingDiag();
        stopMainTimer();
        ProgressDialogDownloadValue=0;
    }

    /**
     * Only the packet type changes and one control word is sent; the send flag and the state stay
     * as they were.
     */
    public void clearECUErrors() {
        aldl.setPaketType(Constants.PacketFuncCtrlIEFI);
        aldl.SendControlWord((byte) 0x00, (byte) 0x10, 2, (byte) 0x00, 3);
    }

    /**
     * This follows the same sequence as startSavingFlash, but with first byte 0x80 instead of
     * 0x00, the StartReadAdr address, the "IEFI" tag and the firmware progress and state
     * constants.
     */
    public void startSavingFirmware() {
        byte[] mArrUp = new byte[2];

        aldl.setPaketType(Constants.PacketMemoryDump);
        aldl.setSend(true);
        mArrUp[0]=(byte) 0x80;
        mArrUp[1]=(byte) 0x00;
        aldl.PrepareFlashArr(Constants.StartReadAdr, "IEFI");
        aldl.sendPacket(Constants.PacketMemoryDump, mArrUp, 2, 0);
        ProgressDialogDownloadValue= Constants.STATE_PROGRES_DIALOG_FIRMWARE;
        aldl.setState(Constants.STATE_FIRMWARE_DOWNLOAD);
    }

    public void startSavingFlash() {
        byte[] mArrUp = new byte[2];

        aldl.setPaketType(Constants.PacketMemoryDump);
        aldl.setSend(true);
        mArrUp[0]=(byte) 0x00;
        mArrUp[1]=(byte) 0x00;

        aldl.PrepareFlashArr(Constants.StartReadFAdr, "ITMS");
        aldl.sendPacket(Constants.PacketMemoryDump, mArrUp, 2, 0);
        ProgressDialogDownloadValue= Constants.STATE_PROGRES_DIALOG_FLASH;
        aldl.setState(Constants.STATE_FLASH_DOWNLOAD);
    }

    /**
     * Only the send flag is cleared; the ALDL state and ProgressDialogDownloadValue keep their
     * values.
     */
    public void stopSavingFirmwareFlash(){
        aldl.setSend(false);
    }

    //Загрузка прошивки в ЭБУ
    public void startUploadingFirmware(String fname){
        // Buffers are reset before the empty-name check, so an empty name or a failed preparation
        // returns with the buffers reset and sending unchanged.
        aldl.InitialPrepareBuffers();

        Log.d("myLogs", "startUploadingFirmware()");

        if(fname.equals("")){
            return;
        }

        if (!aldl.prepareToUploadingFirmware(fname)){
            Log.d("myLogs", "Ошибка подготовки данных для записи прошивки в ЭБУ");
            return;
        }

        // The type is set as a literal and read back through getPaketType for the first packet, so
        // both values stay the same.
        aldl.setPaketType((byte) 0x39);
        aldl.setSend(true);

        aldl.sendPacket(aldl.getPaketType(), new byte[0], 0, 0);
        aldl.setState(Constants.STATE_FIRMWARE_UPLOAD);
    }

    /**
     * Unlike onDestroy, this does not save preferences, and it stops the connector instead of
     * unregistering its receiver.
     */
    public void onStopService() {

        aldl.setSend(false);
        aldl.closeWritingDiag();
        aldl.DeleteTimer();
        if(mDeviceConnector!= null)
        mDeviceConnector.stop();
    }

    /**
     * The thread is checked before mMainTimer is used, and false disarms the countdown while
     * leaving the run loop alive.
     */
    public void stopMainTimer() {
        if (aldl.mMainTimerThread != null) {
            aldl.mMainTimer.StopTimer(false);
        }
    }

    /**
     * Traced through MainTimer, 3 counts down to 0 over three one-second ticks and the resend
     * fires on the fourth tick, then once a second until it fails or is stopped.
     */
    public void startMainTimer() {
        aldl.mMainTimer.StartTimer(3);
    }

    public  Context getAppContext() {
        return appContext;
    }
}
