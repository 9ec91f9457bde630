/*
 * Checks what MainActivity does at start. With storage and permission in place, it shows five
 * pages and the sample parameter list. Without the storage permission, it asks and starts nothing
 * until the permission is granted. With storage removed or no usable device, it shows an error,
 * stops the service and finishes. Host supplies the permission and the service binding; tearDown
 * closes it and restores Bluetooth support.
 */
package com.example.delcosuite2.delco_suite2;

import android.Manifest;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start; the storage permission denied, then granted. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Host host;

    @After
    public void tearDown() {
        if (host != null) host.close();
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
    }

    @Test
    public void startShowsFivePagesAndTheSampleParameters() {
        host = new Host().bluetooth();
        // the type chosen in settings has no pair in the folder any more: the first pair is taken
        PreferenceManager.getDefaultSharedPreferences(host.service).edit().putString("list_ecutype", "X").apply();
        host.launch();
        MainActivity activity = host.activity;
        assertEquals(5, activity.mViewPager.getAdapter().getCount());
        assertEquals("Ошибки", activity.mViewPager.getAdapter().getPageTitle(2));
        ListView list = activity.findViewById(R.id.listView1);
        // The list has 13 rows, written as 6 + 7. The next two lines check the names of row 0 and
        // of row 12, the last one.
        assertEquals(6 + 7, list.getAdapter().getCount());
        assertEquals("Обороты двигателя, об/мин", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
        assertEquals("Ожидаемый пробег, км", ((java.util.Map<?, ?>) list.getAdapter().getItem(12)).get("name"));
    }

    @Test
    public void withoutPermissionItAsksAndBindsNothingUntilGranted() {
        // No Host exists yet, so storage is set here and the permission is not granted. The
        // activity must request it and leave the service unstarted and unbound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(activity.mDeviceBound);

        // A denial starts nothing either.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedService());
        // the menu's items, enabled as no service says otherwise, do nothing
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // Each item must be disabled or return false from onOptionsItemSelected, the same test
        // that Host.select applies.
        for (int id : new int[]{R.id.action_bt, R.id.action_scan, R.id.action_diagnostics, R.id.action_cancel,
                R.id.action_reset_errors, R.id.action_acceleration, R.id.action_save_firmware, R.id.action_save_flash,
                R.id.action_upload_flash, R.id.action_loadpetrol, R.id.action_loadgas})
            assertFalse(menu.findItem(id).isEnabled() && activity.onOptionsItemSelected(menu.findItem(id)));

        // Creating a Host now grants the permission and registers the service binding, so the
        // grant below can start and bind MainService.
        host = new Host();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        Host.idle();
        assertEquals(MainService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.mDeviceBound);
        // Binding fills the shared parameter list with its 13 sample rows.
        assertEquals(13, DataForAdapters.DataList.size());
        // This activity does not belong to the host, so it is torn down here. host.close() in
        // tearDown then only destroys the service.
        controller.pause().stop().destroy();
    }

    @Test
    public void noStorageOrNoDeviceShowsTheErrorStopsTheServiceAndFinishes() {
        // With storage in the MEDIA_REMOVED state, the activity shows error_sd, stops the service
        // and finishes during launch.
        host = new Host(Environment.MEDIA_REMOVED).bluetooth().launch();
        assertEquals(host.activity.getString(R.string.error_sd), ShadowToast.getTextOfLatestToast());
        assertTrue(host.activity.isFinishing());
        assertNotNull(shadowOf(host.activity).getNextStoppedService());
        // The first host is closed here because the field is reassigned next; tearDown closes the
        // second one.
        host.close();

        // With Bluetooth unsupported and no USB device added, no link is available, which gives
        // error_dev.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        host = new Host().launch();
        assertEquals(host.activity.getString(R.string.error_dev), ShadowToast.getTextOfLatestToast());
        assertTrue(host.activity.isFinishing());
        assertNotNull(shadowOf(host.activity).getNextStoppedService());
    }
}
