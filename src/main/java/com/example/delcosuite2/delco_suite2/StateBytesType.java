/*
 * Holds one state-byte descriptor filled by StateBytes: type letter, byte count, name, mask, and
 * the yes and no texts.
 */
package com.example.delcosuite2.delco_suite2;

public class StateBytesType {
    public char type;
    public int numbyte;
    public String name;
    public int mask;
    String yes;
    String no;

    StateBytesType (char type, int numbyte, String name, int mask, String yes, String no) {
        this.type=type;
        this.numbyte=numbyte;
        this.name=name;
        this.mask=mask;
        this.yes=yes;
        this.no=no;
    }
}
