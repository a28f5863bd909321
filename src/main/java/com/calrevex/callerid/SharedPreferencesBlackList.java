/*
 * Stores the black list as one JSON string under a single key in a private SharedPreferences file,
 * using Gson to turn the list into text and back. The constructor opens the file and creates one
 * editor, which every save and clear call reuses.
 */
package com.calrevex.callerid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SharedPreferencesBlackList {

    private static final String BLACK_LIST_PREFERENCES = "black_list_preferences";
    private static final String BLACK_LIST_KEY = "black_list_key";
    private SharedPreferences shref;
    private SharedPreferences.Editor editor;
    private Context context;

    public SharedPreferencesBlackList(Context context) {
        this.context = context;
        shref = context.getSharedPreferences(BLACK_LIST_PREFERENCES, Context.MODE_PRIVATE);
        editor = shref.edit();
    }

    public void saveSharedPreferences(List<BlackListItem> blackListItemList) {
        Gson gson = new Gson();
        String blackListItems = gson.toJson(blackListItemList);
        // The remove is applied asynchronously before the new string is put. commit then writes
        // synchronously, and its boolean result is ignored.
        editor.remove(BLACK_LIST_KEY).apply();
        editor.putString(BLACK_LIST_KEY, blackListItems);
        editor.commit();
    }

    public List<BlackListItem> loadSharedPreferences() {
        List<BlackListItem> tmpList = new ArrayList<BlackListItem>();

        if (shref.contains(BLACK_LIST_KEY)) {
            Gson gson = new Gson();
            String savedJSON = shref.getString(BLACK_LIST_KEY, "");
            Type type = new TypeToken<List<BlackListItem>>() {
            }.getType();
            // TypeToken keeps the generic element type, so Gson builds BlackListItem objects. A
            // list saved as null is stored as "null" and loads back as null, while a missing key
            // gives the empty list.
            tmpList = gson.fromJson(savedJSON, type);
        }
        return tmpList;
    }

    public void clearSharedPreferences() {
        // Removes only BLACK_LIST_KEY, so the contact list stored in the same file stays.
        editor.remove(BLACK_LIST_KEY);
        editor.commit();
    }
}
