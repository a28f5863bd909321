package com.calrevex.callerid;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue, kept on the application context. A KEY_SERVER string in the
 * default preferences, when set, replaces the lookup server's base address in every request URL.
 */
public class myHandler {

    private static final String SERVER = "https://callerlookup.example";
    private static myHandler instance;
    private final Context context;
    private final RequestQueue requestQueue;

    private myHandler(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                String server = PreferenceManager.getDefaultSharedPreferences(myHandler.this.context).getString("KEY_SERVER", "");
                if (server.isEmpty() || !originalUrl.startsWith(SERVER)) return originalUrl;
                return server + originalUrl.substring(SERVER.length());
            }
        }));
    }

    public static synchronized myHandler getInstance(Context context) {
        // A new application context (a restarted process) gets a queue of its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new myHandler(context.getApplicationContext());
        }
        return instance;
    }

    public <T> void addToRequestQue(Request<T> request) {
        requestQueue.add(request);
    }
}
