// Stand-in for the engine control unit on the other end of the ALDL link (a device, not rebuilt).
// It gathers the frames it is sent, echoes each one as the one-wire line does, and answers from
// its own state: mode 1 its data block, mode 2 64 bytes of its memory, mode 4 clears its error
// bits, 0x39 and mode 6 (64 bytes stored at the given address). A bad checksum gets no answer.
// Its data block is laid out as the sample .dcfg pair in src/main/assets reads it.
package ecu;

import java.io.ByteArrayOutputStream;

public class EcuStandIn {
    public volatile int stateBits = 0x01;
    public volatile int errorBits = 0x05;
    public volatile int coolantRaw = 160;
    public volatile int rpm = 850;
    public volatile int speed = 0;
    public volatile float fuelRate = 1.2f;
    public volatile int firmwareId = 0xA7;
    public volatile int airTemp = 20;
    /** While set the ECU hears frames but does not answer. */
    public volatile boolean silent;
    /** Count of the well-formed frames received, by mode. */
    public final int[] requests = new int[256];

    public final byte[] memory = new byte[0x10000];
    private final ByteArrayOutputStream mFrame = new ByteArrayOutputStream();

    public EcuStandIn() {
        for (int adr = 0; adr < memory.length; adr++) memory[adr] = (byte) (adr * 7 + (adr >> 8));
    }

    /** Takes bytes from the line; returns what the ECU puts back on it. */
    public synchronized byte[] receive(byte[] bytes, int len) {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        for (int i = 0; i < len; i++) {
            if (mFrame.size() == 0 && (bytes[i] & 0xFF) != 0xF4) continue;
            mFrame.write(bytes[i]);
            byte[] frame = mFrame.toByteArray();
            if (frame.length < 2 || frame.length < (frame[1] & 0xFF) - 0x55 + 3) continue;
            mFrame.reset();
            answer.write(frame, 0, frame.length);
            int sum = 0;
            for (byte b : frame) sum += b;
            if ((sum & 0xFF) != 0) continue;
            requests[frame[2] & 0xFF]++;
            if (!silent) answer(frame, answer);
        }
        return answer.toByteArray();
    }

    private void answer(byte[] frame, ByteArrayOutputStream out) {
        int mode = frame[2] & 0xFF;
        byte[] data = new byte[0];
        switch (mode) {
            case 1:
                int fuel = Math.round(fuelRate * 10);
                data = new byte[]{(byte) stateBits, (byte) errorBits, (byte) coolantRaw, (byte) (rpm * 4 >> 8),
                        (byte) (rpm * 4), (byte) speed, (byte) fuel, (byte) firmwareId, (byte) (airTemp + 40)};
                break;
            case 2:
                data = new byte[64];
                System.arraycopy(memory, address(frame), data, 0, 64);
                break;
            case 4:
                errorBits = 0;
                break;
            case 6:
                System.arraycopy(frame, 5, memory, address(frame), 64);
                break;
            case 0x39:
                break;
            default:
                return;
        }
        int sum = 0xF4 + 0x55 + data.length + 1 + mode;
        out.write(0xF4);
        out.write(0x55 + data.length + 1);
        out.write(mode);
        for (byte b : data) {
            out.write(b);
            sum += b;
        }
        out.write(-sum);
    }

    private static int address(byte[] frame) {
        return (frame[3] & 0xFF) << 8 | (frame[4] & 0xFF);
    }
}
