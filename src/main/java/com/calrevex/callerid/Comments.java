package com.calrevex.callerid;

/**
 * One comment on a number from the lookup server: the number, its rating label and the text.
 */
public class Comments {

    private String tel_number;
    private String rating;
    private String comment;

    public Comments(String tel_number, String rating, String comment) {
        this.tel_number = tel_number;
        this.rating = rating;
        this.comment = comment;
    }

    public String getTel_number() {
        return tel_number;
    }

    public String getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }
}
