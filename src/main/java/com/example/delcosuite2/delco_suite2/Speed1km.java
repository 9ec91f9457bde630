/*
 * A ring of recent speed samples tracks their maximum, and two 10 m accumulators are reset by
 * Clear10m. ClearMaxSpeedKmArr zeroes the samples but keeps the write index.
 */
package com.example.delcosuite2.delco_suite2;

import java.util.Arrays;

public class Speed1km {
    int[] MaxSpeedKmArr = new int[Constants.MAX_SPEED_COUNT];
    int MaxSpeedKm;
    int MaxSpeedKmIndex;

    int speed10m;

    float distance10m;

    void ClearMaxSpeedKmArr() {
        Arrays.fill(MaxSpeedKmArr,0);
    }

    /**
     * Writes speed into a 100-slot ring that wraps at index 100, then sets MaxSpeedKm to the
     * larger of the two half maxima.
     */
    void GetMaxSpeedKm(int speed) {
        MaxSpeedKmArr[MaxSpeedKmIndex] = speed;
        MaxSpeedKmIndex = MaxSpeedKmIndex + 1;
        if (MaxSpeedKmIndex==Constants.MAX_SPEED_COUNT)
            MaxSpeedKmIndex = 0;

        int MaxSpeedFirst = MaxSpeedKmArr[0];
        int MaxSpeedSecond = MaxSpeedKmArr[Constants.HALF_MAX_SPEED_COUNT];

        // One loop scans both halves, i and i plus HALF_MAX_SPEED_COUNT. Zeroed slots count too,
        // so samples 30 and 50 with 70 in the other half give 70.
        for(int i = 1; i<Constants.HALF_MAX_SPEED_COUNT; i++) {
            if (MaxSpeedFirst < MaxSpeedKmArr[i])
                MaxSpeedFirst = MaxSpeedKmArr[i];
            if (MaxSpeedSecond < MaxSpeedKmArr[i+Constants.HALF_MAX_SPEED_COUNT])
                MaxSpeedSecond = MaxSpeedKmArr[i+Constants.HALF_MAX_SPEED_COUNT];
        }

        if (MaxSpeedFirst>MaxSpeedSecond)
            MaxSpeedKm = MaxSpeedFirst;
        else
            MaxSpeedKm = MaxSpeedSecond;
    }

    void Clear10m() {
        distance10m = 0.0f;
        speed10m = 0;
    }

}
