// Stand-in for the Bluetooth SPP library no registry serves: the constants BT.java uses.
package app.akexorcist.bluetotohspp.library;

public class BluetoothState {
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
}
