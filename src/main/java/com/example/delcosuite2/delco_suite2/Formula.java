/*
 * Builds a table of formula descriptions from CSV text lines and lists their parameter names.
 * SetFormulaArr reads the formula count from the first line, skips the rows before index 21, and
 * groups the remaining rows by their ID column. Each run of consecutive rows with one ID fills a
 * single FormulaType through numbered field codes. GetParamNames then appends seven fixed names
 * from Constants after the formula names, so it should run after SetFormulaArr.
 */
package com.example.delcosuite2.delco_suite2;

import java.util.ArrayList;

class Formula {

    FormulaType[] FormulaArr;
    int FormulaCntr;

    void SetFormulaArr(ArrayList<String> CSVLines) {

        int CSVIndex;
        int CSVSize;

        CSVSize = CSVLines.size();

        String[] lineArr;
        String ID, currID = "", strTemp;

        char typeLocal = 0;
        int numbyte1 = 0, numbyte2 = -1, precision = 0;
        float scaling = 0.0f, offset = 0.0f, base = 0.0f;
        String name = "";

        lineArr = CSVLines.get(0).split(",");
        // The declared count is stored minus one, and it fixes the array size. The number of
        // consecutive ID groups must not exceed this size, or the writes at the group change or
        // after the loop throw ArrayIndexOutOfBoundsException.
        FormulaCntr = Integer.parseInt(lineArr[1]) - 1;
        FormulaArr = new FormulaType[FormulaCntr];

        int i = 0,ps;


        for (CSVIndex = 21; CSVIndex < CSVSize; ++CSVIndex) {
            // a blank line, such as a trailing one, holds no field
            if (CSVLines.get(CSVIndex).trim().isEmpty()) continue;
            // The limit of 3 keeps any commas inside the value field. For example, "3,5,0,25"
            // gives ["3","5","0,25"], and the decimal comma is later turned into a point to give
            // 0.25.
            lineArr = CSVLines.get(CSVIndex).split(",", 3);

            ID = lineArr[1];
            if (currID.equals("")) {
                currID = ID;
            }
            // A change of ID stores the group collected so far and resets the defaults. Because of
            // this, an ID that shows up again after another ID starts a new entry instead of
            // extending the old one.
            if (currID.compareTo(ID) != 0) {
                FormulaArr[i] = new FormulaType(typeLocal, numbyte1, numbyte2, scaling, precision, offset, base, name);

                //Ниже присваиваем переменным значения по умолчанию

                name = "";

                currID = ID;

                typeLocal = 0;
                numbyte1 = 0;
                numbyte2 = -1;
                scaling = 0.0f;
                precision = 0;
                offset = 0.0f;
                base = 0.0f;
                i++;

            }

            switch (Integer.parseInt(lineArr[0]))
            {

                case 0:
                    // A value such as "H12" gives numbyte1 12 and type 'H'. A plain "12" gives 12
                    // and type 0.
                    ps = lineArr[2].indexOf("H");
                    if (ps >= 0) {
                        numbyte1 = Integer.parseInt(lineArr[2].substring(ps + 1));
                        typeLocal = 'H';
                    } else {
                        numbyte1 = Integer.parseInt(lineArr[2]);
                        typeLocal = 0;
                    }
                    break;
                case 1:
                    numbyte2 = Integer.parseInt(lineArr[2]);
                    break;
                case 2:
                    name = lineArr[2];
                    break;
                case 3:
                    // A fraction such as "1/4" is divided out to 0.25.
                    ps = lineArr[2].indexOf("/");
                    if (ps >= 0) {
                        strTemp = lineArr[2].substring(0, ps).replace(',', '.');
                        scaling = Float.parseFloat(strTemp);
                        strTemp = lineArr[2].substring(ps + 1).replace(',', '.');
                        scaling = scaling / Float.parseFloat(strTemp);
                    } else
                        scaling = Float.parseFloat(lineArr[2].replace(',', '.'));
                    break;
                case 4:
                    precision = Integer.parseInt(lineArr[2]);
                    break;
                case 5:
                    offset = Float.parseFloat(lineArr[2].replace(',', '.'));
                    break;
                case 6:
                    base = Float.parseFloat(lineArr[2].replace(',', '.'));

                default:
                    break;
            }

        }
        // The last group has no following ID change, so it is stored here. This runs even when no
        // rows follow index 21, and then index 0 gets a formula built from the defaults.
        FormulaArr[i] = new FormulaType(typeLocal, numbyte1, numbyte2, scaling, precision, offset, base, name);

    }

    public String[] GetParamNames() {
        // The array has seven slots for the fixed names after the formula names. For example,
        // FormulaCntr 3 gives 10 entries, with the constants at indexes 3 to 9. If SetFormulaArr
        // was never called, FormulaCntr is 0 and only the seven constants are returned.
        String[] ParamNames = new String[FormulaCntr + 7];
        int i;
        for (i = 0; i < FormulaCntr;i++)
        {
            ParamNames[i] = FormulaArr[i].name;
        }
        ParamNames[i] = Constants.param_consumption;
        i++;
        ParamNames[i] = Constants.param_instant_consumption;
        i++;
        ParamNames[i] = Constants.param_average_consumption;
        i++;
        ParamNames[i] = Constants.param_100_instant_consumption;
        i++;
        ParamNames[i] = Constants.param_100_average_consumption;
        i++;
        ParamNames[i] = Constants.param_expected_time_work;
        i++;
        ParamNames[i] = Constants.param_expected_mileage;
        return ParamNames;
    }
}
