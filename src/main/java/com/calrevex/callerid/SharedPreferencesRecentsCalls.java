/*
 * Persists the recent-calls list as one Gson JSON string under a single key in its own private
 * "recent_calls_preferences" file, and reads it back as RecentCall objects. One preferences handle
 * and one editor, both created in the constructor, are reused by every save and clear call.
 */
package com.calrevex.callerid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SharedPreferencesRecentsCalls {

    private static final String RECENT_CALLS_PREFERENCES = "recent_calls_preferences";
    private static final String RECENT_CALLS_KEY = "recent_calls_key";
    private SharedPreferences shref;
    private SharedPreferences.Editor editor;
    private Context context;

    public SharedPreferencesRecentsCalls(Context context) {
        this.context = context;
        shref = context.getSharedPreferences(RECENT_CALLS_PREFERENCES, Context.MODE_PRIVATE);
        editor = shref.edit();
    }

    public void saveSharedPreferences(List<RecentCall> recentCallList) {
        Gson gson = new Gson();
        String recentCalls = gson.toJson(recentCallList);
        // The old value is removed and applied first, then the new JSON is put and committed
        // synchronously, so the key holds the latest list.
        editor.remove(RECENT_CALLS_KEY).apply();
        editor.putString(RECENT_CALLS_KEY, recentCalls);
        editor.commit();
    }

    public List<RecentCall> loadSharedPreferences() {
        List<RecentCall> tmpList = new ArrayList<RecentCall>();

        // A missing key yields a new empty ArrayList, so callers can iterate the result without a
        // null check.
        if (shref.contains(RECENT_CALLS_KEY)) {
            Gson gson = new Gson();
            String savedJSON = shref.getString(RECENT_CALLS_KEY, "");
            // The anonymous TypeToken keeps the RecentCall element type, which Gson needs to
            // rebuild typed objects from the JSON array.
            Type type = new TypeToken<List<RecentCall>>() {
            }.getType();
            tmpList = gson.fromJson(savedJSON, type);
        }
        return tmpList;
    }

    public void clearSharedPreferences() {
        // This file holds only the recent-calls key, so clearing it removes nothing the other
        // stores use.
        editor.clear();
        editor.commit();
    }
}
