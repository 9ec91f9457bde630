package com.example.delcosuite2.delco_suite2;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

class ToastMessages {
    /**
     * Показ короткого сообщения по центру экрана
     * @param message сообщение
     */

    static void showMessageShort(Context cntx, String message) {
        // A null context drops the message instead of throwing.
        if (cntx == null) return;
        Toast toast = Toast.makeText(cntx, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Показ долгого сообщения по центру экрана
     * @param message сообщение
     */
    static void showMessageLong(Context cntx, String message) {
        // Same null guard as the short variant; only the duration differs.
        if (cntx == null) return;
        Toast toast = Toast.makeText(cntx, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
