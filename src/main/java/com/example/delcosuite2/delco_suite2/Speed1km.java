package com.example.delcosuite2.delco_suite2;

import java.util.Arrays;

public class Speed1km {
    int[] MaxSpeedKmArr = new int[100];
    int MaxSppedKm;
    int MaxSpeedKmIndex;

    int spead10m;

    float distance10m;

    void ClearMaxSpeedKmArr() {
        Arrays.fill(MaxSpeedKmArr,0);
    }

    /**
     * Writes speed into a 100-slot ring that wraps at index 100, then sets MaxSppedKm to the
     * larger of the two half maxima.
     */
    void GetMaxSpeedKm(int speed) {
        MaxSpeedKmArr[MaxSpeedKmIndex] = speed;
        MaxSpeedKmIndex = MaxSpeedKmIndex + 1;
        if (MaxSpeedKmIndex==100)
            MaxSpeedKmIndex = 0;

        int MaxSpeedFirst = MaxSpeedKmArr[0];
        int MaxSpeedSecond = MaxSpeedKmArr[50];

        // i runs from 1 to 49 and i+50 covers 51 to 99; slots 0 and 50 seed the two maxima.
        for(int i = 1; i<50; i++) {
            if (MaxSpeedFirst < MaxSpeedKmArr[i])
                MaxSpeedFirst = MaxSpeedKmArr[i];
            if (MaxSpeedSecond < MaxSpeedKmArr[i+50])
                MaxSpeedSecond = MaxSpeedKmArr[i+50];
        }

        if (MaxSpeedFirst>MaxSpeedSecond)
            MaxSppedKm = MaxSpeedFirst;
        else
            MaxSppedKm = MaxSpeedSecond;
    }

    void Clear10m() {
        distance10m = 0.0f;
        spead10m = 0;
    }

}
