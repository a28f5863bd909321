package com.calrevex.callerid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.calrevex.callerid.stubs.LookupServer;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone's part in the tests and the start: the stub lookup server, the settings, a ringing
 * call delivered as the phone delivers it, and what the phone then shows.
 */
public class Phone {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stub lookup server on a free loopback port and points the app at it. */
    public static LookupServer startServer() throws Exception {
        LookupServer server = LookupServer.start(0, "stubs/lookup-data.txt");
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("KEY_SERVER", server.url()).commit();
        return server;
    }

    public static void setting(String key, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, on).commit();
    }

    /**
     * Delivers PHONE_STATE RINGING for the number as the phone does: to each receiver that the
     * manifest registers for it, a new instance for every broadcast (Robolectric's sendBroadcast
     * would hand every broadcast to one kept instance).
     */
    public static void ring(String number) throws Exception {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        for (ResolveInfo receiver : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app(), intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where Volley delivers its replies, until done or 10 s have passed. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /** Lets replies still on their way arrive, for checks that something did not happen. */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Waits for the recent-call entry that every ringing call with a number stores. */
    public static List<RecentCall> waitForRecents(int count) throws InterruptedException {
        waitFor(() -> new SharedPreferencesRecentsCalls(app()).loadSharedPreferences().size() >= count);
        return new SharedPreferencesRecentsCalls(app()).loadSharedPreferences();
    }

    public static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
