/*
 * Holds the fields of one formula as Formula fills them from CSV rows.
 */
package com.example.delcosuite2.delco_suite2;

/**
 * Класс для хранения параметров формулы
 */

public class FormulaType {
    /**
     * Formula sets this to 'H' when the byte field had an H prefix, and to 0 otherwise. In the
     * same way, numbyte2 stays -1 when no such row exists.
     */
    char type;
    int numbyte1;
    int numbyte2;
    float scaling;
    int precision;
    float offset;
    float base;
    String name;


    FormulaType(char type, int numbyte1, int numbyte2, float scaling, int precision, float offset, float base, String  name)
    {
        this.type = type;
        this.numbyte1 = numbyte1;
        this.numbyte2 = numbyte2;
        this.scaling = scaling;
        this.precision = precision;
        this.offset = offset;
        this.base = base;
        this.name = name;
    }
}
