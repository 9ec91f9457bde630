/*
 * Static helpers: the current time as text and as an OLE Automation day count, hex conversion of
 * byte arrays, a CRC32 check, a 24-character key built from the application label, and a dump of
 * the system log.
 */
package com.example.delcosuite2.delco_suite2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.zip.CRC32;

class Utilites {
	    
    // функция возвращающая текущую дату + время в формате dd.MM.yyyy-HH.mm.ss
    static String GetCurrDate(){
        Calendar calendar = Calendar.getInstance();
        int myYear = calendar.get(Calendar.YEAR);
        // Calendar months start at zero, so one is added.
        int myMonth = calendar.get(Calendar.MONTH) + 1;
        int myDay = calendar.get(Calendar.DAY_OF_MONTH);
        int myHour = calendar.get(Calendar.HOUR_OF_DAY);
        int myMinute = calendar.get(Calendar.MINUTE);
        int mySecond = calendar.get(Calendar.SECOND);
        return String.format("%02d.%02d.%04d-%02d.%02d.%02d", myDay, myMonth, myYear, myHour, myMinute, mySecond);
    }

    /**
     * Получение текущей даты и времени в формате OLE Automation
     */
    static double GetCurrDateTime() {
        long time = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();
        long offset = tz.getOffset( time );
        // Adding the zone offset makes the value local time. 86,400,000 ms make one day, so 12
        // hours past the epoch in UTC gives 0.5 and a result of 25569.5.
        double timeFromJan1900 = ( time + offset ) / ( 24 * 60 * 60 * 1000D ); // 24 - hours, 60 - minutes, 60 - seconds, 1000 - ms
        return 25569D + timeFromJan1900; // 25569 - days between 30/12/1899 00:00:00 & 01/01/1970 00:00:00
    }
    // функции переделки HEX массива в HEX строку и обратно
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking stops sign extension, so byte -1 becomes 255 and prints as "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    
    /**
     * Expects an even length: each two characters make one byte, so "1A" gives 26. An odd length
     * makes charAt(i+1) throw StringIndexOutOfBoundsException.
     */
    public static byte[] hexStringToByteArray(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }

    public static String prepareBytesToHex(int[] bytes,int len) {
        byte[] B = new byte[len];
        // Each int keeps only its low 8 bits before it is turned into hex.
        for (int i = 0; i< len; i++) B[i] = (byte) bytes[i];
        return bytesToHex(B);
    }

  public static boolean checkCRC(byte[] array,long crc_expected) {

      CRC32 crc = new CRC32();
      // The CRC covers the whole array. getValue returns the unsigned 32-bit result in a long, so
      // crc_expected must be given in that form.
      crc.update(array);
      if( crc.getValue() == crc_expected ) return true;
      return false;
  }
   
   public static String GetHash(Context appContext){
	   // получим имя приложения
	   ApplicationInfo apInfo = appContext.getApplicationInfo();
       int stringId = apInfo.labelRes;
       // When the label has no resource id, the literal label text is used instead.
       String value = (stringId == 0 ? apInfo.nonLocalizedLabel.toString() : appContext.getString(stringId));
       StringBuffer str = new StringBuffer(value);
       str.setLength(24);
       // ключ из имени приложения, дополненного до 24 символов, в Base64, первые 24 символа
       byte[] bytesEncoded = Base64.encodeToString( str.toString().getBytes(), Base64.DEFAULT).substring(0, 24).getBytes();
       return new String(bytesEncoded);
   }
   
   //Получить LOG системы
    public static String getLogs() {
        StringBuilder log = new StringBuilder();
        Process process = null;
        try {
            // "-d" dumps the current log and exits instead of following it. "threadtime" adds the
            // time, process and thread to every line.
            process = Runtime.getRuntime().exec( new String[] {"logcat", "-d", "-v", "threadtime"} );
            BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
            String line;
            while ( (line = bufferedReader.readLine() ) != null ) {
                // Lines are joined with CRLF whatever the line endings logcat produced.
                log.append( line + "\r\n" );
            }
        } catch (IOException e) {
            // A read failure returns this fixed text instead of a partial log.
            return "Error getting logs";
        } finally {
            // destroy also closes the process's streams
            if (process != null) process.destroy();
        }
        return log.toString();
    }

}
