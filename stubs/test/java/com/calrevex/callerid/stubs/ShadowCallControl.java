/*
 * Stand-in for the phone's call control under Robolectric (a device): TelephonyManager's hidden
 * getITelephony() hands out an ITelephony whose endCall() counts the calls it ends.
 * PhoneTestRunner installs it.
 */
package com.calrevex.callerid.stubs;

import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowCallControl extends ShadowTelephonyManager {

    public static int endedCalls;

    @Implementation
    protected static ITelephony getITelephony() {
        return new ITelephony() {
            @Override
            public boolean endCall() {
                endedCalls++;
                return true;
            }
        };
    }
}
