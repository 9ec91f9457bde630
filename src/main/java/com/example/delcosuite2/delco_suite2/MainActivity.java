/*
 * Runs the main screen of a diagnostics app that works through a background MainService. onCreate
 * checks the storage permission, CreateActivity builds the service intent and connection, and
 * onStart or the permission callback binds it. Once bound, onServiceConnected registers this
 * activity as the service's consumer and links the overlay views. It then either builds the three
 * list adapters and the view pager, or shows an error toast and finishes. The UI-updating
 * callbacks from the service post their work through runOnUiThread, while menu items and button
 * handlers forward user commands to the service and its aldl object.
 */
package com.example.delcosuite2.delco_suite2;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the service's consumer interface and two dialog listener interfaces, so the service,
 * the device dialog and the firmware dialog all call back into this activity.
 */
public class MainActivity extends FragmentActivity
        implements MainService.DataConsumer,
        NoticeDialogFragment.NoticeDialogListener,
        FirmwareDialogFragment.FirmwareDialogListener {

    /**
     * Created in CreateViewPager only when the service reports no SD or device error.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    /**
     * Null until the first onServiceConnected; onStop only unregisters, so later binds reuse the
     * same object.
     */
    private MainService mMainService;
    ServiceConnection mServiceConnection;
    Intent mDeviceServiceIntent;
    /**
     * True between onServiceConnected and an unbind; onStop, finish_app and CreateViewPager check
     * or clear it so unbindService is not called twice.
     */
    boolean mDeviceBound = false;

    /**
     * Set in onCreateOptionsMenu and null before then, which setDevIcon checks.
     */
    Menu mMainMenu;
    /**
     * Zero means no device chosen; OnNoticeDialogPositiveClick stores the choice from the dialog.
     */
    int mCurrentDev = 0;
    /**
     * Overlay whose visibility decides, in onNewData, whether one value or the whole lists get
     * refreshed.
     */
    public View mViewParameter;// full window
    private View mViewTank;
    private TextView mTextViewTankName;
    private EditText mTextTankRest;
    private EditText mTextTankAdd;
    /**
     * Set by the two load menu items just before mViewTank is shown.
     */
    private char ChosenTank; // transfer value of chosen tank
    private View mViewAcc;
    private EditText mTextMinSpeed;
    private EditText mTextMaxSpeed;
    private TextView mTextViewAcc;
    private TextView mTextViewAccSpeed;

    public TextView mTextViewParameterName;
    public TextView mTextViewParameterValue;
    /**
     * Time of the last back press in milliseconds; it starts at 0, so the first press only shows
     * the toast.
     */
    private static long mBackPressed;// for protection against incorrect exit

    /**
     * Backed by the maps in the DataForAdapters lists; onNewData writes new values into those maps
     * in place.
     */
    SimpleAdapter mDataAdapter;
    SimpleAdapter mStateBytesAdapter;
    SimpleAdapter mErrorsAdapter;

    @Override
    public void hideViewForParametr(){
        // Relies on LinkViews having filled the three view fields; called from CreateViewPager and
        // by the service.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mViewParameter.setVisibility(View.GONE);// hides full window parameter
                mViewAcc.setVisibility(View.GONE);
                mViewTank.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Created lazily in showProgressDialogDownload and reused for later transfers.
     */
    ProgressDialog mProgressDialogDownload;// opens a dialog with a progress bar to upload/download the firmware

    // ---------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LogSystem.setDebugLogging(true);
        LogSystem.logInFile("myLogs", "onCreate()");
        // With the permission already held, setup runs now; otherwise it runs from
        // onRequestPermissionsResult once the user grants it.
        if (checkPermissions()) {
            CreateActivity();
        }
        else{
            // The request code must match the check in onRequestPermissionsResult.
            String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, PERMISSIONS, Constants.PERMISSION_WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Builds the service intent and connection and starts the service, but does not bind; the
     * caller binds (onStart, or onRequestPermissionsResult right after this call).
     */
    protected void CreateActivity() {
        LogSystem.setDebugLogging(true);
        LogSystem.logInFile("myLogs", "onCreate()");

        mDeviceServiceIntent = new Intent(this, MainService.class);
        // connection to the background service
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d("myLogs", "MainActivity: onServiceConnected");
                // On a rebind the service object from the first connection is kept.
                if (mMainService == null) {
                    mMainService = ((MainService.MyBinder) service).getService();
                }
                mMainService.registerConsumer(MainActivity.this);// register for notifications
                mDeviceBound = true;
                // The overlay fields must be linked before CreateViewPager, which hides them
                // through hideViewForParametr.
                LinkViews();
                // 0 means no device is chosen yet, so the service is asked to check for one.
                // Checked before CreateViewPager, which shows a device error.
                mCurrentDev = mMainService.GetCurrentDevice();

                if (mCurrentDev == 0) mMainService.CheckDevice();
                CreateViewPager();

                // update menu
                invalidateOptionsMenu();

                // restore the progress dialog if a download is still running
                if (mMainService.aldl.getPaketType() == Constants.PacketMemoryDump) {
                    // A still-running transfer reopens the dialog; the stored
                    // ProgressDialogDownloadValue becomes its maximum and so also picks its title.
                    if (mMainService.aldl.getSend()) {
                        showProgressDialogDownload(mMainService.ProgressDialogDownloadValue);
                    } else {
                        dismissProgressDialogDownload();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d("myLogs", "MainActivity: onServiceDisconnected");
                // Only the flag is cleared; mMainService stays set.
                mDeviceBound = false;
            }
        };
        // start the service so that it keeps running when the activity unbinds
        startService(mDeviceServiceIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("myLogs", "MainActivity: onStart");
        // The intent and connection exist only after CreateActivity, which runs only with the
        // permission, so the same check guards the bind.
        if (checkPermissions()) {
            bindService(mDeviceServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("myLogs", "MainActivity: onStop");
        // Not bound when the permission is still missing or CreateViewPager has already unbound
        // after an error.
        if (!mDeviceBound)
            return;
        unbindService(mServiceConnection);
        // The consumer registration is renewed on the next onServiceConnected.
        mMainService.unregisterConsumer();
        mDeviceBound = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMainService != null) {
            // Runs on every resume, so settings changed in PrefActivity reach aldl once the user
            // comes back.
            mMainService.aldl.getPrefs(mMainService.prefs);// get settings
        }
        Log.d("myLogs", "MainActivity: onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("myLogs", "MainActivity: onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("myLogs", "MainActivity: onDestroy");
        // close the dialog window to upload/download the firmware
        if (mProgressDialogDownload != null) {
            // Dismissed so the dialog is not left attached to the window of a destroyed activity.
            mProgressDialogDownload.dismiss();
        }
    }

    /**
     * Shuts the service down for good: its own stop routine, an unbind if bound, then stopService;
     * with no connected service it does nothing, and the callers still close the activity.
     */
    public void finish_app() {

        if (mMainService == null) return;
        mMainService.onStopService();
        if (mDeviceBound) {
            unbindService(mServiceConnection);
            mDeviceBound = false;
        }
        stopService(mDeviceServiceIntent);
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 10000 ms followed by one at 11500 ms gives 12000 > 11500 and exits;
        // a second press at 13000 ms only shows the toast again.
        if (mBackPressed + 2000 > System.currentTimeMillis()) {
            finish_app();
            super.onBackPressed();
        } else Toast.makeText(getBaseContext(), getResources().getString(R.string.on_exit_action), Toast.LENGTH_SHORT).show();
        // Updated on both paths, so each press opens a new two-second window.
        mBackPressed = System.currentTimeMillis();
    }

    /**
     * The order matters: parse the .dcfg file, fill the DataForAdapters lists, and only then wrap
     * those lists in adapters and attach the pager.
     */
    public void CreateViewPager() {
        Log.d("myLogs", "MainActivity: onServiceConnected -  создаем листалку");
        if (!mMainService.ErrorSD && !mMainService.ErrorDevice) {// no mistakes - create listing
            // Overlays left over from a previous screen are hidden so the lists show.
            hideViewForParametr();
            mMainService.aldl.parseDcfgFileFromPrefs(mMainService.prefs);// read the .dcfg file named in the settings
            mMainService.aldl.fillDataForAdapters();// fill the arrays for adapters

            // Create Adapters
            mDataAdapter = new SimpleAdapter(this, DataForAdapters.DataList, R.layout.item_data, DataForAdapters.FROM,
                    DataForAdapters.TO);
            mStateBytesAdapter = new SimpleAdapter(this, DataForAdapters.StateByteList, R.layout.item_statebytes, DataForAdapters.FROM,
                    DataForAdapters.TO);
            mErrorsAdapter = new SimpleAdapter(this, DataForAdapters.ErrorsList, R.layout.item_errors, DataForAdapters.FROM_ERRORS,
                    DataForAdapters.TO_ERRORS);

            // The pager adapter gets this activity, which owns the three SimpleAdapters.
            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), this);

            mViewPager = (ViewPager) findViewById(R.id.pager);
            mViewPager.setAdapter(mSectionsPagerAdapter);
        } else {
            if (mMainService.ErrorSD)
                Toast.makeText(MainActivity.this, R.string.error_sd, Toast.LENGTH_LONG).show();
            else Toast.makeText(MainActivity.this, R.string.error_dev, Toast.LENGTH_LONG).show();

            // Unbinds here and clears the flag so the onStop that follows finish skips a second
            // unbind.
            unbindService(mServiceConnection);
            mDeviceBound = false;
            stopService(mDeviceServiceIntent);
            finish();
        }
    }

    // ******************************************************
    public void LinkViews() {
        // *********** one parameter window
        mViewParameter = findViewById(R.id.view_for_single_parametr);
        // These fields stay null until the first onServiceConnected; the overlay handlers and
        // onNewData use them.
        mTextViewParameterName = (TextView) findViewById(R.id.parametr_name);
        mTextViewParameterValue = (TextView) findViewById(R.id.parametr_value);
        // *********** add/remove fuel window
        mViewTank = findViewById(R.id.view_for_tank);
        mTextViewTankName = (TextView) findViewById(R.id.tank_name);
        mTextTankRest = (EditText) findViewById(R.id.editTankRest);
        mTextTankAdd = (EditText) findViewById(R.id.editTankAdd);
        // *********** Acceleration window
        mViewAcc = findViewById(R.id.view_for_acceleration);
        mTextMinSpeed = (EditText) findViewById(R.id.editMinSpeed);
        mTextMaxSpeed = (EditText) findViewById(R.id.editMaxSpeed);
        mTextViewAcc = (TextView) findViewById(R.id.textViewAcc);
        mTextViewAccSpeed = (TextView) findViewById(R.id.textViewAccSpeed);
    }


    // *********** Menu *******************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // to create a menu
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept for setDevIcon and prepareMainMenu, which run outside the menu callbacks.
        mMainMenu = menu;
        return true;
    }

    // invoked during the creation and update of menus in the process
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
       // update menu
        prepareMenu(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    private void prepareMenu(Menu menu){
        // Starts true so settings stay usable before the service is bound.
        boolean enabled = true;
        setDevIcon();
        if (mMainService != null) {// the service may not be bound yet
            // While aldl is sending, scan, settings and the device items are disabled.
            enabled = !mMainService.aldl.getSend();

            menu.findItem(R.id.action_scan).setEnabled(enabled);

            switch (mMainService.GetCurrentDevice()) {
                case Constants.UseBT:
                    menu.findItem(R.id.action_scan).setVisible(true);
                    break;
                case Constants.UseUSB:
                    menu.findItem(R.id.action_scan).setVisible(false);// to remove the possibility of reselecting the USB
                    break;
                default:
                    // Any device other than Bluetooth hides scan.
                    menu.findItem(R.id.action_scan).setVisible(false);
            }
        }

        menu.findItem(R.id.action_settings).setEnabled(enabled);
        // to define the activity launch
        menu.findItem(R.id.action_settings).setIntent(new Intent(this, PrefActivity.class));

        // Example: bound, not sending, connector not connected, so settings are enabled and the
        // five device items are disabled; with no service or no connector, the items stay enabled.
        if (enabled) {
            if (mMainService != null && mMainService.mDeviceConnector != null)
                enabled = mMainService.mDeviceConnector.isConnected();
        } else enabled = false;

        menu.findItem(R.id.action_diagnostics).setEnabled(enabled);
        menu.findItem(R.id.action_save_firmware).setEnabled(enabled);
        menu.findItem(R.id.action_save_flash).setEnabled(enabled);
        menu.findItem(R.id.action_upload_flash).setEnabled(enabled);
        menu.findItem(R.id.action_reset_errors).setEnabled(enabled);
    }

    @Override
    public void prepareMainMenu() {// set the state of the menu items corresponding to the state of the connection
        Log.d("myLogs", "prepareMainMenu()");
        // The stored menu is passed; setDevIcon is refreshed as part of prepareMenu.
        prepareMenu(mMainMenu);
    }

    @Override
    public void setDevIcon() { // display the icon of the current device on the loaded menu
        // Skipped until the menu exists and the service has a connector.
        if (mMainMenu != null && mMainService != null && mMainService.mDeviceConnector != null) {
            switch (mMainService.GetCurrentDevice()) {
                case Constants.UseBT:
                    if (mMainService.mDeviceConnector.isEnabled()) {// Bluetooth is on
                        mMainMenu.findItem(R.id.action_bt).setIcon(R.drawable.bt_on);
                    } else {
                        mMainMenu.findItem(R.id.action_bt).setIcon(R.drawable.bt_off);
                    }
                    break;
                case Constants.UseUSB:
                    if (mMainService.mDeviceConnector.isEnabled()) {// USB is on
                        mMainMenu.findItem(R.id.action_bt).setIcon(R.drawable.usb_on);
                    } else {
                        mMainMenu.findItem(R.id.action_bt).setIcon(R.drawable.usb_off);
                    }
                    break;
                default:
                    // Any other device value shows the Bluetooth off icon.
                    mMainMenu.findItem(R.id.action_bt).setIcon(R.drawable.bt_off);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without the storage permission no service is bound; then only exit and settings act.
        if (mMainService == null && item.getItemId() != R.id.action_exit)
            return super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.action_exit:
                // exit
                finish_app();
                // finish runs even when finish_app returned early because there was no service.
                finish();
                break;
            case R.id.action_diagnostics:
                // start diagnostics
                if (mMainService.mDeviceConnector != null)
                    mMainService.startDiag();
                // Returning true marks the item handled, so the superclass is not consulted.
                return true;
            case R.id.action_cancel:
                // stop diagnostics
                mMainService.stopDiag();
                return true;
            case R.id.action_bt:
                // enable the device
                if (mMainService.mDeviceConnector != null)
                    mMainService.mDeviceConnector.enable();
                return true;
            case R.id.action_scan:
                // scanning for Bluetooth devices
                if (mMainService.mDeviceConnector != null)
                    mMainService.mDeviceConnector.scan();
                return true;
            case R.id.action_mode:
                // Consumed without any action.
                return true;
            case R.id.action_upload_flash:
                // upload firmware
                if (mMainService.mDeviceConnector != null) {
                    showFirmwareDialog();
                }
                return true;
            case R.id.action_save_firmware:
                // To save a firmware
                if (mMainService.mDeviceConnector != null) {
                    mMainService.startSavingFirmware();
                    // The progress maximum; showProgressDialogDownload also uses it to pick the
                    // firmware title. Any other value gets the flash title.
                    showProgressDialogDownload(Constants.STATE_PROGRES_DIALOG_FIRMWARE);
                }
                return true;
            case R.id.action_save_flash:
                // To save the flash
                if (mMainService.mDeviceConnector != null) {
                    mMainService.startSavingFlash();
                    showProgressDialogDownload(Constants.STATE_PROGRES_DIALOG_FLASH);
                }
                return true;
            case R.id.action_loadpetrol:
                // Fills the tank overlay with the current fuel rest before showing it.
                mTextViewTankName.setText(R.string.load_tank_b);
                mTextTankRest.setText(String.valueOf(mMainService.aldl.getRestFuel()));
                // Remembered for buttonTankAdd_Click. Only PETROL goes to fuel, and any other value
                // goes to gas.
                ChosenTank = Constants.PETROL;
                mViewTank.setVisibility(View.VISIBLE);
                return true;
            case R.id.action_loadgas:
                mTextViewTankName.setText(R.string.load_tank_g);
                mTextTankRest.setText(String.valueOf(mMainService.aldl.getRestGas()));
                ChosenTank = Constants.GAS;
                mViewTank.setVisibility(View.VISIBLE);
                return true;
            case R.id.action_mech:
                // Consumed without any action.
                return true;
            case R.id.action_reset_errors:
                // clear errors
                if (mMainService.mDeviceConnector != null)
                    mMainService.clearECUErrors();
                return true;
            case R.id.action_acceleration:
                // Clears the previous result so the overlay opens showing 0 and no speed.
                mTextViewAcc.setText("0");
                mTextViewAccSpeed.setText("");
                mViewAcc.setVisibility(View.VISIBLE);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void OnClickViewParametr(View v){
        mViewParameter.setVisibility(View.GONE);// убрать подробное окно с параметром
        // An empty type matches neither "F" nor "B" in onNewData.
        DataForAdapters.ParametrType="";
    }

    public void buttonTankAdd_Click(View v){
        String TankAdd = mTextTankAdd.getText().toString();
        // ********** add fuel to the chosen tank ********************
        if (TankAdd.length() !=0) {
            if (ChosenTank == Constants.PETROL) {// add fuel
                mMainService.aldl.addToRestFuel(Float.parseFloat(TankAdd));
            } else {
                mMainService.aldl.addToRestGas(Float.parseFloat(TankAdd));
            }
        }
        // Closed whether or not an amount was added.
        mViewTank.setVisibility(View.GONE);
    }


    public void buttonTankCancel_Click(View v){
        // hide the gas changer
        mViewTank.setVisibility(View.GONE);
    }

    /**
     * Example: min "40", max "100" saves 40 and 100 and restarts the measurement; an empty or
     * non-numeric field counts as 0, so both empty gives 0 and 0, max is not greater, and both
     * fields are cleared.
     */
    public void buttonAccSet_Click(View v){
        int min;
        int max;
        try {
            min = Integer.parseInt(mTextMinSpeed.getText().toString());
        } catch (NumberFormatException e) {
            min = 0;
        }
        try {
            max = Integer.parseInt(mTextMaxSpeed.getText().toString());
        } catch (NumberFormatException e) {
            max = 0;
        }
        if (max > min) {
            //*********** save acceleration settings
            mMainService.aldl.setMinSpeed(min);
            mMainService.aldl.setMaxSpeed(max);
            mMainService.aldl.setAcceleration(true);// start acceleration
            //******************************************************
            mTextViewAcc.setText("0");
            mTextViewAccSpeed.setText("");
            mMainService.aldl.setAccRun(false);// stop acceleration and start it from the beginning
        } else {
            mTextMinSpeed.setText("");
            mTextMaxSpeed.setText("");
        }
        // The keyboard is hidden on both paths.
        hideKeyboard(v);

    }

    public void buttonAccClear_Click(View v){
        mMainService.aldl.setAcceleration(false);// stop acccelerating
        mViewAcc.setVisibility(View.GONE);
        hideKeyboard(v);
    }

    public void hideKeyboard(View v) {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // hide the keyboard on the current activity
        if (inputManager != null) {
            // The window token of the clicked view identifies the window whose keyboard is closed.
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void showDialogChooseDevice() {
        // Any earlier dialog with the same tag is removed in the same transaction, so only one
        // copy is shown.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(Constants.NoticeDialogFragment);
        if (prev != null) {
            ft.remove(prev);
        }
        // will be able to use getFragmentManager().popBackStack()
        ft.addToBackStack(null);
        // Create and show the dialog.
        DialogFragment newFragment = NoticeDialogFragment.newInstance();
        // protect against closing the dialog box with a click
        newFragment.setCancelable(false);
        newFragment.show(ft, Constants.NoticeDialogFragment);
    }

    @Override
    public void OnNoticeDialogPositiveClick(DialogFragment dialog, int dev) {
        // The value is stored either way, but only a positive device number starts work in the
        // service.
        mCurrentDev = dev;
        if (mCurrentDev > 0)
            mMainService.StartWork(mCurrentDev);
    }

    @Override
    public void OnNoticeDialogNegativeClick(DialogFragment dialog) {

    }

    public void showProgressDialogDownload(int Max) {
        // The dialog is created once; each call sets its title and maximum from Max.
        if (mProgressDialogDownload == null) {
            mProgressDialogDownload = new ProgressDialog(this);
            mProgressDialogDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// horizontal progress bar
            // The single button is the positive slot with a cancel label; it stops the transfer in
            // the service before closing.
            mProgressDialogDownload.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.pd_button_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If you have pressed Cancel:
                            mMainService.stopSavingFirmwareFlash();
                            mProgressDialogDownload.dismiss();
                        }
                    });
            // The dialog cannot be dismissed by back or an outside tap, only by the button or by
            // setTextPD.
            mProgressDialogDownload.setCancelable(false);
        }
        if (Max == Constants.STATE_PROGRES_DIALOG_FIRMWARE)
            mProgressDialogDownload.setTitle(R.string.pd_title_save_firmware);
        else
            mProgressDialogDownload.setTitle(R.string.pd_title_save_flash);
        // The maximum is the bound setTextPD compares progress against.
        mProgressDialogDownload.setMax(Max);
        mProgressDialogDownload.show();
    }

    public void dismissProgressDialogDownload() {
        // Safe to call before any dialog has been created.
        if (mProgressDialogDownload != null)
            mProgressDialogDownload.dismiss();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result is ignored for both request codes.
        if (data == null)
            return;
        if (requestCode == 384) {// if the choice has been made
            if (resultCode == Activity.RESULT_OK) {
                Log.d("myLogs", "Trying to connect");
            }
            // connect is called with the returned data whatever the result code was.
            mMainService.mDeviceConnector.connect(data);

        } else if (requestCode == 385) {// if Bluetooth is enabled
            if (resultCode == Activity.RESULT_OK) {
                mMainService.mDeviceConnector.scan();
            }
        }
    }

    @Override
    public void onNewData(String data) {
        // The single-string variant only logs.
        Log.d("myLogs", "onNewData: " + data);
    }

    // ==== callback-method for first window ===============================================================
    @Override
    public void onNewData(String[] data, String[] statebytes, ArrayList<String> errors_list) {
        // Called by the service with fresh readings; all view work is posted to the UI thread.
        runOnUiThread(new Runnable() {// execute in main UI thread
            @Override
            public void run() {
                // **************** if enabled for display in the window ******************************************************
                if (mViewParameter.getVisibility() == View.VISIBLE) {
                    // ParametrPosition indexes the full incoming array, hidden entries included.
                    if (DataForAdapters.ParametrType.equals("F")) {// F
                        mTextViewParameterValue.setText(data[DataForAdapters.ParametrPosition]);
                    } else if (DataForAdapters.ParametrType.equals("B")) {// B
                        mTextViewParameterValue.setText(statebytes[DataForAdapters.ParametrPosition]);
                    }
                }
                // *************************************************************************************************
                else {
                    // copy the visible values into the adapter items
                    int j = 0;
                    for (int i = 0; i < DataForAdapters.ParamHideArr.length; i++) {// for the incoming data
                        if (DataForAdapters.ParamHideArr[i] == 0) {// is not hidden
                            ((Map<String, String>) mDataAdapter.getItem(j)).put(DataForAdapters.ATTRIBUTE_DATA_VALUE, data[i]);
                            j++;
                        }
                    }
                    // The maps were changed in place, so the list must be told to redraw.
                    mDataAdapter.notifyDataSetChanged();
                    //================================================================
                    j = 0;
                    for (int i = 0; i < DataForAdapters.StateByteHideArr.length; i++) {// for the incoming data
                        if (DataForAdapters.StateByteHideArr[i] == 0) {// is not hidden
                            ((Map<String, String>) mStateBytesAdapter.getItem(j)).put(DataForAdapters.ATTRIBUTE_DATA_VALUE, statebytes[i]);
                            j++;
                        }
                    }
                    mStateBytesAdapter.notifyDataSetChanged();
                    //================================================================
                    DataForAdapters.ErrorsList.clear();
                    for (int i = 0; i < errors_list.size(); i++) {
                        DataForAdapters.ErrorsSet.add(errors_list.get(i));
                    }
                    for (String key : DataForAdapters.ErrorsSet) {
                        Map<String, String> m;
                        m = new HashMap<String, String>();
                        m.put(DataForAdapters.ATTRIBUTE_DATA_NAME, key);
                        DataForAdapters.ErrorsList.add(m);
                    }
                    // Redraws the errors list from the rebuilt ErrorsList.
                    mErrorsAdapter.notifyDataSetChanged();
                }
            }
        });
    }
//===========================================================================================

    // to set the progress bar dialog window
    @Override
    public void setTextPD(int val) {
        // Progress reports arrive from the service and are applied on the UI thread.
        runOnUiThread(new Runnable() {// run in main UI thread
            @Override
            public void run() {
                // only while the dialog is showing
                if (mProgressDialogDownload != null && mProgressDialogDownload.isShowing()) {
                    // Example: with a maximum of 100, a value of 99 moves the bar and 100 closes
                    // the dialog.
                    if (val < mProgressDialogDownload.getMax()) {
                        mProgressDialogDownload.setProgress(val);
                    } else {
                        mProgressDialogDownload.dismiss();
                    }
                }
            }
        });
    }

    //================================================================================
    @Override
    public void setTextAcc(String word1, String word2) {// get the string variables for acceleration from the service
        // Shows the two acceleration strings the service sends while a measurement runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextViewAcc.setText(word1);
                mTextViewAccSpeed.setText(word2);
            }
        });
    }

    //******** Firmware Dialogue**********************************************
    public void showFirmwareDialog() {
        // Follows the same remove, back stack and show pattern as showDialogChooseDevice, under
        // its own tag.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(Constants.FirmwareDialogFragment);
        if (prev != null) {
            ft.remove(prev);
        }
        // will be able to use getFragmentManager().popBackStack()
        ft.addToBackStack(null);
        // Create and show the dialog.
        DialogFragment newFragment = FirmwareDialogFragment.newInstance();
        newFragment.setCancelable(false); // protect against closing the dialog box with a click
        newFragment.show(ft, Constants.FirmwareDialogFragment);
    }


    @Override
    public void OnFirmwareDialogPositiveClick(DialogFragment dialog, String hex_name) {
        // The chosen hex file name is passed on only when the service has a connector.
        if (mMainService.mDeviceConnector != null)
            mMainService.startUploadingFirmware(hex_name);
    }

    @Override
    public void OnFirmwareDialogNegativeClick(DialogFragment dialog) {

    }

    //******** RAM erase dialog *****************************
    @Override
    public void showRamEraseDialog(){
        // Follows the same pattern for the RAM erase dialog, called by the service.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(Constants.RamEraseDialogFragment);
        if (prev != null) {
            ft.remove(prev);
        }
        // will be able to use getFragmentManager().popBackStack()
        ft.addToBackStack(null);
        // Create and show the dialog.
        DialogFragment newFragment = RamEraseDialogFragment.newInstance();
        newFragment.setCancelable(false); // protect against closing the dialog box with a click
        newFragment.show(ft, Constants.RamEraseDialogFragment);
    }
//    ======================================================
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // onStart already ran without binding, so after a grant the setup and bind happen here;
        // after a denial nothing is bound and most menu items return early.
        if (requestCode == Constants.PERMISSION_WRITE_EXTERNAL_STORAGE && grantResults.length ==1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {// the storage permission has been granted
            CreateActivity();
            bindService(mDeviceServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        }
    }

    public boolean checkPermissions() {
        // The same check gates setup in onCreate and binding in onStart.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
