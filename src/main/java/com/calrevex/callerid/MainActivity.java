/*
 * Shows the app's preference screen and, on Android 6.0 and later, asks for the phone-state,
 * call-log and call permissions together if any one of them is missing. When the launching intent
 * carries a number under PRZEKAZ_NUMER, it inflates the toast card layout and passes its views to
 * InterceptCall, which fills in that number's rating.
 */
package com.calrevex.callerid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * The settings screen, written by the switches of xml/preferences.xml into the default
 * preferences. Started with PRZEKAZ_NUMER, it also shows that number's rating card.
 */
public class MainActivity extends PreferenceActivity {

    /**
     * Always requested as one batch, so a single missing permission asks again for all three.
     */
    private static final String[] PHONE_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Runtime permission checks exist only from API 23; older versions grant these at install
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : PHONE_PERMISSIONS) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1; the break sends the request once, at the first missing
                    // permission, instead of once per missing one.
                    requestPermissions(PHONE_PERMISSIONS, 1);
                    break;
                }
            }
        }

        String numer = getIntent().getStringExtra(InterceptCall.PRZEKAZ_NUMER);
        // Without the extra, the activity is only the settings screen.
        if (numer != null) {
            // The same card and lookups as the toast of a ringing call.
            @SuppressLint("InflateParams") View layout = LayoutInflater.from(this).inflate(R.layout.toast_layout, null);
            TextView textViewNumber = layout.findViewById(R.id.textViewNumber);
            textViewNumber.setText(numer);
            new InterceptCall().showRatingForToast(this, layout, layout.findViewById(R.id.imageViewPhone),
                    layout.findViewById(R.id.textViewRating), layout.findViewById(R.id.textViewRank), numer,
                    layout.findViewById(R.id.textViewLocation), layout.findViewById(R.id.textViewFirstRating),
                    layout.findViewById(R.id.textViewSecondRating));
        }
    }
}
