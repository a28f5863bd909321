/*
 * Stores the contact list as one JSON string under its own key, using Gson, in the same
 * preferences file name that SharedPreferencesBlackList uses. The constructor opens that file and
 * creates one editor, which every save and clear call reuses.
 */
package com.calrevex.callerid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SharedPreferencesContacts {

    private static final String CONTACT_LIST_PREFERENCES = "black_list_preferences";
    private static final String CONTACT_LIST_KEY = "contact_list_key";
    private SharedPreferences shref;
    private SharedPreferences.Editor editor;
    private Context context;

    public SharedPreferencesContacts(Context context) {
        this.context = context;
        shref = context.getSharedPreferences(CONTACT_LIST_PREFERENCES, Context.MODE_PRIVATE);
        editor = shref.edit();
    }

    public void saveSharedPreferences(List<Contact> contactList) {
        Gson gson = new Gson();
        String contactJSON = gson.toJson(contactList);
        // The removal is applied asynchronously first. The put and the commit then write
        // synchronously, and commit's result is ignored.
        editor.remove(CONTACT_LIST_KEY).apply();
        editor.putString(CONTACT_LIST_KEY, contactJSON);
        editor.commit();
    }

    public List<Contact> loadSharedPreferences() {
        List<Contact> tmpList = new ArrayList<Contact>();

        if (shref.contains(CONTACT_LIST_KEY)) {
            Gson gson = new Gson();
            String savedJSON = shref.getString(CONTACT_LIST_KEY, "");
            Type type = new TypeToken<List<Contact>>() {}.getType();
            // TypeToken keeps the element type, so Gson builds Contact objects. A missing key
            // returns the empty list, and a null list saved earlier loads back as null.
            tmpList = gson.fromJson(savedJSON, type);
        }
        return tmpList;
    }

    public void clearSharedPreferences() {
        // Removes only the contact list key, so the black list stored in the same file stays.
        editor.remove(CONTACT_LIST_KEY);
        editor.commit();
    }
}
