/*
 * Reacts to phone-state broadcasts for an incoming call: it can end the call, look the caller up
 * on a remote rating service, record the call in a stored recent-calls list, and show the result
 * as a notification, a custom toast, or both. onReceive reads the user's switches from the default
 * SharedPreferences, loads the blacklist, contacts and recent calls, then starts chains of
 * asynchronous Volley requests. The toast chain runs rating, then location, then comments, and
 * each stage fills views in one inflated layout; every path through it ends in showToast. The
 * notification path runs a comment lookup, then showNotification. Instance fields carry state from
 * onReceive to these callbacks: the caller's display name, the rating text, the next call id and
 * whether the call was blocked.
 */
package com.calrevex.callerid;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A BroadcastReceiver whose onReceive expects the intent to carry TelephonyManager's call-state
 * and incoming-number extras.
 */
public class InterceptCall extends BroadcastReceiver {

    /**
     * Set by the notification lookup when the single entry is an error or "not found" message
     * rather than real reviews; showNotification uses it to pick the layout without the "reviews"
     * header.
     */
    private boolean issue = false;
    /**
     * Becomes true once blockNumber has ended a call on this instance, which switches the
     * notification title to the blocked wording.
     */
    private boolean block = false;
    /**
     * True when the caller matches a stored contact and the user chose not to monitor trusted
     * numbers; it suppresses blocking by rank, the notification and the toast.
     */
    private boolean trusted = false;
    /**
     * Only updated when the roaming preference is off; when that preference is on it keeps its
     * initial false, so roaming never suppresses notifications or toasts.
     */
    private boolean isRoaming = false;
    /**
     * Intent extra key under which a tapped notification passes the caller's number to
     * MainActivity.
     */
    public static final String PRZEKAZ_NUMER = "przekaz_numer";
    private List<BlackListItem> blackList;
    private List<Contact> contactsList;
    /**
     * Reviews gathered for the notification; recreated in each onReceive and holding either one
     * entry per returned review or a single message entry.
     */
    private List<Comments> commentsListForNotification;
    /**
     * Reviews gathered for the toast; cleared before the lookup chain starts so that entries from
     * an earlier call are not shown.
     */
    private List<Comments> commentsListForToast = new ArrayList<>();
    private List<RecentCall> recentCallsList;
    Random generator = new Random();
    /**
     * Static, so it is shared by all instances; reassigned on each broadcast so that each call's
     * notification gets its own id in the range 2 to 501 rather than replacing the previous one,
     * though two calls can draw the same value.
     */
    private static int NOTIFICATION_ID;
    /**
     * Name saved with the recent-call record: first the raw number, then replaced by the contact's
     * name when contactExists finds a match.
     */
    private String contactName = "";
    /**
     * Rating text saved with the recent-call record. The default stays when no contact matched and
     * the lookup returns no entries; contactExists sets "Positive number", and a returned opinia
     * value overwrites either.
     */
    private String opis = "Check phone number in the database";
    /**
     * Id for the next recent-call record, one more than the id of the last stored record; for
     * example, a last record with id "7" gives 8, and an empty list gives 1.
     */
    private int id = 0;
    /**
     * A single channel id is used for every notification, so on API 26+ all calls share one
     * channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "my_notification_channel";




    @Override
    public void onReceive(final Context context, Intent intent) {
        // nextInt(500) returns 0 to 499, so adding 2 gives 2 to 501.
        NOTIFICATION_ID = generator.nextInt(500) + 2;
        commentsListForNotification = new ArrayList<>();
        commentsListForToast = new ArrayList<>();

        // Every switch defaults to false, so a fresh install does no blanket blocking, shows no
        // notifications or toasts, does not block by rank and still monitors trusted numbers.
        final SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final Boolean allBlock = mSharedPref.getBoolean("KEY_ALL_BLOCK", false);
        final Boolean notifications = mSharedPref.getBoolean("KEY_NOTIFICATIONS", false);
        final Boolean toasts = mSharedPref.getBoolean("KEY_TOSTS", false);
        final Boolean blockTheWorst = mSharedPref.getBoolean("KEY_BLOCK_THE_WORST", false);
        final Boolean notMonitTrusted = mSharedPref.getBoolean("KEY_NOT_MONIT_TRUSTED", false);
        final Boolean roaming = mSharedPref.getBoolean("KEY_ROAMING", false);

        recentCallsList = new ArrayList<>();
        // Each fresh ArrayList is replaced at once by the list the matching SharedPreferences
        // helper loads; of the three results, only the recent-calls list is checked for null
        // below.
        recentCallsList = new SharedPreferencesRecentsCalls(context).loadSharedPreferences();
        blackList = new ArrayList<>();
        blackList = new SharedPreferencesBlackList(context).loadSharedPreferences();
        contactsList = new ArrayList<>();
        contactsList = new SharedPreferencesContacts(context).loadSharedPreferences();
        if(recentCallsList != null) {
            // Ids are stored as strings and parsed back; the last entry is taken as the highest
            // id, so new ids keep rising as records are appended.
            if (recentCallsList.size() > 0) id = Integer.valueOf(recentCallsList.get(recentCallsList.size() - 1).getId());
        }
        id++;

        // When the user allows roaming, the device check is skipped; otherwise a roaming network
        // sets isRoaming, which later hides the notification and toast.
        if(!roaming){
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                // Any exception from the roaming query is only printed and leaves isRoaming at its
                // previous value.
                if(tm.isNetworkRoaming())isRoaming = true;
                else isRoaming = false;
            }catch(Exception e){
                e.printStackTrace();
            }
        }



        // Everything from here runs inside one try, so a missing extra or any runtime exception
        // ends handling for this broadcast, leaving only a printed stack trace.
        try {
            // Only the RINGING state is handled; any other state matches neither branch and
            // nothing happens.
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // requireNonNull throws if the intent has no extras, and the surrounding catch absorbs
            // that.
            String incomingNumber = Objects.requireNonNull(intent.getExtras()).getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

            // With blanket blocking off, the code checks the blacklist first, then trust, then
            // rank-based blocking, and finally runs the lookup display.
            if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING) && !allBlock) {

                // Blacklist matching runs only when a number was delivered.
                if(incomingNumber != null) {
                    // For UK callers, blacklist entries are compared without the +44 prefix; for
                    // example, "+441234567890" is matched against "1234567890", while any other
                    // number must match an entry exactly.
                    if (incomingNumber.substring(0, 3).equals("+44")) {
                        for (int i = 0; i < blackList.size(); i++) {
                            // blockNumber is called once for each matching entry, so duplicate
                            // blacklist entries call it again.
                            if (incomingNumber.substring(3).equals(blackList.get(i).getNumer())) {
                                blockNumber(context, incomingNumber);
                            }
                        }
                    } else {
                        for (int i = 0; i < blackList.size(); i++) {
                            if (incomingNumber.equals(blackList.get(i).getNumer())) {
                                blockNumber(context, incomingNumber);
                            }
                        }
                    }
                }

                // trusted stays false unless the user opted out of monitoring contacts;
                // contactExists also sets contactName and opis as a side effect.
                if(notMonitTrusted)trusted = contactExists(incomingNumber, contactsList);

                // Only untrusted callers go to the rank lookup, which ends the call asynchronously
                // for opinia values 1 to 3.
                if(blockTheWorst && !trusted)getRankForBlockingNumber(context, incomingNumber);

                // One layout is inflated per call and passed down the whole toast chain, so every
                // later stage writes into the same view before showToast displays it.
                LayoutInflater inflater = LayoutInflater.from(context);
                // Inflate the layout for this toast
                @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.toast_layout, null);

                // Resets both collections and the issue flag before any display lookup for this
                // call starts.
                commentsListForNotification.clear();
                commentsListForToast.clear();
                issue = false;


                // Views are looked up once and handed to the callbacks as final references.
                final ImageView imageViewPhone = layout.findViewById(R.id.imageViewPhone);
                final TextView textViewRating = layout.findViewById(R.id.textViewRating);
                final TextView textViewRank = layout.findViewById(R.id.textViewRank);
                final TextView textViewNumber = layout.findViewById(R.id.textViewNumber);
                final TextView textViewLocation = layout.findViewById(R.id.textViewLocation);
                final TextView textViewFirstRating = layout.findViewById(R.id.textViewFirstRating);
                final TextView textViewSecondRating = layout.findViewById(R.id.textViewSecondRating);


                // An empty number skips recording, the notification and the toast on this path.
                if(!incomingNumber.equals("")){

                    // Removes all whitespace; for example, "+44 1234 567890" becomes
                    // "+441234567890", and this stripped form is what the recent-call record and
                    // every later lookup receive.
                    incomingNumber = incomingNumber.replaceAll("\\s+","");
                    contactName = incomingNumber;

                    // Both branches make the same request; the contactExists call matters only for
                    // its side effect of setting contactName and opis before the recent-call
                    // record is saved.
                    if(contactExists(incomingNumber, contactsList ))getRatingForRecentCalls(context, incomingNumber);
                    else getRatingForRecentCalls(context, incomingNumber);

                    // Numbers that start with "+" or are longer than ten characters are treated as
                    // full international form; shorter ones without "+" are treated as domestic
                    // and labelled "United Kingdom".
                    if(incomingNumber.substring(0,1).equals("+") || incomingNumber.length() > 10){

                        // "+44" numbers get the fixed "United Kingdom" label, which the location
                        // lookup may later overwrite; other international numbers start with no
                        // location label set.
                        if(incomingNumber.substring(0,3).equals("+44")) {

                            // Notification and toast are independent switches. Both are skipped
                            // for trusted callers and while roaming, unless the roaming preference
                            // is on.
                            if(notifications && !trusted && !isRoaming) showCommentsForNotification(context, incomingNumber);
                            if(toasts && !trusted && !isRoaming){
                                textViewNumber.setText(incomingNumber);
                                textViewLocation.setText("United Kingdom");
                                textViewLocation.setVisibility(View.VISIBLE);
                                showRatingForToast(context, layout, imageViewPhone, textViewRating, textViewRank, incomingNumber, textViewLocation, textViewFirstRating, textViewSecondRating);
                            }
                        }
                        else{
                            if(notifications && !trusted && !isRoaming) showCommentsForNotification(context, incomingNumber);
                            if(toasts && !trusted && !isRoaming){
                                textViewNumber.setText(incomingNumber);
                                // No location text is set here, so for these numbers only the
                                // location lookup can fill that line.
                                showRatingForToast(context, layout, imageViewPhone, textViewRating, textViewRank, incomingNumber, textViewLocation, textViewFirstRating, textViewSecondRating);
                            }
                        }
                    }
                    else {
                        // Domestic-form numbers take the same display steps as +44 numbers.
                        if(notifications && !trusted && !isRoaming) showCommentsForNotification(context, incomingNumber);
                        if(toasts && !trusted && !isRoaming){
                            textViewNumber.setText(incomingNumber);
                            textViewLocation.setText("United Kingdom");
                            textViewLocation.setVisibility(View.VISIBLE);
                            showRatingForToast(context, layout, imageViewPhone, textViewRating, textViewRank, incomingNumber, textViewLocation, textViewFirstRating, textViewSecondRating);
                        }
                    }
                }

            } else if(state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING) && allBlock){
                // With blanket blocking on, every ringing call is recorded and ended, with no
                // blacklist, rank, notification or toast step; the number is not stripped of
                // whitespace on this path.
                contactName = incomingNumber;
                if(contactExists(incomingNumber, contactsList ))getRatingForRecentCalls(context, incomingNumber);
                else getRatingForRecentCalls(context, incomingNumber);
                // The recording request is queued first and the call is ended straight after; the
                // record itself is saved only when that request completes.
                blockNumber(context, incomingNumber);
            }

        }

        catch (Exception e){
            e.printStackTrace();
        }

        }

    /**
     * Posts the number to the comment service and turns each returned entry into a Comments item
     * holding the op-based rating and the "txt" review. An empty result, a parse error and a
     * network error each add a single message item and set issue. In every one of these outcomes,
     * showNotification runs once with the collected list.
     */
    public void showCommentsForNotification(final Context context, final String numer){

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://callerlookup.example/android/getCommentForNotification.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            // The response must be an object with an "All" array; any other shape
                            // throws JSONException and takes the error-message path.
                            JSONArray entries = obj.getJSONArray("All");

                            if(entries.length() == 0){
                                issue = true;
                                Comments comments = new Comments(numer, "No number in the database", "");
                                commentsListForNotification.add(comments);
                            }
                            else{
                                String rating = "";
                                for(int i=0; i<entries.length(); i++) {
                                    JSONObject jsonObj = entries.getJSONObject(i);
                                    // op values "1" to "4" map to positive, neutral, annoying and
                                    // dangerous, and anything else becomes "No rating"; rating is
                                    // reassigned for each entry, so each Comments item carries its
                                    // own entry's rating.
                                    switch (jsonObj.getString("op")){
                                        case "1": rating = "Positive number"; break;
                                        case "2": rating = "Neutral number"; break;
                                        case "3": rating = "Annoying number"; break;
                                        case "4": rating = "Dangerous number"; break;
                                        default: rating = "No rating";
                                        break;
                                    }
                                    Comments comments = new Comments(numer, rating, jsonObj.getString("txt"));
                                    commentsListForNotification.add(comments);
                                }
                            }
                            showNotification(context, commentsListForNotification, issue);
                        } catch (JSONException e) {
                            issue = true;
                            Comments comments = new Comments(numer, "Error reading data from the database", "");
                            commentsListForNotification.add(comments);
                            showNotification(context, commentsListForNotification, issue);
                            e.printStackTrace();

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        issue = true;
                        // The message asks the user to tap through, which opens MainActivity with
                        // this number through the notification's intent.
                        Comments comments = new Comments(numer, "Check if you have an internet connection.", "Then click to check the number " + numer + " in the application.");
                        commentsListForNotification.add(comments);
                        showNotification(context, commentsListForNotification, issue);
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("number", numer);
                return params;
            }
        };
        // The request is handed to myHandler's queue; the callbacks above run later, when Volley
        // delivers the response.
        myHandler.getInstance(context).addToRequestQue(stringRequest);
    }

    /**
     * Builds and posts one notification from the list. The title uses the first item's number, and
     * the body format depends on the list size and on issue. A notification is posted only for one
     * review, one message, or two reviews without issue; any other combination posts nothing.
     */
    public void showNotification(final Context context, final List<Comments> commentsList, boolean issue){


        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Each Comments item built in this class carries the looked-up number, so the first item's
        // number is the caller's.
        intent.putExtra(PRZEKAZ_NUMER, commentsList.get(0).getTel_number());

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the number passed on is the one from the latest call.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 , intent, PendingIntent.FLAG_UPDATE_CURRENT);


        String title_text = "Incoming call from: ";
        // block is an instance field set by blockNumber, so the blocked wording appears only if
        // this instance has already ended the call before this callback runs.
        if(block) title_text = "A call from the number has been blocked: ";


                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    // The channel's user-visible name includes the current caller's number;
                    // because the id is fixed, creating it again for a later call updates the
                    // existing channel's name instead of adding a channel.
                    NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, title_text + commentsList.get(0).getTel_number(), importance);
                    channel.setDescription("Channel description");

                    // Configure the notification channel.
                    channel.enableLights(true);
                    channel.setLightColor(Color.BLUE);
                    channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    channel.enableVibration(false);

                    // Add the channel
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(channel);
                    }
                }

        // Each branch below builds the same notification apart from its content text.
        NotificationCompat.Builder notification;

            // Example for one review without issue: rating "Annoying number" and text "Sales call"
            // give "Annoying number, reviews:\n1. Sales call".
            if(commentsList.size() == 1 && !issue) {

                    notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                            .setVibrate(new long[]{0, 100, 100, 100, 100, 100})
                            .setSmallIcon(R.drawable.ic_show_true_caller_notif)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_show_true_caller))
                            .setContentTitle(title_text + commentsList.get(0).getTel_number())
                            .setContentText(commentsList.get(0).getRating() + ", reviews:\n" + "1. " + commentsList.get(0).getComment())
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(commentsList.get(0).getRating() + ", reviews:\n" + "1. " + commentsList.get(0).getComment()))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setDefaults(Notification.DEFAULT_VIBRATE)
                            .setPriority(Notification.PRIORITY_HIGH);

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

                    notificationManager.notify(NOTIFICATION_ID, notification.build());
            }
            else if(commentsList.size() == 1 && issue) {

                    // Message entries skip the "reviews" header and print the message followed by
                    // its detail line, such as the connection hint followed by the tap-through
                    // text.
                    notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                            .setVibrate(new long[]{0, 100, 100, 100, 100, 100})
                            .setSmallIcon(R.drawable.ic_show_true_caller_notif)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_show_true_caller))
                            .setContentTitle(title_text + commentsList.get(0).getTel_number())
                            .setContentText(commentsList.get(0).getRating() + "\n" + commentsList.get(0).getComment())
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(commentsList.get(0).getRating() + "\n" + commentsList.get(0).getComment()))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setDefaults(Notification.DEFAULT_VIBRATE)
                            .setPriority(Notification.PRIORITY_HIGH);

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

                    notificationManager.notify(NOTIFICATION_ID, notification.build());
            }
            else if(commentsList.size() == 2 && !issue) {

                    // With two reviews, only the first entry's rating is shown, followed by both
                    // review texts numbered 1 and 2.
                    notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                            .setVibrate(new long[]{0, 100, 100, 100, 100, 100})
                            .setSmallIcon(R.drawable.ic_show_true_caller_notif)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_show_true_caller))
                            .setContentTitle(title_text + commentsList.get(0).getTel_number())
                            .setContentText(commentsList.get(0).getRating() + ", reviews:\n" + "1. " + commentsList.get(0).getComment() + "\n" + "2." + commentsList.get(1).getComment())
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(commentsList.get(0).getRating() + ", reviews:\n" + "1. " + commentsList.get(0).getComment() + "\n" + "2." + commentsList.get(1).getComment()))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setDefaults(Notification.DEFAULT_VIBRATE)
                            .setPriority(Notification.PRIORITY_HIGH);

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

                    notificationManager.notify(NOTIFICATION_ID, notification.build());
            }


    }

    /**
     * First stage of the toast chain: fetches the caller's rank, sets the rating text, the rank
     * line and the phone icon, then hands off to getCityForToast. On a parse or network error it
     * writes an error message and shows the toast at once, skipping the location and comment
     * stages.
     */
    public void showRatingForToast(final Context context, final View layout, final ImageView imageViewPhone, final TextView textViewRating, final TextView textViewRank, final String numer, final TextView textViewLocation, final TextView textViewFirstRating, final TextView textViewSecondRating){

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://callerlookup.example/android/interceptCall.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject obj = new JSONObject(response);
                            JSONArray entries = obj.getJSONArray("All");
                            String rank = "";
                            String rating = "";
                            // An unknown number still continues to the location and comment
                            // stages, and the rank line invites the user to add it.
                            if(entries.length() == 0){
                                textViewRating.setText("No number in the database");
                                imageViewPhone.setImageResource(R.drawable.ic_call);
                                textViewRank.setText("You can add it now");
                                getCityForToast(context, layout, numer, textViewLocation, textViewFirstRating, textViewSecondRating);
                            }


                            else{
                                JSONObject jsonObj = entries.getJSONObject(0);
                                // opinia "1".."10" is a rank where lower is worse. 1–4 use the
                                // ic_call_four icon, 5–6 ic_call_five, 7–8 ic_call_sec, and 9–10
                                // ic_call_thrd. Any other value leaves rank empty, so the rank
                                // line is blank.
                                switch (jsonObj.getString("opinia")){
                                    case "1": rating = "Very dangerous number"; rank = "Number ranking 1/10"; imageViewPhone.setImageResource(R.drawable.ic_call_four); break;
                                    case "2": rating = "Very dangerous number"; rank = "Number ranking 2/10"; imageViewPhone.setImageResource(R.drawable.ic_call_four); break;
                                    case "3": rating = "Danger number"; rank = "Number ranking 3/10"; imageViewPhone.setImageResource(R.drawable.ic_call_four); break;
                                    case "4": rating = "Danger number"; rank = "Number ranking 4/10"; imageViewPhone.setImageResource(R.drawable.ic_call_four); break;
                                    case "5": rating = "Medium dangerous number"; rank = "Number ranking 5/10"; imageViewPhone.setImageResource(R.drawable.ic_call_five); break;
                                    case "6": rating = "Medium dangerous number"; rank = "Number ranking 6/10"; imageViewPhone.setImageResource(R.drawable.ic_call_five); break;
                                    case "7": rating = "The number is neutral"; rank = "Number ranking 7/10"; imageViewPhone.setImageResource(R.drawable.ic_call_sec); break;
                                    case "8": rating = "The number is neutral"; rank = "Number ranking 8/10"; imageViewPhone.setImageResource(R.drawable.ic_call_sec); break;
                                    case "9": rating = "Number is safe"; rank = "Number ranking 9/10"; imageViewPhone.setImageResource(R.drawable.ic_call_thrd); break;
                                    case "10": rating = "Very positive number"; rank = "Number ranking 10/10"; imageViewPhone.setImageResource(R.drawable.ic_call_thrd); break;
                                    default: rating = "No rating for that number"; imageViewPhone.setImageResource(R.drawable.ic_call_sec);
                                    break;
                                }

                                // The rating and rank lines are set before the location request is
                                // queued, so they are already filled whichever way the later
                                // stages end.
                                textViewRating.setText(rating);
                                textViewRank.setText(rank);
                                getCityForToast(context, layout, numer, textViewLocation, textViewFirstRating, textViewSecondRating);

                            }

                        } catch (JSONException e) {
                            // A malformed response shows the toast at once, with the error text
                            // and whatever location label onReceive set.
                            textViewRating.setText("Error reading data from the database");
                            imageViewPhone.setImageResource(R.drawable.ic_call);
                            textViewRank.setText("");
                            // This padding call recurs on each path that shows the toast without
                            // any comment lines.
                            textViewLocation.setPaddingRelative(10, 0, 10,10);
                            showToast(context, layout);

                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // A network failure also ends the chain here, so no location or comment
                        // lookups are attempted.
                        textViewRating.setText("Check if you have an internet connection");
                        imageViewPhone.setImageResource(R.drawable.ic_call);
                        textViewRank.setText("Then check the number in the application");
                        textViewLocation.setPaddingRelative(10, 0, 10,10);
                        showToast(context, layout);
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("number", numer);
                return params;
            }
        };
        myHandler.getInstance(context).addToRequestQue(stringRequest);
    }

    /**
     * Second stage: if an entry comes back, it replaces the location text with "miasto, kraj"; for
     * example, "Leeds" and "UK" give "Leeds, UK". Whether or not a location was found, the chain
     * continues to showCommentsForToast; only a parse or network error shows the toast at once.
     */
    private void getCityForToast(final Context context, final View layout, final String numer, final TextView textViewLocation, final TextView textViewFirstRating, final TextView textViewSecondRating){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://callerlookup.example/android/getCity.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject obj = new JSONObject(response);
                            JSONArray entries = obj.getJSONArray("All");

                            // With no entry, the location line stays as onReceive left it.
                            if(entries.length() > 0){
                                JSONObject jsonObj = entries.getJSONObject(0);
                                String location = jsonObj.getString("miasto") + ", " + jsonObj.getString("kraj");
                                textViewLocation.setText(location);
                                textViewLocation.setVisibility(View.VISIBLE);
                            }
                            showCommentsForToast(context, layout, numer, textViewLocation, textViewFirstRating, textViewSecondRating);

                        } catch (JSONException e) {
                            showToast(context, layout);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        showToast(context, layout);
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // This service receives the number under "code", while the other lookups use
                // "number".
                params.put("code", numer);
                return params;
            }
        };
        myHandler.getInstance(context).addToRequestQue(stringRequest);
    }


    /**
     * Last stage: collects the returned reviews into commentsListForToast, fills the two comment
     * lines, then shows the toast. It does so whether reviews were found, none were found, or the
     * request failed.
     */
    public void showCommentsForToast(final Context context, final View layout, final String numer, final TextView textViewLocation, final TextView textViewFirstRating, final TextView textViewSecondRating){

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://callerlookup.example/android/getCommentForToast.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            JSONArray entries = obj.getJSONArray("All");

                            if (entries.length() > 0) {
                                String rating = "";
                                for (int i = 0; i < entries.length(); i++) {
                                    JSONObject jsonObj = entries.getJSONObject(i);

                                    switch (jsonObj.getString("op")) {
                                        case "1":
                                            rating = "Positive number";
                                            break;
                                        case "2":
                                            rating = "Neutral number";
                                            break;
                                        case "3":
                                            rating = "Annoying number";
                                            break;
                                        case "4":
                                            rating = "Dangerous number";
                                            break;
                                        default:
                                            rating = "No rating";
                                            break;
                                    }

                                    // The stored number comes from the entry's "num" field rather
                                    // than the caller's number. The op rating is computed, but
                                    // only the review text is displayed.
                                    Comments comments = new Comments(jsonObj.getString("num"), rating, jsonObj.getString("txt"));
                                    commentsListForToast.add(comments);
                                }

                                // Only one or two reviews fill the lines; with three or more,
                                // neither case matches and both lines keep their layout defaults.
                                // The list was cleared in onReceive before the chain started.
                                if (commentsListForToast.size() == 1) {
                                    textViewFirstRating.setText("- " + commentsListForToast.get(0).getComment());
                                    textViewFirstRating.setVisibility(View.VISIBLE);
                                    textViewFirstRating.setPaddingRelative(10, 0, 10,10);
                                } else if (commentsListForToast.size() == 2) {
                                    textViewFirstRating.setText("- " + commentsListForToast.get(0).getComment());
                                    textViewSecondRating.setText("- " + commentsListForToast.get(1).getComment());
                                    textViewFirstRating.setVisibility(View.VISIBLE);
                                    textViewSecondRating.setVisibility(View.VISIBLE);
                                }
                            }
                            else if(entries.length() == 0)textViewLocation.setPaddingRelative(10, 0, 10,10);
                            // Reached for both found and empty results, so the chain ends in
                            // exactly one toast on this path.
                            showToast(context, layout);

                        } catch (JSONException e) {
                            textViewLocation.setPaddingRelative(10, 0, 10,10);
                            showToast(context, layout);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        textViewLocation.setPaddingRelative(10, 0, 10,10);
                        showToast(context, layout);
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("number", numer);
                return params;
            }
        };
        myHandler.getInstance(context).addToRequestQue(stringRequest);
    }

    /**
     * Shows the shared layout as a long, centred custom toast; each path through the lookup chain
     * calls this once, at its end.
     */
    private void showToast(Context context, View layout){
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0 ,0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();

    }

    /**
     * Queries the same rank service as the toast and ends the call when the first entry's opinia
     * is "1", "2" or "3". Any other value, an empty result, a parse error or a network error
     * leaves the call alone.
     */
    public void getRankForBlockingNumber(final Context context, final String numer){

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://callerlookup.example/android/interceptCall.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            JSONArray entries = obj.getJSONArray("All");

                            if(entries.length() > 0){
                                JSONObject jsonObj = entries.getJSONObject(0);
                                if( jsonObj.getString("opinia").equals("1") ||  jsonObj.getString("opinia").equals("2") ||  jsonObj.getString("opinia").equals("3")){
                                    blockNumber(context, numer);
                                }
                            }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("number", numer);
                return params;
            }
        };
        // Queued separately from the display requests, so blocking by rank does not wait for the
        // toast or the notification.
        myHandler.getInstance(context).addToRequestQue(stringRequest);
    }

    /**
     * Reaches the hidden ITelephony object by calling TelephonyManager's private getITelephony
     * method through reflection, then calls endCall on it. block is set only after endCall
     * returns, so a failed reflection or call leaves the notification title unchanged; every
     * exception is caught and printed.
     */
    public void blockNumber(Context context, String incomingNumber){
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Ends the call through the hidden ITelephony interface
            Method m = tm.getClass().getDeclaredMethod("getITelephony");
            // setAccessible allows the private method to be invoked from outside TelephonyManager.
            m.setAccessible(true);
            ITelephony telephonyService = (ITelephony) m.invoke(tm);
            // A null number skips endCall, so block also stays false.
            if(incomingNumber != null) {
                telephonyService.endCall();
                block = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes every "+44" from the number, then returns true at the first contact whose stored
     * number equals what is left; for example, "+441234567890" matches a contact saved as
     * "1234567890". On a match it also sets contactName to that contact's name and opis to
     * "Positive number", and the recent-call record uses both.
     */
    public boolean contactExists( String number, List<Contact> contacts ) {
        number = number.replace("+44","");

        for(int i =0; i< contacts.size(); i++){
            if(number.equals(contacts.get(i).getNumber())){
                contactName = contacts.get(i).getName();
                opis = "Positive number";
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the caller's rank, appends one RecentCall record with the current date and time,
     * then saves the whole list through SharedPreferencesRecentsCalls. The record is written on
     * every outcome: a successful answer may update opis first, while a parse or network error
     * saves it with whatever opis already held.
     */
    public void getRatingForRecentCalls(final Context context, final String numer){

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://callerlookup.example/android/ratingForRecentCalls.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            JSONArray entries = obj.getJSONArray("All");

                            if(entries.length() > 0){
                                JSONObject jsonObj = entries.getJSONObject(0);

                                // Only the rating text is kept here; for example, opinia "4"
                                // stores "Danger number". With no entries, opis keeps its earlier
                                // value.
                                switch (jsonObj.getString("opinia")){
                                    case "1": opis = "Very dangerous number"; break;
                                    case "2": opis = "Very dangerous number"; break;
                                    case "3": opis = "Danger number"; break;
                                    case "4": opis = "Danger number"; break;
                                    case "5": opis = "Medium dangerous number"; break;
                                    case "6": opis = "Medium dangerous number"; break;
                                    case "7": opis = "The number is neutral"; break;
                                    case "8": opis = "The number is neutral"; break;
                                    case "9": opis = "Number is safe"; break;
                                    case "10": opis = "Very positive number"; break;
                                    default: opis = "No rating for that number";
                                        break;
                                }
                            }

                            Calendar calendar = Calendar.getInstance();
                            // Date and time are formatted separately, as dd-MM-yyyy and HH:mm,
                            // from the same Calendar reading, so both describe one instant.
                            SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy");
                            String date = inputFormat.format(calendar.getTime());

                            inputFormat = new SimpleDateFormat("HH:mm");
                            String time = inputFormat.format(calendar.getTime());

                            // id and contactName are read when the response arrives; both were set
                            // in onReceive before this request was queued.
                            RecentCall recentCall = new RecentCall(String.valueOf(id), contactName, date, opis, time, numer);
                            recentCallsList.add(recentCall);
                            // The whole list, including records from earlier calls, is written
                            // back on each save.
                            new SharedPreferencesRecentsCalls(context).saveSharedPreferences(recentCallsList);

                        } catch (JSONException e) {

                            Calendar calendar = Calendar.getInstance();
                            SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy");
                            String date = inputFormat.format(calendar.getTime());

                            inputFormat = new SimpleDateFormat("HH:mm");
                            String time = inputFormat.format(calendar.getTime());

                            // The error paths build the same record, so a call is logged even when
                            // the service cannot be reached or answers badly.
                            RecentCall recentCall = new RecentCall(String.valueOf(id), contactName, date, opis, time, numer);
                            recentCallsList.add(recentCall);

                            new SharedPreferencesRecentsCalls(context).saveSharedPreferences(recentCallsList);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Calendar calendar = Calendar.getInstance();
                        SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy");
                        String date = inputFormat.format(calendar.getTime());

                        inputFormat = new SimpleDateFormat("HH:mm");
                        String time = inputFormat.format(calendar.getTime());

                        RecentCall recentCall = new RecentCall(String.valueOf(id), contactName, date, opis, time, numer);
                        recentCallsList.add(recentCall);

                        new SharedPreferencesRecentsCalls(context).saveSharedPreferences(recentCallsList);
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("number", numer);
                return params;
            }
        };
        myHandler.getInstance(context).addToRequestQue(stringRequest);
    }


}
