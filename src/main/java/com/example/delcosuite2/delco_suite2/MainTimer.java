/*
 * A background loop resends the last ALDL packet after a countdown. StartTimer arms a countdown in
 * seconds, and while armed the loop sleeps one second per pass and decrements it. Once it reaches
 * zero, ReSendLastPaket(300) is called on every pass, and a failed resend disarms the loop.
 * StopTimer(false) only disarms it, while StopTimer(true) also ends run.
 */
package com.example.delcosuite2.delco_suite2;

import android.util.Log;

import java.util.concurrent.TimeUnit;

// Таймер для перезапуска диагностики
public class MainTimer implements Runnable {
    private volatile boolean enable;
    private volatile long timeout;
    private long seconds = 1;
    private volatile boolean interrupt;
    private MainService mService;

    public MainTimer(MainService service) {
        enable = false;
        timeout = 0;
        mService = service;
        Log.d("myLogs", "MainTimer: Таймер создан");
    }

    public void StartTimer(long seconds) {
        enable = true;
        timeout = seconds;
    }

    public void StopTimer(boolean value) {
        enable = false;
        timeout = 0;
        interrupt = value;
    }

    @Override
    public void run() {
        while (!interrupt) {
            if (enable) {
                try {
                    TimeUnit.SECONDS.sleep(seconds);
                    Log.d("myLogs", "MainTimer: i'm alive!!!!");
                    // enable is checked again after the sleep because StopTimer may have run
                    // during it.
                    if (enable) {
                        if (timeout == 0) { // Ожидаем время и повторно отправляем данные
                            Log.d("myLogs", "MainTimer: повторно отправляем данные");
                            if (!mService.aldl.ReSendLastPaket(300)) // Если повторная отправка не удалась - прекращаем диагностику
                                enable = false;
                        } else
                            timeout = timeout - 1;
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
