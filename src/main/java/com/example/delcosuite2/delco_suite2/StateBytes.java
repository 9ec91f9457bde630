/*
 * Builds an array of state-byte descriptors from lines of a text table. SetStateByteArr takes the
 * entry count from the first line, then reads records from index 11 on and merges consecutive
 * records that share an id into one StateBytesType. GetStateBytesNames reads the names back, so
 * SetStateByteArr must run first.
 */
package com.example.delcosuite2.delco_suite2;

import android.text.Html;

import java.util.ArrayList;

public class StateBytes {
    int StateBytesCntr;
    StateBytesType[] StateByteArr;

    public void SetStateByteArr(ArrayList<String> strings) {
        int strSize = strings.size();
        // The second comma field of the first line is one more than the entry count, so "x,5"
        // gives 4 entries. Each run of consecutive ids must fit in this fixed size.
        StateBytesCntr = Integer.parseInt(strings.get(0).split(",")[1])-1;
        StateByteArr=new StateBytesType[StateBytesCntr];

        String[] tempStr;
        String tmp_id="", tmp_name="",tmp_yes="",tmp_no="";
        char tmp_type = 0;
        int tmp_numbyte = 0, tmp_mask = 0;
        int j = 0;

        for ( int i = 11; i < strSize; i++ ) {
            // a blank line, such as a trailing one, holds no field
            if (strings.get(i).trim().isEmpty()) continue;
            // A record is code, id and value. Splitting into at most three parts keeps any commas
            // inside the value.
            tempStr=strings.get(i).split(",", 3);

            // The first record's id is taken as the current one, so no empty entry is stored
            // before it.
            if(tmp_id == "") tmp_id = tempStr[1];
             if( tmp_id.compareTo(tempStr[1])!=0 ) {
                StateByteArr[j] = new StateBytesType(tmp_type, tmp_numbyte, tmp_name, tmp_mask, tmp_yes, tmp_no);
                j++;
                 tmp_id =tempStr[1];
                tmp_name="";
                 tmp_yes ="";
                 tmp_no  ="";
                 tmp_type = 0;
                 tmp_numbyte = 0;
                 tmp_mask = 0;
            }

            switch (Integer.parseInt(tempStr[0])) {
                case 0:
                    // Code 0 packs the type letter and the byte count together: "B2" gives type
                    // 'B' and numbyte 2. Codes outside 0 to 4 are ignored.
                    tmp_type = tempStr[2].substring(0, 1).charAt(0);
                    tmp_numbyte = Integer.parseInt(tempStr[2].substring(1));
                    break;
                case 1:
                    tmp_name=tempStr[2];
                    break;
                case 2:
                    tmp_mask = Integer.parseInt(tempStr[2]);
                    break;
                case 3:
                    tmp_yes=Html.fromHtml(tempStr[2]).toString();
                    break;
                case 4:
                    tmp_no=Html.fromHtml(tempStr[2]).toString();
                    break;
            }
        }
        // The last group has no id change after it, so it is stored here.
        StateByteArr[j] = new StateBytesType(tmp_type, tmp_numbyte, tmp_name, tmp_mask, tmp_yes, tmp_no);

    }
    public String[] GetStateBytesNames() {
        String[] names =new String[StateBytesCntr];

        for (int i = 0; i < StateBytesCntr; i++) names[i] = StateByteArr[i].name;

        return names;
    }

}
