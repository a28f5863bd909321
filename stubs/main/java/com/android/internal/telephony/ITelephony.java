/*
 * Stand-in for the phone's hidden call-control interface, which the public SDK does not ship.
 * It declares only the member that InterceptCall.blockNumber calls. On a phone the system hands
 * out its own implementation through TelephonyManager.getITelephony().
 */
package com.android.internal.telephony;

public interface ITelephony {

    // Declared with the result type of the platform's own interface, so that it links on a phone.
    boolean endCall();
}
