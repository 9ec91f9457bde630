/*
 * Talks ALDL to an ECU over the service's device link and turns its answers into screen data, a
 * CSV log and firmware files. sendPacket frames each request and keeps it in mTBuff for echo
 * matching and resending. getPacket joins incoming chunks into checked frames, and onFrame routes
 * each frame by mode and by mState, so setState must be called before a request whose answer
 * should be handled. In diagnostics each answer is decoded through the Formula and StateBytes
 * tables that parseDcfgFileFromPrefs loads. While mSend stays true, each handler sends the next
 * request itself, so polling, dumping and uploading each run as a chain of request and answer.
 */
package com.example.delcosuite2.delco_suite2;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static com.example.delcosuite2.delco_suite2.Constants.LOG_DATA;
import static com.example.delcosuite2.delco_suite2.Constants.LOG_TAG;

/**
 * ALDL protocol engine: builds and sends frames, gathers the answers from the link and handles
 * them by state (diagnostics, saving firmware or flash, uploading firmware, error reset).
 * Frame: [ECU_ID][0x55 + count of mode and data bytes][mode][data...][checksum], all bytes
 * summing to 0 mod 256.
 */
public class ALDL {
    /**
     * Added to the count of mode and data bytes to make the second frame byte; a bare mode-1
     * request has count byte 0x56.
     */
    private static final int FRAME_BASE = 0x55;
    /**
     * Bytes per dump or upload block; the address steps by this after each answered block.
     */
    private static final int BLOCK_SIZE = 64;

    private MainService mService;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private SharedPreferences mPrefs;

    MainTimer mMainTimer;
    Thread mMainTimerThread;
    int UARTBaudRate = 8192;
    boolean disable_bt_on_exit;

    private Formula mFormula;
    private StateBytes mStateBytes;
    private int mSpeedFormula = -1;
    private int mFuelFormula = -1;

    /**
     * Kind of request now running; onDiagData sends the next mode-1 request only while this is
     * PacketDataALDL, and sendUploadBlock sets it to PacketLoadRam.
     */
    private byte mPaketType;
    /**
     * While false, answers are still decoded but no handler sends a follow-up request, and
     * ReSendLastPaket refuses.
     */
    private volatile boolean mSend;
    /**
     * Decides which answers onFrame handles; a frame whose mode does not match the current state
     * is dropped.
     */
    private byte mState = Constants.STATE_IDLE;

    /**
     * Kept across getPacket calls so that a frame split over several reads is joined; mRLen counts
     * how many bytes of the current frame it holds.
     */
    private final byte[] mRBuff = new byte[Constants.MAX_RBUFF];
    private int mRLen;
    /**
     * Last frame sent, one byte value 0-255 per int; kept for ReSendLastPaket and for spotting its
     * echo.
     */
    private final int[] mTBuff = new int[Constants.MAX_TBUFF];
    private int mTLen;
    /**
     * Set on every send and cleared by the first matching echo, so only one copy of the request is
     * dropped.
     */
    private boolean mEchoExpected;

    private Writer mDiagWriter;
    // the last frame's texts, shown again when an error reset empties the error tab
    private String[] mLastValues, mLastStates;

    // fuel
    private char mOktan = Constants.PETROL;
    /**
     * Litres left in each tank; saved and restored through writePrefs and readPrefs, and lowered
     * by fuel use in onDiagData, never below zero.
     */
    private float mRestFuel, mRestGas;
    /**
     * Session totals of fuel used, distance and hours, summed frame by frame; clearFuelParameters
     * zeroes them.
     */
    private float mConsumption, mDistance, mTotalHours;
    /**
     * Elapsed-realtime of the previous diagnostic frame; 0 means there is none yet, so the first
     * frame adds no time.
     */
    private long mLastFrameTime;

    // acceleration
    private int mMinSpeed, mMaxSpeed;
    private boolean mAcceleration, mAccRun, mAccReady;
    /**
     * Time of the last frame at or below min speed, which is where the timed run starts.
     */
    private long mAccStartTime;

