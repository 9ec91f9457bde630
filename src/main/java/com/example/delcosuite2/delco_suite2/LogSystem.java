/*
 * Wraps android.util.Log so that one static flag can turn console logging on and off. It also
 * appends timestamped lines to a log file, and that file path does not depend on the flag. The log
 * file name is built from the date once and then reused for the rest of the process.
 */
package com.example.delcosuite2.delco_suite2;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogSystem {

    /**
     * This flag gates only the v/d/i/w/e wrappers, never logInFile.
     */
    private static boolean mLoggingEnabled = true;
    private static String mLogName;

    private LogSystem() { }

   private static String getFileName() {
        // The name is cached on first use, so writes keep going to the same file even after the
        // date changes.
        if (mLogName == null)
            mLogName = Utilites.GetCurrDate() + ".log";
        return mLogName;
   }

    public static void setDebugLogging(boolean isLoggingEnabled) {
        LogSystem.mLoggingEnabled = isLoggingEnabled;
    }

    public static int logInFile(String tag, String msg) {

        File file;
        String fname;
        boolean bResult = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // When external storage is not mounted, the bare file name is used as a relative path,
        // without the log directory.
        if (!bResult)
           fname = getFileName();
        else {
            File sd = Environment.getExternalStorageDirectory();

            String path = sd.getAbsolutePath() + "/" + Constants.DIR_LOG;
            File dir = new File(path);
            if (!dir.exists()) {
                // mkdir creates only the last directory level. If it fails, the method returns 0
                // and nothing is written.
                bResult = dir.mkdir();
                if (!bResult)
                    return 0;
            }

            fname = dir.getPath() + "/" + getFileName();

        }

        file = new File(fname);

        int iresult = 0;
        try {
            // FileWriter in append mode is opened right after this, and each call opens and closes
            // the file again. The return value of createNewFile is ignored.
            if (!file.exists())
                file.createNewFile();

            // The line carries only the time of day, because the date is already part of the file
            // name.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            String stringDateSdf = sdf.format(new Date());
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) {
                writer.append(stringDateSdf + " (" + tag +  ")\t" + msg + "\n");
            }
            //Объект открывает файл, записывает в него данные и закрывает файл
            iresult = 1;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The result is 1 after a successful write and 0 after any IOException.
        return iresult;
    }

    /**
     * Each wrapper returns Log's result when logging is enabled. Otherwise it logs nothing and
     * returns 0.
     */
    public static int v(String tag, String msg) {
        if (mLoggingEnabled) {
            return Log.v(tag, msg);
        }
        return 0;
    }

    public static int v(String tag, String msg, Throwable tr) {
        if (mLoggingEnabled) {
            return Log.v(tag, msg, tr);
        }
        return 0;
    }

    public static int d(String tag, String msg) {
        if (mLoggingEnabled) {
            return Log.d(tag, msg);
        }
        return 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
        if (mLoggingEnabled) {
            return Log.d(tag, msg, tr);
        }
        return 0;
    }

    public static int i(String tag, String msg) {
        if (mLoggingEnabled) {
            return Log.i(tag, msg);
        }
        return 0;
    }

    public static int i(String tag, String msg, Throwable tr) {
        if (mLoggingEnabled) {
            return Log.i(tag, msg, tr);
        }
        return 0;
    }

    public static int w(String tag, String msg) {
        if (mLoggingEnabled) {
            return Log.w(tag, msg);
        }
        return 0;
    }

    public static int w(String tag, String msg, Throwable tr) {
        if (mLoggingEnabled) {
            return Log.w(tag, msg, tr);
        }
        return 0;
    }

    public static int w(String tag, Throwable tr) {
        if (mLoggingEnabled) {
            return Log.w(tag, tr);
        }
        return 0;
    }

    public static int e(String tag, String msg) {
        if (mLoggingEnabled) {
            return Log.e(tag, msg);
        }
        return 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        if (mLoggingEnabled) {
            return Log.e(tag, msg, tr);
        }
        return 0;
    }

}
