/*
 * Tests how MainActivity and MainService choose and open the ALDL link. With USB and Bluetooth
 * both present the user gets a chooser; with only USB, the service picks it alone. A Bluetooth
 * device picked in the library's DeviceList connects even while the activity is stopped.
 * Diagnostics are checked by waiting until row 0 of DataForAdapters.DataList shows 850, the ECU's
 * rpm. Each test builds its own Host, which tearDown closes before restoring Bluetooth support for
 * later tests.
 */
package com.example.delcosuite2.delco_suite2;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowUsbManager;

import app.akexorcist.bluetotohspp.library.DeviceList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing the link, Bluetooth, USB. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    private Host host;

    @After
    public void tearDown() {
        if (host != null) host.close();
        // Bluetooth support is static shadow state. Turning it back on keeps a test that disabled
        // it from affecting the next test.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
    }

    private static String value(int row) {
        // Reads the shown value of a parameter row from the shared static list that the screen's
        // rows are built from.
        return (String) DataForAdapters.DataList.get(row).get("value");
    }

    /** As on a phone: no connection to a device that the user has not permitted. */
    @Implements(UsbManager.class)
    public static class PermittingUsbManager extends ShadowUsbManager {
        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // Returns null for a device that lacks permission, so the app cannot open USB before
            // the grant further down.
            return hasPermission(device) ? super.openDevice(device) : null;
        }
    }

    @Test
    @Config(shadows = PermittingUsbManager.class)
    public void bothLinksShowTheChooserUsbOpensOncePermittedAndAloneRunsDiagnostics() {
        host = new Host().usb().bluetooth();
        UsbManager manager = (UsbManager) host.service.getSystemService(Context.USB_SERVICE);
        UsbDevice device = manager.getDeviceList().values().iterator().next();
        // Permission is revoked before launch so that the app's first attempt to open USB fails.
        shadowOf(manager).revokePermission(device, host.service.getPackageName());
        host.launch();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.activity.getString(R.string.dialog_choosedev), shadowOf(chooser).getTitle());
        // Row 1 picks USB, which GetCurrentDevice reports as 2 afterwards.
        chooser.getListView().setItemChecked(1, true);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(2, host.service.GetCurrentDevice());
        assertFalse(host.service.mDeviceConnector.isConnected());
        // the user grants the permission that the app asked for
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        // The broadcast plays the system's reply to the app's permission request. The device is
        // permitted in the manager just before it, because openDevice checks that.
        host.activity.sendBroadcast(new Intent("com.example.delcosuite2.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        Host.idle();
        assertTrue(host.service.mDeviceConnector.isConnected());
        // Choosing Bluetooth drops the open USB connection.
        host.select(R.id.action_bt);
        assertFalse(host.service.mDeviceConnector.isConnected());
        host.close();

        // Without Bluetooth, USB is the only link, so no chooser appears and device 2 is set at
        // launch. run_diag is stored before launch, so diagnostics start once attachUsb connects
        // the ECU.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        host = new Host().usb();
        PreferenceManager.getDefaultSharedPreferences(host.service).edit().putBoolean("run_diag", true).apply();
        host.launch();
        assertEquals(2, host.service.GetCurrentDevice());
        host.attachUsb();
        Host.waitFor(() -> "850".equals(value(0)));
    }

    @Test
    public void bluetoothDevicePickedConnectsEnablesTheMenuAndRunsDiagnostics() {
        PreferenceManager.getDefaultSharedPreferences(host().service).edit().putBoolean("run_diag", true).apply();
        host.launch();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Announcing the adapter as on makes the activity start the device list for a result under
        // code 384.
        host.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Host.idle();
        ShadowActivity.IntentForResult scan = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(384, scan.requestCode);
        host.activity.onPrepareOptionsMenu(host.menu);
        assertFalse(host.menu.findItem(R.id.action_diagnostics).isEnabled());

        ActivityController<DeviceList> list = Robolectric.buildActivity(DeviceList.class, scan.intent).setup();
        // The device ListView is found by its position in DeviceList's layout: the third child of
        // the content view's first child. A change to that layout moves it.
        ListView devices = (ListView) ((ViewGroup) ((ViewGroup) list.get().findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(2);
        shadowOf(devices).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(list.get()).getResultCode());
        // the link comes up while the screen is stopped, its consumer cleared
        host.controller.pause().stop();
        host.activity.onActivityResult(384, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
        Host.waitFor(() -> host.service.mDeviceConnector.isConnected());
        // After resume, the diagnostics started while stopped must reach the list, with row 0
        // showing 850. The diagnostics item stays disabled while they run.
        host.controller.start().resume();
        Host.waitFor(() -> "850".equals(value(0)));
        host.activity.onPrepareOptionsMenu(host.menu);
        assertFalse(host.menu.findItem(R.id.action_diagnostics).isEnabled());

        // Cancel stops the diagnostics, so the item is enabled again. action_bt then switches the
        // adapter off.
        host.select(R.id.action_cancel);
        host.activity.onPrepareOptionsMenu(host.menu);
        assertTrue(host.menu.findItem(R.id.action_diagnostics).isEnabled());
        host.select(R.id.action_bt);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    private Host host() {
        // Stores the host in the field so that tearDown closes it.
        host = new Host().bluetooth();
        return host;
    }
}
