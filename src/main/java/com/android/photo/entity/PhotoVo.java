package com.android.photo.entity;

import java.io.Serializable;

/**
 * One ID-photo spec: its name and its size in mm, such as 22*32.
 */
public class PhotoVo implements Serializable {

    /**
     * Serializable so an intent extra can carry it. Both fields stay as given, even null.
     */
    private String DES;
    private String SIZE;

    public PhotoVo(String DES, String SIZE) {
        this.DES = DES;
        this.SIZE = SIZE;
    }

    public String getDES() {
        return DES;
    }

    public String getSIZE() {
        return SIZE;
    }
}