    // saving and uploading firmware
    private byte[] mFlashArr;
    /**
     * Address the saved image starts at; mFlashAdr - mFlashStartAdr is the offset in mFlashArr of
     * the next block.
     */
    private int mFlashStartAdr;
    private int mFlashAdr;
    private String mFlashName;

    ALDL(MainService service, SharedPreferences prefs) {
        mService = service;
        mPrefs = prefs;
    }

    private static File getDir(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /**
     * Makes the app folders and puts the sample .dcfg pair into an empty Dcfg folder; false when
     * external storage is not mounted.
     */
    boolean firstRun() {
        // Without mounted storage nothing is created, and the caller gets false.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return false;
        for (String dir : new String[]{Constants.DIR_MAIN, Constants.DIR_DIAG, Constants.DIR_LOG,
                Constants.DIR_FORWRITINGFIRMWARE, Constants.DIR_DCFG, Constants.DIR_SAVEDFIRMWARE}) {
            getDir(dir).mkdirs();
        }
        // getDcfgFileNames counts only F_ files, so assets are copied when no formula file is
        // present; every .dcfg asset is copied, both halves of each pair.
        if (getDcfgFileNames().length == 0) {
            AssetManager assets = mService.getAssets();
            try {
                for (String name : assets.list("")) {
                    if (!name.endsWith(".dcfg")) continue;
                    InputStream in = assets.open(name);
                    OutputStream out = new FileOutputStream(new File(getDir(Constants.DIR_DCFG), name));
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    in.close();
                    out.close();
                }
            } catch (IOException e) {
                LogSystem.logInFile(LOG_TAG, "firstRun: dcfg copy error " + e.toString());
            }
        }
        return true;
    }

    /**
     * Returns sorted F_*.dcfg names, or an empty array when the folder cannot be listed; the
     * sorting makes the fallback type the alphabetically first one.
     */
    private static String[] getDcfgFileNames() {
        String[] names = getDir(Constants.DIR_DCFG).list();
        if (names == null) return new String[0];
        Arrays.sort(names);
        ArrayList<String> dcfg = new ArrayList<>();
        for (String name : names) if (name.startsWith("F_") && name.endsWith(".dcfg")) dcfg.add(name);
        return dcfg.toArray(new String[0]);
    }

    void setOktan(char oktan) {
        mOktan = oktan;
    }

    void getPrefs(SharedPreferences prefs) {
        disable_bt_on_exit = prefs.getBoolean("disable_bt_on_exit", false);
    }

    void readPrefs(SharedPreferences prefs) {
        // Tank levels default to 0 when nothing has been saved yet.
        mRestFuel = prefs.getFloat("RestFuel", 0);
        mRestGas = prefs.getFloat("RestGas", 0);
        getPrefs(prefs);
    }

    void writePrefs(SharedPreferences prefs) {
        prefs.edit().putFloat("RestFuel", mRestFuel).putFloat("RestGas", mRestGas).apply();
    }

    void CreateTimer() {
        mMainTimer = new MainTimer(mService);
        mMainTimerThread = new Thread(mMainTimer);
        mMainTimerThread.start();
    }

    void DeleteTimer() {
        if (mMainTimer != null) mMainTimer.StopTimer(true);
    }

    private static ArrayList<String> readLines(File file) throws IOException {
        ArrayList<String> lines = new ArrayList<>();
        // Both .dcfg files are read as windows-1251 text, the same charset the diagnostic CSV is
        // written in.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "windows-1251"));
        String line;
        while ((line = reader.readLine()) != null) lines.add(line);
        reader.close();
        return lines;
    }

    /**
     * Loads F_<type>.dcfg (formulas, header lines 1-20 naming the speed and fuel formulas) and
     * B_<type>.dcfg (state bytes) for the type in list_ecutype, or the first pair in the folder
     * when no type is set or its pair is missing.
     */
    void parseDcfgFileFromPrefs(SharedPreferences prefs) {
        String type = prefs.getString("list_ecutype", "");
        File dir = getDir(Constants.DIR_DCFG);
        // An empty or unknown type, or a type missing either half of its pair, falls back to the
        // first F_ file's type; e.g. F_Sample.dcfg gives Sample by cutting the 2-character prefix
        // and the 5-character suffix.
        if (!new File(dir, "F_" + type + ".dcfg").exists() || !new File(dir, "B_" + type + ".dcfg").exists()) {
            String[] names = getDcfgFileNames();
            // With no pair at all, the tables loaded before stay in use.
            if (names.length == 0) return;
            type = names[0].substring(2, names[0].length() - 5);
        }
        try {
            ArrayList<String> lines = readLines(new File(dir, "F_" + type + ".dcfg"));
            // Reset before the header scan so that a file without speed or fuel lines leaves those
            // inputs at 0 in onDiagData.
            mSpeedFormula = -1;
            mFuelFormula = -1;
            mFormula = new Formula();
            // Old frame texts belong to the old formulas, so an error reset must not show them
            // again.
            mLastValues = null;
            mFormula.SetFormulaArr(lines);
            // Header lines are indexes 1 to 20, written as name,index; e.g. a line "speed,1" makes
            // formula 1 the speed source.
            for (int i = 1; i < 21 && i < lines.size(); i++) {
                String[] header = lines.get(i).split(",");
                if (header[0].equals("speed")) mSpeedFormula = Integer.parseInt(header[1]);
                if (header[0].equals("fuel")) mFuelFormula = Integer.parseInt(header[1]);
            }
            mStateBytes = new StateBytes();
            mStateBytes.SetStateByteArr(readLines(new File(dir, "B_" + type + ".dcfg")));
            LogSystem.logInFile(LOG_TAG, "dcfg loaded: " + type);
        } catch (IOException e) {
            LogSystem.logInFile(LOG_TAG, "dcfg read error: " + e.toString());
        }
    }

    /**
     * Fills the DataForAdapters lists; names chosen in list_ecuparam and list_ecustate are hidden.
     */
    void fillDataForAdapters() {
        // Both sets hold names the user chose to hide. A hidden name gets a 1 in its hide array
        // and no row, so once anything is hidden a row's index in DataList no longer equals its
        // formula index. Needs mFormula and mStateBytes loaded by parseDcfgFileFromPrefs first.
        Set<String> hiddenParams = mPrefs.getStringSet("list_ecuparam", new HashSet<String>());
        Set<String> hiddenStates = mPrefs.getStringSet("list_ecustate", new HashSet<String>());

        DataForAdapters.ParamNames = mFormula.GetParamNames();
        DataForAdapters.ParamHideArr = new byte[DataForAdapters.ParamNames.length];
        DataForAdapters.DataList = new ArrayList<>();
        for (int i = 0; i < DataForAdapters.ParamNames.length; i++) {
            if (hiddenParams.contains(DataForAdapters.ParamNames[i])) {
                DataForAdapters.ParamHideArr[i] = 1;
                continue;
            }
            Map<String, Object> m = new HashMap<>();
            m.put(DataForAdapters.ATTRIBUTE_DATA_NAME, DataForAdapters.ParamNames[i]);
            m.put(DataForAdapters.ATTRIBUTE_DATA_VALUE, "");
            DataForAdapters.DataList.add(m);
        }

        DataForAdapters.StateByteNames = mStateBytes.GetStateBytesNames();
        DataForAdapters.StateByteHideArr = new byte[DataForAdapters.StateByteNames.length];
        DataForAdapters.StateByteList = new ArrayList<>();
        for (int i = 0; i < DataForAdapters.StateByteNames.length; i++) {
            if (hiddenStates.contains(DataForAdapters.StateByteNames[i])) {
                DataForAdapters.StateByteHideArr[i] = 1;
                continue;
            }
            Map<String, String> m = new HashMap<>();
            m.put(DataForAdapters.ATTRIBUTE_DATA_NAME, DataForAdapters.StateByteNames[i]);
            m.put(DataForAdapters.ATTRIBUTE_DATA_VALUE, "");
            DataForAdapters.StateByteList.add(m);
        }

        DataForAdapters.ErrorsList = new ArrayList<>();
        DataForAdapters.ParametrType = "";
    }

    void InitialPrepareBuffers() {
        // Drops any half-gathered frame and forgets the last sent frame, so ReSendLastPaket has
        // nothing to repeat until the next send.
        mRLen = 0;
        mTLen = 0;
    }

    void clearFuelParameters() {
        mConsumption = 0;
        mDistance = 0;
        mTotalHours = 0;
        // Zeroing this makes the next frame start a new interval instead of counting the time
        // since the old session.
        mLastFrameTime = 0;
    }

    void setPaketType(byte type) {
        mPaketType = type;
    }

    byte getPaketType() {
        return mPaketType;
    }

    void setSend(boolean send) {
        mSend = send;
    }

    boolean getSend() {
        return mSend;
    }

    void setState(byte state) {
        mState = state;
    }

    /**
     * Opens DelcoSuite/Diag/<date>.csv and writes the header: time and the parameter names.
     */
    void prepareToWritingDiag() {
        // Any previous log is closed first so only one writer is open; on failure mDiagWriter
        // stays null and frames are simply not logged.
        closeWritingDiag();
        try {
            mDiagWriter = new OutputStreamWriter(new FileOutputStream(
                    new File(getDir(Constants.DIR_DIAG), Utilites.GetCurrDate() + ".csv")), "windows-1251");
            StringBuilder header = new StringBuilder("Time");
            // The header is Time followed by the formula names, separated by semicolons, with CRLF
            // line ends.
            for (String name : mFormula.GetParamNames()) header.append(';').append(name);
            mDiagWriter.write(header.append("\r\n").toString());
        } catch (IOException e) {
            mDiagWriter = null;
            LogSystem.logInFile(LOG_TAG, "Diag file error: " + e.toString());
        }
    }

    void closeWritingDiag() {
        if (mDiagWriter == null) return;
        try {
            mDiagWriter.close();
        } catch (IOException e) {
            LogSystem.logInFile(LOG_TAG, "Diag file close error: " + e.toString());
        }
        mDiagWriter = null;
    }

    /**
     * Builds a frame of mode and the first len bytes of data, keeps it as the last packet and
     * hands it to the link after delayMs.
     */
    void sendPacket(byte mode, byte[] data, int len, int delayMs) {
        // Sum of every byte except the checksum; e.g. mode 1 with no data has count byte 0x55+0+1
        // = 0x56 and makes a 4-byte frame.
        int sum = Constants.ECU_ID + FRAME_BASE + len + 1 + (mode & 0xFF);
        mTBuff[0] = Constants.ECU_ID;
        mTBuff[1] = FRAME_BASE + len + 1;
        mTBuff[2] = mode & 0xFF;
        for (int i = 0; i < len; i++) {
            mTBuff[3 + i] = data[i] & 0xFF;
            sum += mTBuff[3 + i];
        }
        // Two's complement of the low byte, so the whole frame sums to 0 mod 256; the outer mask
        // makes a sum already at 0 give checksum 0 rather than 256.
        mTBuff[3 + len] = (256 - (sum & 0xFF)) & 0xFF;
        mTLen = len + 4;
        mEchoExpected = true;
        Log.d(LOG_DATA, "send: " + Utilites.prepareBytesToHex(mTBuff, mTLen));
        // The frame stays in mTBuff even with no connector, but then nothing is written and the
        // timer is not started.
        if (mService.mDeviceConnector != null) {
            mService.mDeviceConnector.write(delayMs, mTBuff, mTLen);
            mService.startMainTimer();
        }
    }

    /**
     * Repeats mTBuff unchanged; returns false, sending nothing, when sending is off, when no frame
     * has been built since InitialPrepareBuffers, or when the link is missing or down.
     */
    boolean ReSendLastPaket(int delayMs) {
        if (!getSend() || mTLen == 0 || mService.mDeviceConnector == null || !mService.mDeviceConnector.isConnected())
            return false;
        Log.d(LOG_DATA, "resend: " + Utilites.prepareBytesToHex(mTBuff, mTLen));
        mEchoExpected = true;
        mService.mDeviceConnector.write(delayMs, mTBuff, mTLen);
        return true;
    }

    /**
     * Sends a mode-4 frame of len data bytes: the control word, and value at index.
     */
    void SendControlWord(byte controlHigh, byte controlLow, int index, byte value, int len) {
        // len must be at least 2 and greater than index; unset bytes stay 0, and value overwrites
        // a control byte when index is 0 or 1.
        byte[] data = new byte[len];
        data[0] = controlHigh;
        data[1] = controlLow;
        data[index] = value;
        sendPacket(Constants.PacketFuncCtrlIEFI, data, len, 0);
    }

    /**
     * Gathers bytes from the link into whole frames; drops bytes before ECU_ID, the echo of the
     * last sent frame and frames with a bad checksum.
     */
    synchronized void getPacket(byte[] chunk) {
        for (byte b : chunk) {
            // Bytes before a frame start are skipped only while no frame has begun.
            if (mRLen == 0 && (b & 0xFF) != Constants.ECU_ID) continue;
            mRBuff[mRLen++] = b;
            if (mRLen < 2) continue;
            // Total length from the count byte: count - 0x55 covers mode and data, plus ID, count
            // and checksum; e.g. 0x56 gives 4 bytes.
            int frameLen = (mRBuff[1] & 0xFF) - FRAME_BASE + 3;
            // A count byte under 0x56 leaves no room for a mode, so the gathered bytes are dropped
            // and the search for ECU_ID starts again.
            if (frameLen < 4) {
                mRLen = 0;
                continue;
            }
            if (mRLen < frameLen) continue;
            // Reset before any check so that a rejected frame never blocks the next one.
            mRLen = 0;
            if (isEcho(frameLen)) continue;
            int sum = 0;
            // Summing signed bytes gives the same low 8 bits as unsigned ones, since each differs
            // by a multiple of 256.
            for (int i = 0; i < frameLen; i++) sum += mRBuff[i];
            if ((sum & 0xFF) != 0) {
                Log.d(LOG_DATA, "bad checksum");
                continue;
            }
            // Passes the mode and the bytes between mode and checksum; for a 4-byte frame the data
            // is empty.
            onFrame(mRBuff[2], Arrays.copyOfRange(mRBuff, 3, frameLen - 1));
        }
    }

    /** Only once a sent frame: an answer may equal its request. */
    private boolean isEcho(int frameLen) {
        // Length and every byte must match mTBuff, so an answer of a different length is never
        // taken for the echo.
        if (!mEchoExpected || frameLen != mTLen) return false;
        for (int i = 0; i < frameLen; i++) if ((mRBuff[i] & 0xFF) != mTBuff[i]) return false;
        mEchoExpected = false;
        return true;
    }

    private void onFrame(byte mode, byte[] data) {
        switch (mode) {
            case Constants.PacketDataALDL:
                // a mode-1 request has no data: an echo of an earlier request is no answer
                if (mState == Constants.STATE_DIAGNOSTIC && data.length > 0) onDiagData(data);
                break;
            case Constants.PacketMemoryDump:
                if (mState == Constants.STATE_FIRMWARE_DOWNLOAD || mState == Constants.STATE_FLASH_DOWNLOAD)
                    onFlashBlock(data);
                break;
            case Constants.PacketFuncCtrlIEFI:
                // Any mode-4 frame that is not the echo counts as the reset being done.
                DataForAdapters.ErrorsSet.clear();
                LogSystem.logInFile(LOG_TAG, "ECU errors reset");
                // Shows the last frame's values and states again with no errors so the other tabs
                // keep their texts; nothing is shown before the first diagnostic frame.
                if (mLastValues != null && mService.mConsumer != null)
                    mService.mConsumer.onNewData(mLastValues, mLastStates, new ArrayList<String>());
                // Polling resumes only when diagnostics were left running.
                if (getSend() && mState == Constants.STATE_DIAGNOSTIC) {
                    setPaketType(Constants.PacketDataALDL);
                    sendPacket(Constants.PacketDataALDL, new byte[0], 0, 0);
                }
                break;
            case 0x39:
                // In upload state this answer starts the upload at StartReadAdr; the dialog is
                // posted to run on the main looper.
                if (mState != Constants.STATE_FIRMWARE_UPLOAD) break;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mService.mConsumer != null) mService.mConsumer.showRamEraseDialog();
                    }
                });
                mFlashAdr = Constants.StartReadAdr;
                sendUploadBlock();
                break;
            case Constants.PacketLoadRam:
                if (mState != Constants.STATE_FIRMWARE_UPLOAD || !getSend()) break;
                // Each PacketLoadRam answer confirms one block; e.g. the answer to the block at
                // StartReadAdr moves to StartReadAdr+64, and the upload ends once the offset
                // reaches mFlashArr's length.
                mFlashAdr += BLOCK_SIZE;
                if (mFlashAdr - Constants.StartReadAdr < mFlashArr.length) {
                    sendUploadBlock();
                } else {
                    LogSystem.logInFile(LOG_TAG, "Firmware uploaded: " + mFlashName);
                    showMessage("Прошивка загружена в ЭБУ");
                    setSend(false);
                }
                break;
        }
    }

    private void showMessage(final String message) {
        // Posting to the main looper runs the toast on the main thread, whatever thread delivered
        // the frame.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastMessages.showMessageLong(mService.getAppContext(), message);
            }
        });
    }

    private float formulaValue(FormulaType f, byte[] data) {
        // Reads one byte, or numbyte1 as the high and numbyte2 as the low byte; e.g. 0x03, 0x52
        // gives 3*256+82 = 850. 'H' keeps the raw number; other types give (raw - base) * scaling
        // + offset.
        int raw = data[f.numbyte1] & 0xFF;
        if (f.numbyte2 >= 0) raw = raw * 256 + (data[f.numbyte2] & 0xFF);
        if (f.type == 'H') return raw;
        return (raw - f.base) * f.scaling + f.offset;
    }

    private static String format(float value, int precision) {
        // Precision is the number of decimals, e.g. 2 turns 0.06 into "0.06"; the default locale
        // chooses the decimal sign.
        return String.format("%." + precision + "f", value);
    }

    /**
     * Mode-1 answer: parameters, fuel rows, state texts and errors go to the consumer and the
     * diagnostic log; then acceleration, and the next request while sending.
     */
    private void onDiagData(byte[] data) {
        int count = mFormula.FormulaCntr;
        // Formula texts come first, then seven fuel rows at count to count+6.
        String[] values = new String[count + 7];
        for (int i = 0; i < count; i++) {
            FormulaType f = mFormula.FormulaArr[i];
            float value = formulaValue(f, data);
            // Hex values are four digits when two bytes are used, otherwise two.
            values[i] = f.type == 'H' ? String.format(f.numbyte2 >= 0 ? "%04X" : "%02X", (int) value)
                    : format(value, f.precision);
        }

        // A missing speed or fuel formula (-1) counts as 0, so no distance is covered and no fuel
        // is used.
        float speed = mSpeedFormula >= 0 ? formulaValue(mFormula.FormulaArr[mSpeedFormula], data) : 0;
        float fuel = mFuelFormula >= 0 ? formulaValue(mFormula.FormulaArr[mFuelFormula], data) : 0;
        long now = SystemClock.elapsedRealtime();
        // Hours since the previous frame; e.g. 36 000 ms gives 0.01 h.
        float hours = mLastFrameTime == 0 ? 0 : (now - mLastFrameTime) / 3600000f;
        mLastFrameTime = now;
        // The fuel formula's value is a rate per hour: e.g. 6 over 0.01 h uses 0.06, and speed 60
        // adds 0.6 to the distance.
        float used = fuel * hours;
        mConsumption += used;
        mDistance += speed * hours;
        mTotalHours += hours;
        // Only the tank picked by setOktan is lowered.
        if (mOktan == Constants.PETROL) mRestFuel = Math.max(0, mRestFuel - used);
        else mRestGas = Math.max(0, mRestGas - used);
        float rest = mOktan == Constants.PETROL ? mRestFuel : mRestGas;
        float avgPerHour = mTotalHours > 0 ? mConsumption / mTotalHours : 0;
        float avgPer100 = mDistance > 0 ? mConsumption / mDistance * 100 : 0;
        // Rows are total used, current rate, average per hour, current use per 100 of distance,
        // average per 100, hours left (rest / average per hour) and distance left (rest / average
        // per 100 * 100). E.g. rest 49.94 with averages 6 per hour and 10 per 100 gives 8.3 and
        // 499.
        values[count] = format(mConsumption, 2);
        values[count + 1] = format(fuel, 2);
        values[count + 2] = format(avgPerHour, 2);
        values[count + 3] = format(speed > 0 ? fuel / speed * 100 : 0, 2);
        values[count + 4] = format(avgPer100, 2);
        values[count + 5] = format(avgPerHour > 0 ? rest / avgPerHour : 0, 1);
        values[count + 6] = format(avgPer100 > 0 ? rest / avgPer100 * 100 : 0, 0);

        String[] states = new String[mStateBytes.StateBytesCntr];
        ArrayList<String> errors = new ArrayList<>();
        for (int i = 0; i < states.length; i++) {
            StateBytesType s = mStateBytes.StateByteArr[i];
            // A state is set when any bit of its mask is set in its byte; a set 'E' state is also
            // listed by name as an error.
            boolean set = (data[s.numbyte] & s.mask) != 0;
            states[i] = set ? s.yes : s.no;
            if (set && s.type == 'E') errors.add(s.name);
        }

        // Kept for the error-reset branch of onFrame.
        mLastValues = values;
        mLastStates = states;
        if (mService.mConsumer != null) mService.mConsumer.onNewData(values, states, errors);

        // Each line is the time followed by every value, fuel rows included; it is flushed per
        // frame so the file is complete if the app stops.
        if (mDiagWriter != null) {
            StringBuilder line = new StringBuilder(String.valueOf(Utilites.GetCurrDateTime()));
            for (String value : values) line.append(';').append(value);
            try {
                mDiagWriter.write(line.append("\r\n").toString());
                mDiagWriter.flush();
            } catch (IOException e) {
                LogSystem.logInFile(LOG_TAG, "Diag file write error: " + e.toString());
            }
        }

        if (mAcceleration) acceleration(speed, now);

        // The next request goes out from here only while sending and mode-1 polling, so turning
        // sending off ends the chain after this answer.
        if (getSend() && mPaketType == Constants.PacketDataALDL)
            sendPacket(Constants.PacketDataALDL, new byte[0], 0, 0);
    }

    /**
     * Times the run from the last frame at or below min speed to max speed.
     */
    private void acceleration(float speed, long now) {
        // While not running, every frame at or below min speed rearms the timer and moves the
        // start to that frame, so time counts from the last such frame; the first frame above min
        // after that starts the run.
        if (!mAccRun) {
            if (speed <= mMinSpeed) {
                mAccReady = true;
                mAccStartTime = now;
                return;
            }
            if (!mAccReady) return;
            mAccRun = true;
        }
        // Reaching max stops the run, but this frame's time is still shown; later frames above min
        // do nothing until the speed falls to min again. E.g. with min 0 and max 100, 50 after 5 s
        // shows 5.0, and the 100 frame's time then stays.
        if (speed >= mMaxSpeed) {
            mAccRun = false;
            mAccReady = false;
        }
        if (mService.mConsumer != null)
            mService.mConsumer.setTextAcc(format((now - mAccStartTime) / 1000f, 1), format(speed, 0));
    }

    void setMinSpeed(int speed) {
        mMinSpeed = speed;
    }

    void setMaxSpeed(int speed) {
        mMaxSpeed = speed;
    }

    void setAcceleration(boolean acceleration) {
        mAcceleration = acceleration;
    }

    void setAccRun(boolean run) {
        // Also disarms, so a new run needs a fresh frame at or below min speed.
        mAccRun = run;
        mAccReady = false;
    }

    float getRestFuel() {
        return mRestFuel;
    }

    float getRestGas() {
        return mRestGas;
    }

    void addToRestFuel(float litres) {
        mRestFuel += litres;
    }

    void addToRestGas(float litres) {
        mRestGas += litres;
    }

    /**
     * Prepares saving from startAdr to the end of memory, into a file named after name.
     */
    void PrepareFlashArr(int startAdr, String name) {
        mFlashStartAdr = startAdr;
        mFlashAdr = startAdr;
        mFlashName = name;
        // The end address is inclusive, hence the +1.
        mFlashArr = new byte[Constants.EndReadAdr + 1 - startAdr];
    }

    private void onFlashBlock(byte[] data) {
        if (!getSend()) return;
        // Offset of this block in the image, taken from the address that was asked for.
        int offset = mFlashAdr - mFlashStartAdr;
        // Copies at most one block and never past the array's end, so a short answer or a last
        // partial block is clipped.
        System.arraycopy(data, 0, mFlashArr, offset, Math.min(BLOCK_SIZE, Math.min(data.length, mFlashArr.length - offset)));
        // Block number shown as progress; e.g. offset 128 is block 2.
        int block = offset / BLOCK_SIZE;
        mFlashAdr += BLOCK_SIZE;
        if (mService.mConsumer != null) mService.mConsumer.setTextPD(block);
        if (mFlashAdr - mFlashStartAdr < mFlashArr.length) {
            // The next address is sent high byte first, then low byte.
            sendPacket(Constants.PacketMemoryDump, new byte[]{(byte) (mFlashAdr >> 8), (byte) mFlashAdr}, 2, 0);
            return;
        }
        File file = new File(getDir(Constants.DIR_SAVEDFIRMWARE), mFlashName + "_" + Utilites.GetCurrDate() + ".bin");
        String message;
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(mFlashArr);
            out.close();
            message = "Сохранено: " + file.getName();
        } catch (IOException e) {
            message = "Ошибка записи файла " + file.getName();
        }
        // Whether the write worked or failed, the result is logged and shown and sending stops.
        LogSystem.logInFile(LOG_TAG, message);
        showMessage(message);
        setSend(false);
    }

    /**
     * Reads DelcoSuite/ForWritingFirmware/<name>; false unless it is BinSize bytes.
     */
    boolean prepareToUploadingFirmware(String name) {
        File file = new File(getDir(Constants.DIR_FORWRITINGFIRMWARE), name);
        // Only a file of exactly BinSize bytes is taken; anything else leaves mFlashArr untouched.
        if (file.length() != Constants.BinSize) {
            LogSystem.logInFile(LOG_TAG, "Wrong firmware size: " + name);
            return false;
        }
        mFlashArr = new byte[Constants.BinSize];
        try {
            FileInputStream in = new FileInputStream(file);
            int n = 0;
            while (n < mFlashArr.length) n += in.read(mFlashArr, n, mFlashArr.length - n);
            in.close();
        } catch (IOException e) {
            LogSystem.logInFile(LOG_TAG, "Firmware read error: " + e.toString());
            return false;
        }
        mFlashName = name;
        return true;
    }

    private void sendUploadBlock() {
        // The data is the two address bytes, high first, then one 64-byte block; mFlashArr must
        // hold 64 bytes from this offset.
        byte[] data = new byte[BLOCK_SIZE + 2];
        data[0] = (byte) (mFlashAdr >> 8);
        data[1] = (byte) mFlashAdr;
        System.arraycopy(mFlashArr, mFlashAdr - Constants.StartReadAdr, data, 2, BLOCK_SIZE);
        setPaketType(Constants.PacketLoadRam);
        sendPacket(Constants.PacketLoadRam, data, data.length, 0);
    }

    static String[] getFirmwareFileNames() {
        // Lists all files in the folder, sorted, with no name filter; the array is empty when the
        // folder cannot be listed.
        String[] names = getDir(Constants.DIR_FORWRITINGFIRMWARE).list();
        if (names == null) return new String[0];
        Arrays.sort(names);
        return names;
    }
}
