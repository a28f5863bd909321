/*
 * Drives the call interception end to end. Each test starts a fresh lookup server through
 * Phone.startServer, sets preference switches, then delivers a ringing call with Phone.ring. It
 * then checks ended calls (ShadowCallControl.endedCalls), stored recent calls, notifications and
 * toasts. Results that depend on a server reply are polled with waitFor or waitForRecents. Checks
 * that something did not happen first call settle, so late replies have had time to arrive.
 */
package com.calrevex.callerid;

import static com.calrevex.callerid.Phone.app;
import static com.calrevex.callerid.Phone.notifications;
import static com.calrevex.callerid.Phone.ring;
import static com.calrevex.callerid.Phone.setting;
import static com.calrevex.callerid.Phone.settle;
import static com.calrevex.callerid.Phone.waitFor;
import static com.calrevex.callerid.Phone.waitForRecents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.calrevex.callerid.stubs.LookupServer;
import com.calrevex.callerid.stubs.PhoneTestRunner;
import com.calrevex.callerid.stubs.ShadowCallControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Ringing calls delivered to the app as PHONE_STATE broadcasts, against the stub lookup server. */
@RunWith(PhoneTestRunner.class)
public class InterceptCallTest {

    private LookupServer server;

    @Before
    public void setUp() throws Exception {
        // The server listens on a new port each time, and startServer writes its address into
        // KEY_SERVER so myHandler rewrites request URLs to it.
        server = Phone.startServer();
        // The counter is static and would otherwise carry over from earlier tests.
        ShadowCallControl.endedCalls = 0;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String body(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void blackListedNumberIsEnded() throws Exception {
        // The stored entry matches the rung number exactly.
        new SharedPreferencesBlackList(app()).saveSharedPreferences(Arrays.asList(new BlackListItem("0201234567")));
        ring("0201234567");
        // Checked right after ring without waiting, so the black-list ending happens during
        // onReceive, before any server reply.
        assertEquals(1, ShadowCallControl.endedCalls);
        // Differs only in the last digit and must not be ended, so matching is not by prefix.
        ring("0201234568");
        assertEquals(1, ShadowCallControl.endedCalls);
    }

    @Test
    public void ukNumberMatchesBlackListEntryWithoutCountryCodeAndNotificationSaysBlocked() throws Exception {
        // The entry is stored without the +44 that the ringing number carries. The test expects
        // them to match and the call to be ended.
        new SharedPreferencesBlackList(app()).saveSharedPreferences(Arrays.asList(new BlackListItem("7700900010")));
        setting("KEY_NOTIFICATIONS", true);
        ring("+447700900010");
        assertEquals(1, ShadowCallControl.endedCalls);
        assertTrue(waitFor(() -> notifications().size() == 1));
        assertEquals("A call from the number has been blocked: +447700900010", title(notifications().get(0)));
    }

    @Test
    public void blockAllEndsAndLogsEveryCallWithoutLookups() throws Exception {
        // Block-all ends the call at once, yet still logs it with the rating text asserted below.
        // No notification or toast appears even though both switches are on.
        setting("KEY_ALL_BLOCK", true);
        setting("KEY_NOTIFICATIONS", true);
        setting("KEY_TOSTS", true);
        ring("+447700900010");
        assertEquals(1, ShadowCallControl.endedCalls);
        assertEquals("Very positive number", waitForRecents(1).get(0).getOpis());
        settle();
        assertEquals(0, notifications().size());
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void blockTheWorstEndsRankOneToThreeOnly() throws Exception {
        setting("KEY_BLOCK_THE_WORST", true);
        ring("+447700900003");
        // Unlike the black list, this needs waitFor: the decision depends on the server's rank
        // reply. Only the first of the two numbers is expected to be ended.
        assertTrue(waitFor(() -> ShadowCallControl.endedCalls == 1));
        ring("+447700900004");
        // The second call's entry is waited for, and settle lets its reply arrive before the count
        // is checked.
        waitForRecents(2);
        settle();
        assertEquals(1, ShadowCallControl.endedCalls);
    }

    @Test
    public void trustedContactIsNotBlockedNorShownAndIsLoggedByName() throws Exception {
        // The trusted contact is stored without +44, matching the +44 ringing number. With
        // KEY_NOT_MONIT_TRUSTED on, it is neither ended nor shown, even with block-the-worst on,
        // and its entry carries the contact's name as numer.
        new SharedPreferencesContacts(app()).saveSharedPreferences(Arrays.asList(new Contact("Anna", "7700900001")));
        setting("KEY_NOT_MONIT_TRUSTED", true);
        setting("KEY_BLOCK_THE_WORST", true);
        setting("KEY_NOTIFICATIONS", true);
        setting("KEY_TOSTS", true);
        ring("+447700900001");
        assertEquals("Anna", waitForRecents(1).get(0).getNumer());
        settle();
        assertEquals(0, ShadowCallControl.endedCalls);
        assertEquals(0, notifications().size());
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void everyRingingCallIsLoggedWithTheNextId() throws Exception {
        ring("+447700900004");
        RecentCall first = waitForRecents(1).get(0);
        // Ids are strings counting from "1" in an empty store; the second call gets "2".
        assertEquals("1", first.getId());
        assertEquals("+447700900004", first.getNumer());
        // The date uses the device's current day in dd-MM-yyyy; the time is checked only for its
        // HH:mm shape.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), first.getData());
        assertEquals("Danger number", first.getOpis());
        assertTrue(first.getGodzina().matches("\\d\\d:\\d\\d"));
        assertEquals("+447700900004", first.getNumer_sec());
        // Spaces are expected to be stripped from numer_sec: "07 700 900" is stored as "07700900",
        // with the rating text for a number the server does not rate.
        ring("07 700 900");
        RecentCall second = waitForRecents(2).get(1);
        assertEquals("2", second.getId());
        assertEquals("07700900", second.getNumer_sec());
        assertEquals("Check phone number in the database", second.getOpis());
    }

    @Test
    public void notificationShowsCommentsAndOpensTheNumber() throws Exception {
        setting("KEY_NOTIFICATIONS", true);
        ring("+447700900001");
        assertTrue(waitFor(() -> notifications().size() == 1));
        Notification notification = notifications().get(0);
        assertEquals("Incoming call from: +447700900001", title(notification));
        // The body's exact separators are pinned, so any change to how the reviews are joined
        // breaks this assertion.
        assertEquals("Dangerous number, reviews:\n1. Claims to be from the bank and asks for card details\n2.Calls every day at dinner time",
                body(notification));
        // Tapping the notification must open MainActivity with the number, the same entry as a row
        // tap in the recents.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("+447700900001", tap.getStringExtra(InterceptCall.PRZEKAZ_NUMER));
    }

    @Test
    public void toastShowsRatingLocationAndComments() throws Exception {
        setting("KEY_TOSTS", true);
        ring("+447700900001");
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
        View card = ShadowToast.getLatestToast().getView();
        assertEquals("Very dangerous number", text(card, R.id.textViewRating));
        // The rank is shown as a fraction of 10.
        assertEquals("Number ranking 1/10", text(card, R.id.textViewRank));
        assertEquals("+447700900001", text(card, R.id.textViewNumber));
        assertEquals("Manchester, United Kingdom", text(card, R.id.textViewLocation));
        assertEquals("- Claims to be from the bank and asks for card details", text(card, R.id.textViewFirstRating));
        assertEquals("- Calls every day at dinner time", text(card, R.id.textViewSecondRating));
        // Both comment lines are filled here, so the second one must be visible.
        assertEquals(View.VISIBLE, card.findViewById(R.id.textViewSecondRating).getVisibility());
    }

    @Test
    public void unknownNumberGetsItsTexts() throws Exception {
        setting("KEY_NOTIFICATIONS", true);
        setting("KEY_TOSTS", true);
        ring("+15551234567");
        assertTrue(waitFor(() -> notifications().size() == 1 && ShadowToast.getLatestToast() != null));
        // The body keeps its trailing newline even without reviews.
        assertEquals("No number in the database\n", body(notifications().get(0)));
        View card = ShadowToast.getLatestToast().getView();
        assertEquals("No number in the database", text(card, R.id.textViewRating));
        assertEquals("You can add it now", text(card, R.id.textViewRank));
        // With no location known, the location line is hidden (GONE), not left blank.
        assertEquals(View.GONE, card.findViewById(R.id.textViewLocation).getVisibility());
    }

    @Test
    public void withoutServerTheCallIsStillLoggedAndTheNotificationSaysSo() throws Exception {
        // Stopped before ringing, so the lookup fails. The entry is still stored with a fallback
        // rating, and the notification tells the user to check the connection.
        server.stop();
        setting("KEY_NOTIFICATIONS", true);
        ring("+447700900001");
        assertEquals("Check phone number in the database", waitForRecents(1).get(0).getOpis());
        assertTrue(waitFor(() -> notifications().size() == 1));
        assertEquals("Check if you have an internet connection.\nThen click to check the number +447700900001 in the application.",
                body(notifications().get(0)));
    }

    @Test
    public void emptyNumberDoesNothing() throws Exception {
        setting("KEY_NOTIFICATIONS", true);
        // An empty number yields no stored entry and no notification. settle gives any stray reply
        // time to arrive first.
        ring("");
        settle();
        assertEquals(0, new SharedPreferencesRecentsCalls(app()).loadSharedPreferences().size());
        assertEquals(0, notifications().size());
    }

    @Test
    public void roamingHidesNotificationAndToastUnlessAllowed() throws Exception {
        // Robolectric's TelephonyManager shadow reports roaming. Without KEY_ROAMING the call is
        // still logged, but nothing is shown.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        setting("KEY_NOTIFICATIONS", true);
        setting("KEY_TOSTS", true);
        ring("+447700900010");
        waitForRecents(1);
        settle();
        assertEquals(0, notifications().size());
        assertEquals(null, ShadowToast.getLatestToast());

        // The same number rings again after the switch is on, and now both the notification and
        // the toast appear.
        setting("KEY_ROAMING", true);
        ring("+447700900010");
        assertTrue(waitFor(() -> notifications().size() == 1 && ShadowToast.getLatestToast() != null));
    }

    @Test
    public void numberDetailsShowTheRatingCard() throws Exception {
        // Opens the details screen directly, with a number outside the UK, and checks the card's
        // texts from the server.
        Intent intent = new Intent(app(), MainActivity.class).putExtra(InterceptCall.PRZEKAZ_NUMER, "+48221234567");
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
        View card = ShadowToast.getLatestToast().getView();
        assertEquals("+48221234567", text(card, R.id.textViewNumber));
        assertEquals("Medium dangerous number", text(card, R.id.textViewRating));
        assertEquals("Warsaw, Poland", text(card, R.id.textViewLocation));
        assertEquals("- Survey about internet providers", text(card, R.id.textViewFirstRating));
    }

    @Test
    public void rowTapOpensTheNumberDetails() throws Exception {
        // The shown name and the number differ here, so the assertion shows which field the tap
        // passes on.
        List<RecentCall> calls = Arrays.asList(new RecentCall("1", "Anna", "18-12-2026", "Positive number", "10:00", "+447700900001"));
        new SharedPreferencesRecentsCalls(app()).saveSharedPreferences(calls);
        RecentsActivity activity = Robolectric.buildActivity(RecentsActivity.class).setup().get();
        // R.id.recentCallItem resolves to the first attached row, the only one here.
        activity.findViewById(R.id.recentCallItem).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("+447700900001", started.getStringExtra(InterceptCall.PRZEKAZ_NUMER));
    }
}
