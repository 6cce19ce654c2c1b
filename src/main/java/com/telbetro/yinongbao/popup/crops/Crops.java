/*
 * Immutable record for one crop: its display name, the letter it is grouped under in the crop
 * list, and an id string.
 */
package com.telbetro.yinongbao.popup.crops;

public class Crops {
    private String name, letter, fid;

    public Crops(String name, String letter, String fid) {
        this.name = name;
        this.letter = letter;
        this.fid = fid;
    }

    public String getName() {
        return name;
    }

    public String getLetter() {
        return letter;
    }

    public String getFid() {
        return fid;
    }
}
