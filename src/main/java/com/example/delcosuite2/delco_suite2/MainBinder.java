/*
 * Binder that keeps the MainService passed to its first constructor and returns it from
 * getService.
 */
package com.example.delcosuite2.delco_suite2;

import android.os.Binder;

public class MainBinder extends Binder {
    static MainService mService = null;

    MainBinder(MainService service) {
        if(mService == null) {
            mService = service;
        }
    }
    MainService getService() {
        return mService;
    }
}
