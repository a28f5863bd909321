/*
 * Runs the three SharedPreferences-backed stores for the block list, contacts and recent calls
 * under Robolectric, using the application context from Phone.app. The first test checks that each
 * store starts empty, that a save replaces the whole stored list and can be read by a new store
 * instance, and that clear empties it. The second test checks that clearing either list leaves the
 * other intact.
 */
package com.calrevex.callerid;

import static com.calrevex.callerid.Phone.app;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    @Test
    public void eachStoreSavesLoadsAndStartsEmpty() {
        SharedPreferencesBlackList blackList = new SharedPreferencesBlackList(app());
        SharedPreferencesContacts contacts = new SharedPreferencesContacts(app());
        SharedPreferencesRecentsCalls recents = new SharedPreferencesRecentsCalls(app());
        // Robolectric gives each test a fresh application, so nothing written by the other test
        // shows up here.
        assertEquals(0, blackList.loadSharedPreferences().size());
        assertEquals(0, contacts.loadSharedPreferences().size());
        assertEquals(0, recents.loadSharedPreferences().size());

        blackList.saveSharedPreferences(Arrays.asList(new BlackListItem("111"), new BlackListItem("222")));
        contacts.saveSharedPreferences(Arrays.asList(new Contact("Anna", "333")));
        recents.saveSharedPreferences(Arrays.asList(new RecentCall("4", "Anna", "18-12-2026", "Danger number", "10:15", "+44333")));
        // Saving a one-item list after a two-item one leaves only 222, so save overwrites the list
        // rather than appending to it.
        blackList.saveSharedPreferences(Arrays.asList(new BlackListItem("222")));

        // New instances read back what earlier instances wrote, so the data lives in the
        // preferences and not in the store object.
        assertEquals(1, new SharedPreferencesBlackList(app()).loadSharedPreferences().size());
        assertEquals("222", new SharedPreferencesBlackList(app()).loadSharedPreferences().get(0).getNumer());
        assertEquals("Anna", new SharedPreferencesContacts(app()).loadSharedPreferences().get(0).getName());
        RecentCall call = new SharedPreferencesRecentsCalls(app()).loadSharedPreferences().get(0);
        // Joining every getter checks that each constructor argument lands in its own field, in
        // order: id, numer, data, opis, godzina, numer_sec.
        assertEquals("4 Anna 18-12-2026 Danger number 10:15 +44333", call.getId() + " " + call.getNumer() + " " + call.getData()
                + " " + call.getOpis() + " " + call.getGodzina() + " " + call.getNumer_sec());

        recents.clearSharedPreferences();
        assertEquals(0, recents.loadSharedPreferences().size());
    }

    @Test
    public void clearingOneListKeepsTheOtherInTheSharedFile() {
        new SharedPreferencesBlackList(app()).saveSharedPreferences(Arrays.asList(new BlackListItem("111")));
        new SharedPreferencesContacts(app()).saveSharedPreferences(Arrays.asList(new Contact("Anna", "333")));
        // Clearing contacts must leave the block list's saved entry in place.
        new SharedPreferencesContacts(app()).clearSharedPreferences();
        assertEquals(0, new SharedPreferencesContacts(app()).loadSharedPreferences().size());
        assertEquals("111", new SharedPreferencesBlackList(app()).loadSharedPreferences().get(0).getNumer());

        // The reverse case, so the result does not depend on which store is cleared.
        new SharedPreferencesContacts(app()).saveSharedPreferences(Arrays.asList(new Contact("Anna", "333")));
        new SharedPreferencesBlackList(app()).clearSharedPreferences();
        assertEquals(0, new SharedPreferencesBlackList(app()).loadSharedPreferences().size());
        assertEquals("Anna", new SharedPreferencesContacts(app()).loadSharedPreferences().get(0).getName());
    }
}
