package com.calrevex.callerid;

/**
 * One number on the black list, stored by Gson as it is.
 */
public class BlackListItem {

    private String numer;

    public BlackListItem(String numer) {
        this.numer = numer;
    }

    public String getNumer() {
        return numer;
    }
}
