/*
 * Static state shared between screens. It holds parameter and state-byte names with their hide
 * flags, the adapter row lists and the error set. It also records which entry the user last
 * picked.
 */
package com.example.delcosuite2.delco_suite2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

//Для создания адаптеров

class DataForAdapters {
    static final String[] FROM = { "name", "value" };
    static final String ATTRIBUTE_DATA_NAME = "name";
    static final String ATTRIBUTE_DATA_VALUE = "value";
    static String[] ParamNames;
    /**
     * Parallel to ParamNames: 0 means the entry is listed, and any other value means it is hidden.
     */
    static byte[] ParamHideArr;
    static ArrayList<Map<String,Object>> DataList;
    static String[] StateByteNames;
    static byte[] StateByteHideArr;
    static ArrayList<Map<String,String>> StateByteList;
    static int ParametrPosition;//позиция парамера в списке
    static ArrayList<Map<String,String>> ErrorsList;
    static String[] FROM_ERRORS = { "name" };
    static final int[] TO = { R.id.tvName, R.id.tvData };
    static int[] TO_ERRORS = { R.id.tvName };

    static Set<String> ErrorsSet = new HashSet<>();

    static String ParametrType; //для поиска значения во фрагменте
}
