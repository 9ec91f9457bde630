/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, keyed by the UTF-8 bytes
 * of Utilites.GetHash(context). encrypt() draws a random 16-byte IV, prepends it to the ciphertext
 * and Base64-encodes the result without line breaks. decrypt() splits that format back apart, so
 * only strings made by encrypt() under the same hash round-trip.
 */
package com.example.delcosuite2.delco_suite2;

import android.content.Context;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

//--шифрование строк ключом из хеша
public class Encryptor {

    /**
     * Returns null on any failure, for example when the hash bytes are not 16, 24 or 32 long,
     * which AES key setup rejects. A 5-byte input pads to 16 ciphertext bytes, so with the IV it
     * becomes 32 bytes and 44 Base64 characters.
     */
    public static String encrypt(String strToEncrypt, Context context)
    {
        try
        {
            /*
            * Используем AES алгоритм
            * с режимом блоков CBC
            * для заполнения блока используем PKCS5P
            * */
            // Инициализируем вектор
            byte[] ivBytes = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(ivBytes);

            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            final SecretKeySpec secretKeySpec =
                    new SecretKeySpec(Utilites.GetHash(context).getBytes("utf-8"), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(ivBytes));

            byte[] resData = cipher.doFinal(strToEncrypt.getBytes("utf-8"));
            byte[] combData = getCombinedArray(ivBytes, resData);
            return Base64.encodeToString(combData, Base64.NO_WRAP);

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an empty string on any failure. Input that decodes to fewer than 16 bytes makes the
     * second copyOfRange throw, and that exception is caught here too.
     */
    public static String decrypt(String strToDecrypt, Context context)
    {
        try
        {
            // Получаем массив байт
            byte[] data = Base64.decode(strToDecrypt, Base64.NO_WRAP);
            // Получение вектора
            byte[] ivBytes = Arrays.copyOfRange(data, 0, 16);
            // Получение шифра
            byte[] finalData = Arrays.copyOfRange(data, 16, data.length);
            // Декодирование
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            final SecretKeySpec secretKey =
                    new SecretKeySpec(Utilites.GetHash(context).getBytes("utf-8"), "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));

            return new String(cipher.doFinal(finalData),"UTF-8");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return "";
    }

    private static byte[] getCombinedArray(byte[] one, byte[] two) {
        byte[] combined = new byte[one.length + two.length];
        for (int i = 0; i < combined.length; ++i)
        {
            combined[i] = i < one.length ? one[i] : two[i - one.length];
        }
        return combined;
    }
}
