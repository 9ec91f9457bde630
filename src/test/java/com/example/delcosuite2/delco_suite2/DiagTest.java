/*
 * Robolectric tests that run diagnostics against host.ecu over the Bluetooth link, then check
 * DataForAdapters rows, views, the diagnostic CSV and the ECU's own counters. host.ecu.requests[1]
 * counts the mode-1 requests the ECU has seen, and the tests wait on it for frames. silent stops
 * the ECU answering, and its fields rpm, speed, fuelRate, coolantRaw and errorBits set what later
 * answers hold. ShadowSystemClock.advanceBy moves the clock that onDiagData reads, which drives
 * the fuel and acceleration figures; one test feeds byte chunks straight into ALDL.getPacket.
 */
package com.example.delcosuite2.delco_suite2;

import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Diagnostics, fuel use, acceleration timing and error reset over the Bluetooth link to the ECU
 * stand-in, and ALDL's framing.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagTest {
    private Host host;

    @Before
    public void setUp() {
        // Every test starts with a Bluetooth host launched and a device picked, so the link is up.
        host = new Host().bluetooth().launch();
        host.pickBluetoothDevice();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static String value(int row) {
        return (String) DataForAdapters.DataList.get(row).get("value");
    }

    private String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) host.activity.findViewById(id)).setText(text);
    }

    /**
     * Waits until the ECU has seen count more mode-1 requests than when called, that is, count
     * more polling rounds.
     */
    private void frames(int count) {
        int seen = host.ecu.requests[1];
        Host.waitFor(() -> host.ecu.requests[1] >= seen + count);
    }

    @Test
    public void diagnosticsFillTheTabsLogAndStopAndASilentEcuIsAskedAgain() throws Exception {
        host.select(R.id.action_diagnostics);
        Host.waitFor(() -> "850".equals(value(0)));
        // Rows 0-5 are the six parameters; row 5 is shown as hex.
        assertEquals(Arrays.asList("850", "0", "1.2", "80.0", "20", "A7"),
                Arrays.asList(value(0), value(1), value(2), value(3), value(4), value(5)));
        String[] states = new String[6];
        for (int i = 0; i < 6; i++) states[i] = DataForAdapters.StateByteList.get(i).get("value");
        assertEquals(Arrays.asList("Да", "Нет", "Нет", "Есть", "Нет", "Есть"), Arrays.asList(states));
        // Two error states are set, one of them the throttle-sensor error.
        assertEquals(2, DataForAdapters.ErrorsList.size());
        assertTrue(DataForAdapters.ErrorsSet.contains("Ошибка 22: датчик положения дросселя"));

        // one parameter in the full window, live, closed by a tap
        shadowOf((ListView) host.activity.findViewById(R.id.listView1)).performItemClick(3);
        assertEquals("Температура ОЖ, °C", text(R.id.parametr_name));
        host.ecu.coolantRaw = 200;
        // The open window follows new frames, so a changed coolant byte shows there.
        Host.waitFor(() -> "110.0".equals(text(R.id.parametr_value)));
        host.activity.findViewById(R.id.view_for_single_parametr).performClick();
        assertEquals(View.GONE, host.activity.findViewById(R.id.view_for_single_parametr).getVisibility());

        host.select(R.id.action_cancel);
        int asked = host.ecu.requests[1];
        Thread.sleep(300);
        Host.idle();
        // After cancel, at most one more request may reach the ECU: the one already under way.
        assertTrue(host.ecu.requests[1] <= asked + 1);

        // the session's log holds the header and a line per frame
        File[] logs = new File(Environment.getExternalStorageDirectory(), Constants.DIR_DIAG).listFiles();
        assertEquals(1, logs.length);
        List<String> lines = Files.readAllLines(logs[0].toPath(), Charset.forName("windows-1251"));
        assertTrue(lines.get(0).startsWith("Time;Обороты двигателя, об/мин;Скорость, км/ч;"));
        assertTrue(lines.size() > 2);
        // A data line has 14 fields: the time, 6 parameters and 7 fuel rows.
        assertEquals(14, lines.get(1).split(";").length);

        host.ecu.silent = true;
        host.select(R.id.action_diagnostics);
        int sent = host.ecu.requests[1];
        // With no answers coming, the request count must still rise, so a silent ECU is asked
        // again.
        Host.waitFor(() -> host.ecu.requests[1] > sent);
    }

    @Test
    public void framesSplitAcrossReadsAreJoinedAndEchoesAndBadChecksumsDropped() {
        // A bare mode-1 request: count byte 0x56 and four bytes summing to 512, which is 0 mod
        // 256.
        byte[] request = {(byte) 0xF4, 0x56, 0x01, (byte) 0xB5};
        host.ecu.silent = true;
        host.select(R.id.action_diagnostics);
        // Waits for the first request while nothing is answered, so the answer frames can be built
        // by hand.
        Host.waitFor(() -> host.ecu.requests[1] == 1);
        host.ecu.silent = false;
        host.ecu.rpm = 1000;
        // Two answers are built from the request: one with rpm 1000 whose checksum is then broken,
        // and one with rpm 900.
        byte[] bad = host.ecu.receive(request, 4);
        bad[bad.length - 1]++;
        host.ecu.rpm = 900;
        byte[] good = host.ecu.receive(request, 4);
        host.ecu.silent = true;
        // Count is reset so that the next request can be detected as 2.
        host.ecu.requests[1] = 1;

        // Leading bytes outside a frame are dropped, the broken frame fails the checksum, and the
        // good frame arrives in three reads of 6, 5 and the rest.
        host.service.aldl.getPacket(new byte[]{0x00, 0x12});
        host.service.aldl.getPacket(bad);
        host.service.aldl.getPacket(Arrays.copyOfRange(good, 0, 6));
        host.service.aldl.getPacket(Arrays.copyOfRange(good, 6, 11));
        host.service.aldl.getPacket(Arrays.copyOfRange(good, 11, good.length));
        Host.idle();
        // Only the good frame is shown, and handling it sends the next request.
        assertEquals("900", value(0));
        Host.waitFor(() -> host.ecu.requests[1] == 2);
    }

    @Test
    public void fuelRowsFollowTheTimeBetweenFrames() {
        host.select(R.id.action_loadpetrol);
        type(R.id.editTankAdd, "50");
        // 50 litres go into the petrol tank.
        host.activity.buttonTankAdd_Click(null);
        host.ecu.speed = 60;
        host.ecu.fuelRate = 6.0f;
        host.select(R.id.action_diagnostics);
        Host.waitFor(() -> "60".equals(value(1)));
        // The clock moves only here, so the frame after it spans 36 s, which is 0.01 h: a rate of
        // 6 per hour uses 0.06, and speed 60 covers 0.6.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(36));
        Host.waitFor(() -> "0.06".equals(value(6)));
        // Current and average rate are 6.00, current and average use per 100 are 10.00, hours left
        // is 49.94 / 6 = 8.3, and distance left is 49.94 / 10 * 100 = 499.
        assertEquals(Arrays.asList("6.00", "6.00", "10.00", "10.00", "8.3", "499"),
                Arrays.asList(value(7), value(8), value(9), value(10), value(11), value(12)));
    }

    @Test
    public void accelerationIsTimedFromMinToMaxSpeed() {
        host.select(R.id.action_acceleration);
        type(R.id.editMinSpeed, "100");
        type(R.id.editMaxSpeed, "100");
        // Equal min and max are refused, and both fields are cleared.
        host.activity.buttonAccSet_Click(host.activity.findViewById(R.id.editMinSpeed));
        assertEquals("", text(R.id.editMinSpeed) + text(R.id.editMaxSpeed));
        type(R.id.editMinSpeed, "0");
        type(R.id.editMaxSpeed, "100");
        host.activity.buttonAccSet_Click(host.activity.findViewById(R.id.editMinSpeed));

        host.select(R.id.action_diagnostics);
        // Frames at speed 0 arm the timer.
        frames(2);
        host.ecu.speed = 50;
        Host.waitFor(() -> "50".equals(text(R.id.textViewAccSpeed)));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // Five seconds after the last 0-speed frame, the run shows 5.0.
        Host.waitFor(() -> "5.0".equals(text(R.id.textViewAcc)));
        host.ecu.speed = 100;
        Host.waitFor(() -> "100".equals(text(R.id.textViewAccSpeed)));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        frames(3);
        // After max speed the time stays at 5.0, though the clock moves on and frames keep coming.
        assertEquals("5.0", text(R.id.textViewAcc));
    }

    @Test
    public void resetErrorsWithDiagnosticsStoppedEmptiesOnlyTheErrorTab() {
        host.select(R.id.action_diagnostics);
        Host.waitFor(() -> DataForAdapters.ErrorsList.size() == 2);
        // Reset is refused while diagnostics run.
        assertFalse(host.select(R.id.action_reset_errors));
        // the ECU stops answering first, so no answer is still on its way after the stop
        host.ecu.silent = true;
        frames(1);
        host.select(R.id.action_cancel);
        // Consumption before the reset; the 36 s advance must not change it, since no diagnostic
        // frame is handled.
        String consumed = value(6);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(36));
        host.ecu.silent = false;
        assertTrue(host.select(R.id.action_reset_errors));
        Host.waitFor(() -> DataForAdapters.ErrorsList.isEmpty());
        assertEquals(0, host.ecu.errorBits);
        // Reset empties only the errors: the last values are shown again unchanged.
        assertEquals(Arrays.asList("850", consumed), Arrays.asList(value(0), value(6)));
    }
}
