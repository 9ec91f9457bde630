// Pump between the app's end of a link (Robolectric's Bluetooth socket or USB connection pipes)
// and the ECU stand-in: one thread, alive while the link is up, as Java's pipes require.
package ecu;

import java.io.IOException;
import java.io.InputStream;

public class Link extends Thread {
    public interface Sink {
        void write(byte[] bytes) throws IOException;
    }

    private final EcuStandIn mEcu;
    private final InputStream mFromApp;
    private final Sink mToApp;
    private volatile boolean mClosed;

    public Link(EcuStandIn ecu, InputStream fromApp, Sink toApp) {
        mEcu = ecu;
        mFromApp = fromApp;
        mToApp = toApp;
        setDaemon(true);
        start();
    }

    public void close() {
        mClosed = true;
        interrupt();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        while (!mClosed) {
            try {
                int n = mFromApp.read(buffer);
                if (n < 0) return;
                byte[] answer = mEcu.receive(buffer, n);
                if (answer.length > 0) mToApp.write(answer);
            } catch (IOException e) {
                // the app's last writing thread has ended ("Write end dead"): wait for the next
                try {
                    Thread.sleep(1);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }
}
