/*
 * Robolectric tests that drive the app through Host: each launches the activity and service, works
 * menus and buttons, and checks what lands in views, preferences, DataForAdapters, the log folder
 * or Bluetooth. The tank test closes and relaunches to prove amounts survive a restart, and the
 * settings test switches the external storage state to see where the type and name lists come
 * from. The others cover exit by menu, the double back press, the event log and an Encryptor round
 * trip; tearDown closes whatever Host a test left open.
 */
package com.example.delcosuite2.delco_suite2;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Tank, settings, exit, event log, Encryptor. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Host host;

    @After
    public void tearDown() {
        // A test that fails before creating a Host leaves this null.
        if (host != null) host.close();
    }

    private String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the tank panel for the petrol or gas item, types the litres and adds them; the panel
     * must be hidden afterwards, even for empty input.
     */
    private void addToTank(int menuItem, String litres) {
        host.select(menuItem);
        ((EditText) host.activity.findViewById(R.id.editTankAdd)).setText(litres);
        host.activity.buttonTankAdd_Click(null);
        assertEquals(View.GONE, host.activity.findViewById(R.id.view_for_tank).getVisibility());
    }

    @Test
    public void tanksAreFilledSeparatelyAndKeptAcrossARestart() {
        host = new Host().launch();
        addToTank(R.id.action_loadpetrol, "40");
        // Empty input closes the panel without changing the gas amount, so the later 25.5 is the
        // whole gas level.
        addToTank(R.id.action_loadgas, "");
        addToTank(R.id.action_loadgas, "25.5");
        host.close();

        // A new Host reads the saved levels back; petrol shows 40.0 and gas 25.5, so the two tanks
        // never mix.
        host = new Host().launch();
        host.select(R.id.action_loadpetrol);
        assertEquals(host.activity.getString(R.string.load_tank_b), text(R.id.tank_name));
        assertEquals("40.0", text(R.id.editTankRest));
        host.activity.buttonTankCancel_Click(null);
        host.select(R.id.action_loadgas);
        assertEquals("25.5", text(R.id.editTankRest));
    }

    private static PrefActivity settings() {
        return Robolectric.buildActivity(PrefActivity.class).setup().get();
    }

    @Test
    public void settingsListTheTypesAndNamesAndHideTheChosenParameters() throws Exception {
        // no Dcfg folder and no type chosen: nothing listed
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage with no Dcfg folder and no chosen type gives an empty type list.
        assertEquals(0, ((ListPreference) settings().findPreference("list_ecutype")).getEntries().length);
        // no storage: the chosen type's names are read from the app's assets
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("list_ecutype", "Sample").apply();
        // With storage removed, the type Sample still lists 6 parameter names, read from assets.
        assertEquals(6, ((MultiSelectListPreference) settings().findPreference("list_ecuparam")).getEntries().length);

        // The APPEND option needs existing files, so this new Host must have put the Sample pair
        // into Dcfg.
        host = new Host();
        // a trailing blank line in both files of the pair
        for (String name : new String[]{"F_Sample.dcfg", "B_Sample.dcfg"})
            Files.write(new File(Environment.getExternalStorageDirectory(), Constants.DIR_DCFG + "/" + name).toPath(),
                    "\r\n".getBytes(), StandardOpenOption.APPEND);
        PrefActivity settings = settings();
        // With the blank lines appended, the folder still yields exactly one type and the same 6
        // parameters, and the sixth state name is read intact.
        assertEquals(Collections.singletonList("Sample"),
                Arrays.asList(((ListPreference) settings.findPreference("list_ecutype")).getEntries()));
        assertEquals(6, ((MultiSelectListPreference) settings.findPreference("list_ecuparam")).getEntries().length);
        assertEquals("Ошибка 22: датчик положения дросселя",
                ((MultiSelectListPreference) settings.findPreference("list_ecustate")).getEntries()[5]);

        // Hiding the speed name before launch makes row 1 the fuel-rate row, while all 6 state
        // rows remain.
        PreferenceManager.getDefaultSharedPreferences(host.service).edit()
                .putStringSet("list_ecuparam", Collections.singleton("Скорость, км/ч")).apply();
        host.launch();
        assertEquals(12, DataForAdapters.DataList.size());
        assertEquals("Расход топлива, л/ч", DataForAdapters.DataList.get(1).get("name"));
        assertEquals(6, DataForAdapters.StateByteList.size());
    }

    @Test
    public void exitByMenuStopsTheServiceItsTimerAndBluetooth() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disable_bt_on_exit", true).apply();
        host = new Host().launch();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        Thread.sleep(2000);
        host.select(R.id.action_exit);
        assertTrue(host.activity.isFinishing());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The timer thread must end within 3 s of the exit.
        host.service.aldl.mMainTimerThread.join(3000);
        assertFalse(host.service.aldl.mMainTimerThread.isAlive());
    }

    @Test
    public void backExitsOnlyWhenPressedTwice() {
        host = new Host().launch();
        host.activity.onBackPressed();
        // The first press only shows the exit hint.
        assertEquals(host.activity.getString(R.string.on_exit_action), ShadowToast.getTextOfLatestToast());
        assertFalse(host.activity.isFinishing());
        host.activity.onBackPressed();
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void eventsGoToTheLogFile() {
        host = new Host().launch();
        File[] logs = new File(Environment.getExternalStorageDirectory(), Constants.DIR_LOG).listFiles();
        assertEquals(1, logs.length);
        long size = logs[0].length();
        // Opening the Bluetooth item must append to the one log file that the launch created.
        host.select(R.id.action_bt);
        assertTrue(logs[0].length() > size);
    }

    @Test
    public void encryptorRoundTripsWithTheAppKeyAndRejectsGarbage() {
        Context app = RuntimeEnvironment.getApplication();
        String secret = Encryptor.encrypt("ALDL 8192", app);
        // The ciphertext must not contain the plain text, decrypting must give it back, and input
        // that cannot be decrypted gives an empty string.
        assertFalse(secret.contains("ALDL"));
        assertEquals("ALDL 8192", Encryptor.decrypt(secret, app));
        assertEquals("", Encryptor.decrypt("garbage", app));
    }
}
