/*
 * Checks the firmware save, flash save and firmware upload end to end, with MainActivity linked
 * over Bluetooth to an EcuStandIn whose memory and per-mode request counts are read back. Each
 * test picks a menu item through Host.select and waits through Host.waitFor until the ALDL sender
 * stops. It then compares files in external storage, or the ECU's memory, with the expected bytes.
 * The saved and chooseFirmware helpers share the per-test Host that setUp builds and tearDown
 * closes.
 */
package com.example.delcosuite2.delco_suite2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saving firmware and flash, uploading firmware. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    private Host host;

    @Before
    public void setUp() {
        // Every test starts launched and linked. pickBluetoothDevice needs the Link that
        // bluetooth() created, and it returns only once the connector reports connected.
        host = new Host().bluetooth().launch();
        host.pickBluetoothDevice();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static File dir(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /**
     * Waits until the ALDL sender is idle, then requires exactly one file named prefix_ in the
     * saved-firmware folder and the progress dialog closed. A second save of the same kind in one
     * test would fail the count.
     */
    private byte[] saved(String prefix) throws Exception {
        Host.waitFor(() -> !host.service.aldl.getSend());
        File[] files = dir(Constants.DIR_SAVEDFIRMWARE).listFiles((d, name) -> name.startsWith(prefix + "_"));
        assertEquals(1, files.length);
        assertFalse(host.activity.mProgressDialogDownload.isShowing());
        return Files.readAllBytes(files[0].toPath());
    }

    @Test
    public void firmwareIsSavedWholeAndCancelSavesNothing() throws Exception {
        host.select(R.id.action_save_firmware);
        ProgressDialog progress = host.activity.mProgressDialogDownload;
        assertTrue(progress.isShowing());
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the first mode-2 read proves the download had begun when the positive button
        // was clicked. The 100 ms sleep and idle then let the worker act on the click before the
        // folder is checked for no file.
        Host.waitFor(() -> host.ecu.requests[2] == 1);
        Thread.sleep(100);
        Host.idle();
        assertEquals(0, dir(Constants.DIR_SAVEDFIRMWARE).listFiles().length);

        host.select(R.id.action_save_firmware);
        // The firmware is the upper half of the ECU's 64 KiB memory: 0x8000 through 0xFFFF, 32768
        // bytes.
        assertArrayEquals(Arrays.copyOfRange(host.ecu.memory, 0x8000, 0x10000), saved("IEFI"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Сохранено: IEFI_"));
    }

    @Test
    public void flashIsSavedWholeAndAFirmwareSaveAfterItGetsItsOwnDialog() throws Exception {
        host.select(R.id.action_save_flash);
        // The flash is the whole 0x10000-byte memory.
        assertArrayEquals(host.ecu.memory, saved("ITMS"));

        host.select(R.id.action_save_firmware);
        ProgressDialog progress = host.activity.mProgressDialogDownload;
        // After a flash save, the shared progress dialog must show the firmware title and a
        // maximum of 511 again.
        assertEquals(host.activity.getString(R.string.pd_title_save_firmware), shadowOf(progress).getTitle());
        assertEquals(511, progress.getMax());
        saved("IEFI");
    }

    /**
     * Opens the upload chooser and confirms whatever row is checked. The idle calls let the dialog
     * appear and its click handler run.
     */
    private void chooseFirmware() {
        host.select(R.id.action_upload_flash);
        Host.idle();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void uploadSendsOnlyAFileOfTheFirmwareSize() throws Exception {
        chooseFirmware();
        // With the upload folder empty, the latest dialog is the no-files message.
        assertEquals("Нет файлов для загрузки", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Files.write(new File(dir(Constants.DIR_FORWRITINGFIRMWARE), "a_short.bin").toPath(), new byte[100]);
        chooseFirmware();
        // A 100-byte file, which is not Constants.BinSize long, leads to no mode-0x39 frame, so
        // nothing is sent.
        assertEquals(0, host.ecu.requests[0x39]);

        byte[] firmware = new byte[Constants.BinSize];
        // The i*13+5 pattern (5, 18, 31, …) differs from the ECU's initial memory, so the final
        // compare shows that the upload wrote every byte.
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i * 13 + 5);
        Files.write(new File(dir(Constants.DIR_FORWRITINGFIRMWARE), "b_good.bin").toPath(), firmware);
        host.select(R.id.action_upload_flash);
        Host.idle();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Row 1 of the chooser has to be b_good.bin, or the upload would not send the good file.
        chooser.getListView().setItemChecked(1, true);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> host.ecu.requests[6] > 0);
        assertNotNull(host.activity.getSupportFragmentManager().findFragmentByTag("RamEraseDialogFragment"));
        Host.waitFor(() -> !host.service.aldl.getSend());
        // The upload sends one mode-6 frame per 64-byte block. For the 0x8000 bytes compared next,
        // that is 512 frames.
        assertEquals(Constants.BinSize / 64, host.ecu.requests[6]);
        assertArrayEquals(firmware, Arrays.copyOfRange(host.ecu.memory, 0x8000, 0x10000));
        assertEquals("Прошивка загружена в ЭБУ", ShadowToast.getTextOfLatestToast());
    }
}
