package com.calrevex.callerid;

/**
 * One entry of the recent calls, stored by Gson as it is: numer is the name or number shown,
 * data the date, opis the rating text, godzina the time and numer_sec the number itself.
 */
public class RecentCall {

    private String id;
    private String numer;
    private String data;
    private String opis;
    private String godzina;
    private String numer_sec;

    public RecentCall(String id, String numer, String data, String opis, String godzina, String numer_sec) {
        this.id = id;
        this.numer = numer;
        this.data = data;
        this.opis = opis;
        this.godzina = godzina;
        this.numer_sec = numer_sec;
    }

    public String getId() {
        return id;
    }

    public String getNumer() {
        return numer;
    }

    public String getData() {
        return data;
    }

    public String getOpis() {
        return opis;
    }

    public String getGodzina() {
        return godzina;
    }

    public String getNumer_sec() {
        return numer_sec;
    }
}
