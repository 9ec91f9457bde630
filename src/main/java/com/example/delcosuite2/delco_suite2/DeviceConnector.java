/*
 * Transport-neutral contract for a device link, implemented by BT: setup, device picking,
 * connecting, timed writes and shutdown.
 */
package com.example.delcosuite2.delco_suite2;

import android.content.Intent;

//Интерфейс для взаимодействия с ком интерфейсами

interface DeviceConnector {
    void write(long mDelay, int[] mCommand, int mLen);
    boolean initialize();
    void enable();
    void disable();
    void unregisterReceiver();

    void scan();
    void stop();
    boolean isEnabled();
    boolean isConnected();
    void connect(Intent data);

    void updateServiceAndAppContext(MainService service);

}
