/*
 * Runs the whole app inside Robolectric as a hand-driven demo. It starts the lookup server, turns
 * on the chosen switches and opens the settings screen. It then rings each number from the numbers
 * property and prints the notifications and toasts that call produced, plus whether it was ended.
 * Before each ring it snapshots notifications, toasts, ended calls and stored entries, so only
 * what that call added is printed. It finishes with the stored recent calls and the rows of the
 * recents screen.
 */
package com.calrevex.callerid;

import static com.calrevex.callerid.Phone.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calrevex.callerid.stubs.LookupServer;
import com.calrevex.callerid.stubs.PhoneTestRunner;
import com.calrevex.callerid.stubs.ShadowCallControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app in its host, Robolectric, against the stub lookup server, rings the
 * numbers given and prints what the phone would show. The plain test run leaves it out:
 *   mvn -q test -Dtest=StartApp -Dnumbers="+447700900001 +15551234567" [-Dsettings=KEY_TOSTS,...]
 */
@RunWith(PhoneTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        LookupServer server = Phone.startServer();
        // With no settings property, notifications and toasts are on; any listed key is set to
        // true, and none are set to false.
        for (String key : System.getProperty("settings", "KEY_NOTIFICATIONS,KEY_TOSTS").split(",")) {
            Phone.setting(key.trim(), true);
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("Lookup server: " + server.url() + "; MainActivity started");

        // With the numbers property missing, "".split gives one empty string, so a single call
        // with an empty number is rung. That stores no entry, so waitForRecents runs its full 10
        // s.
        for (String number : System.getProperty("numbers", "").trim().split("\\s+")) {
            List<Notification> notifications = new ArrayList<>(Phone.notifications());
            int toasts = shadowOf(app()).getShownToasts().size();
            int ended = ShadowCallControl.endedCalls;
            int recents = new SharedPreferencesRecentsCalls(app()).loadSharedPreferences().size();
            System.out.println("\n== Ringing: " + number);
            Phone.ring(number);
            // Waits for the new entry, then 1.5 s more so replies that arrive after logging are
            // also printed.
            Phone.waitForRecents(recents + 1);
            long end = System.currentTimeMillis() + 1500;
            Phone.waitFor(() -> System.currentTimeMillis() > end);

            List<Notification> posted = new ArrayList<>(Phone.notifications());
            // Keeps only notifications that were not present before this ring.
            posted.removeAll(notifications);
            for (Notification notification : posted) {
                System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            // Toasts are taken from the count saved before the ring onward.
            for (Toast toast : shadowOf(app()).getShownToasts().subList(toasts, shadowOf(app()).getShownToasts().size())) {
                System.out.println("Toast: " + texts(toast.getView()));
            }
            System.out.println("Call ended: " + (ShadowCallControl.endedCalls > ended ? "yes" : "no"));
        }

        System.out.println("\n== Stored recent calls");
        for (RecentCall call : new SharedPreferencesRecentsCalls(app()).loadSharedPreferences()) {
            System.out.println(call.getId() + " | " + call.getNumer() + " | " + call.getData() + " " + call.getGodzina()
                    + " | " + call.getOpis() + " | " + call.getNumer_sec());
        }
        System.out.println("\n== RecentsActivity rows");
        // Opened after all the calls, so it loads every stored entry.
        RecentsActivity recentsActivity = Robolectric.buildActivity(RecentsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = recentsActivity.findViewById(R.id.recyclerViewRecents);
        // Only rows attached to the window are printed, so a long list shows just the entries that
        // fit.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(texts(list.getChildAt(i)));
        }
        server.stop();
    }

    /** The shown, non-empty texts of a view and its children, in layout order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view is skipped with all its children, even visible ones, matching what the
        // screen shows.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
