package com.calrevex.callerid;

/**
 * A trusted contact, stored by Gson as it is. The number is kept without "+44".
 */
public class Contact {

    private String name;
    private String number;

    public Contact(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
