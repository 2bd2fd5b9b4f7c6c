/*
 * Schedules, tracks and cancels local notifications. A JSON string is turned into extras on an
 * Intent aimed at NotificationBroadcastReceiver. That intent is wrapped in a broadcast
 * PendingIntent whose request code is the notification id and handed to AlarmManager. Each
 * scheduled id is kept as a string in a set under localNotifID, in the SharedPreferences file
 * named after the package; NotificationService removes an id when its alarm fires, and
 * _CancelAllLocalNotifications empties the set. The cancel paths rebuild the intent and request
 * code used at queue time. Every public entry point that does work posts it to the activity's UI
 * thread, so the shared counter is only touched there.
 */
package com.meldelix.LocalNotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixLocalNotification {
    /**
     * This counter lives only in memory. It restarts at 1 in each process and skips ids still
     * stored as scheduled.
     */
    private static int notificationID = 1;

    /**
     * Key of the string set of scheduled ids in the package-named preferences file;
     * NotificationService reads and updates the same key.
     */
    public static final String localNotifID = "localNotifID";

    /**
     * Every JSON key from Keys is optional; missing ones are logged and the rest still schedule.
     * Numeric fields are read as strings and parsed. A bad number or malformed JSON is caught
     * below, and then nothing is stored or scheduled.
     */
    public static void _QueueLocalNotification(final Activity activity, final String localNotificationString) {
        final String TAG = "MeldelixLocalNotif.java : ";

        // Run on UI thread
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {
                    Log.d(TAG, "_QueueLocalNotification" + localNotificationString);
                    Context context = activity.getApplicationContext();
                    // Malformed JSON throws JSONException here, before any intent or preference is
                    // touched.
                    JSONObject json = new JSONObject(localNotificationString);

                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (null == alarmManager) {
                        Log.e(TAG, "Error !!!!!! can't find Alarm Manager !");
                    }

                    // The explicit receiver class is part of the intent's identity for
                    // PendingIntent matching, while extras are not, so the cancel methods can
                    // rebuild a bare intent with the same class.
                    Intent intent = new Intent(context, NotificationBroadcastReceiver.class);

                    //ALERT TITLE
                    if (json.has(Keys.TITLE)) {
                        String title = json.getString(Keys.TITLE);
                        intent.putExtra(Keys.TITLE, title);
                    } else {
                        Log.e(TAG, "alertTitle is not set in local notification");
                    }

                    //ALERT BODY
                    if (json.has(Keys.CONTENT)) {
                        String content = json.getString(Keys.CONTENT);
                        intent.putExtra(Keys.CONTENT, content);
                    } else {
                        Log.e(TAG, "alertBody is not set in local notification");
                    }

                    //ALERT TICKER
                    if (json.has(Keys.TICKER)) {
                        String ticker = json.getString(Keys.TICKER);
                        intent.putExtra(Keys.TICKER, ticker);
                    } else {
                        Log.d(TAG, "ticker is not set in local notification");
                    }

                    //ALERT USERINFO
                    if (json.has(Keys.USER_INFO)) {
                        String userInfo = json.getString(Keys.USER_INFO);
                        intent.putExtra(Keys.USER_INFO, userInfo);
                    } else {
                        Log.d(TAG, "userInfo is not set in local notification");
                    }

                    //ALERT ICON
                    if (json.has(Keys.ICON_NAME)) {
                        String icon = json.getString(Keys.ICON_NAME);
                        // getIdentifier returns 0 when no drawable has that name; the 0 is still
                        // stored as ICON_ID and later passed to setSmallIcon.
                        int iconID = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
                        if (iconID == 0) {
                            Log.d(TAG, "alertLaunchImage icon id is 0");
                        }
                        intent.putExtra(Keys.ICON_ID, iconID);
                    } else {
                        Log.e(TAG, "alertLaunchImage is not set in local notification, NotificationManager will ignore this notification");
                    }

                    // TIME TO FIRE

                    // If no fire date is specified, set it to 10 minutes from now
                    long fireTimeUnix = System.currentTimeMillis() + 1000 * 60 * 10;
                    // firedateunixts is seconds since the epoch, multiplied by 1000 for the
                    // millisecond RTC clock; passing the current time in seconds plus 60 fires
                    // about a minute later. Without it, the default set above is now plus 600000
                    // ms.
                    if (json.has(Keys.FIREDATEUNIXTS)) {
                        String firedateunixts = json.getString(Keys.FIREDATEUNIXTS);
                        intent.putExtra(Keys.FIREDATEUNIXTS, firedateunixts);
                        fireTimeUnix = Long.parseLong(json.getString(Keys.FIREDATEUNIXTS)) * 1000;
                        // Prints the delay in whole seconds; a past fire time gives a negative
                        // number.
                        Log.d(TAG, "Scheduling LN in " + (fireTimeUnix - System.currentTimeMillis())/ 1000 + " seconds");

                    } else {
                        Log.d(TAG, "firedateunixts is not set in local notification, will set default 10 mins");
                    }

                    // SOUND
                    if (json.has(Keys.SOUND)) {
                        String soundName = json.getString(Keys.SOUND);
                        intent.putExtra(Keys.SOUND, soundName);
                    } else {
                        Log.d(TAG, "sound is not set in local notification, will set the default sound");
                    }

                    // ALERT ID -  this is for stacking/replacing notifications,
                    // or auto-increased id for each notification
                    int autoID = notificationID;
                    if (json.has(Keys.ID)) {
                        // A caller-chosen id is used as is, for both the alarm request code and
                        // the shown notification's id, so queueing the same id again replaces the
                        // earlier alarm and notification.
                        autoID = Integer.parseInt(json.getString(Keys.ID));
                    } else {
                        //use auto increased id, past the ids still scheduled
                        Set<String> scheduled = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(),
                                Context.MODE_MULTI_PROCESS).getStringSet(localNotifID, new HashSet<String>());
                        // Skips counter values still stored as scheduled. Example: counter 1 and
                        // stored {"1","2","5"} gives autoID 3 and leaves the counter at 4; the
                        // next call, with "3" now stored, gives 4, then the one after steps over 5
                        // to 6.
                        while (scheduled.contains(String.valueOf(notificationID)))
                            notificationID ++;
                        autoID = notificationID;
                        notificationID ++;
                            Log.d(TAG, "id is not set in local notification, will set auto-increased id : " + autoID);
                    }
                    intent.putExtra(Keys.ID, autoID);

                    // RichImageKey
                    if (json.has(Keys.RICHIMAGE)) {
                        String richImageKey = json.getString(Keys.RICHIMAGE);
                        intent.putExtra(Keys.RICHIMAGE, richImageKey);
                    } else {
                        Log.e(TAG, "RICHIMAGE is not set in local notification");
                    }

                    SharedPreferences prefs = activity.getSharedPreferences(
                            activity.getApplicationContext().getPackageName(), Context.MODE_MULTI_PROCESS);
                    if(prefs !=null )
                    {
                        // The set from getStringSet is copied before adding, because
                        // SharedPreferences forbids changing the returned instance. Adding an id
                        // that is already present leaves the set unchanged.
                        Set<String> alarmSet = new HashSet<String>(prefs.getStringSet(localNotifID, new HashSet<String>()));
                        
                        alarmSet.add(String.valueOf(autoID));                            
                        
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putStringSet(localNotifID, alarmSet);
                        // commit writes synchronously, so the id is on disk before the alarm can
                        // fire and NotificationService tries to remove it.
                        editor.commit();
                        
                    }
                    else
                    {
                        Log.e(TAG, "Error!!!! sharedPreferences NULL");
                    }

                    // Use a pending intent to set one alarm per id
                    PendingIntent pendingIntent = getBroadcastPendingIntent(context, autoID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                    // FLAG_CANCEL_CURRENT, used just above, drops any earlier pending intent with
                    // this id and intent, so the alarm delivers this call's extras rather than an
                    // older set.
                    Log.d(TAG, "PendingIntent CreatorPackage: " + pendingIntent.getCreatorPackage());

                    // From API 31, setExactAndAllowWhileIdle throws SecurityException without
                    // exact-alarm permission, so the inexact setAndAllowWhileIdle is used then. That
                    // call may be deferred by the system. Both let the receiver start the service
                    // while the app is in the background.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (!alarmManager.canScheduleExactAlarms()) {
                            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireTimeUnix, pendingIntent);
                            Log.d(TAG, "Setting AlarmManager wake up at " + fireTimeUnix);
                        } else {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireTimeUnix, pendingIntent);
                            Log.d(TAG, "Setting AlarmManager EXACT wake up at " + fireTimeUnix);
                        }
                    }
                    else {
                        // Below API 31 the inexact call is used as well, so the fire time may also
                        // be deferred here.
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireTimeUnix, pendingIntent);
                        Log.d(TAG, "Setting AlarmManager wake up at " + fireTimeUnix);
                    }
                }
                catch (JSONException e){
                    e.printStackTrace();
                    Log.e(TAG, "JSONException triggered ");
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Exception triggerd ");
                }
            }
        });
    }

    public static void _ScheduleNotifications(final Activity activity) {
    }

    /**
     * Removes notifications already posted by this app; scheduled alarms and the stored id set are
     * left as they are.
     */
    public static void _ClearNotifications(final Activity activity) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    NotificationManager nManager = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    nManager.cancelAll();
                }
                catch (Exception e){
                    final String TAG = "MeldelixLocalNotif.java : ";
                    Log.e(TAG, "cancelAll Exception thrown");
                }
            }
        });
    }


    public static void _DonotDisturb(Activity activity, String notificationID, String cancelNotificationDict) {
//      Not implemented on Android
    }


    /**
     * Cancels every id recorded in preferences, then stores an empty set. Ids already removed by
     * NotificationService after firing are not in the set and need no cancel. After this, auto ids
     * in a new process start again from 1.
     */
    public static void _CancelAllLocalNotifications(final Activity activity) {
        final String TAG = "MeldelixLocalNotif.java : ";

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Cancel alerts
                // Alarm intents are considered equal if they have the same "action, data, type, class, and categories."
                // It means alarmIntent need to be the same as the intent running alarmManager.set()
                Context context = activity.getApplicationContext();
                Intent alarmIntent = new Intent(context, NotificationBroadcastReceiver.class);

                SharedPreferences prefs = activity.getSharedPreferences(
                        activity.getApplicationContext().getPackageName(), Context.MODE_MULTI_PROCESS);
                if(prefs !=null ) {
                    Set<String> alarmSet = new HashSet<String>(prefs.getStringSet(localNotifID, new HashSet<String>()));

                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // Only entries made entirely of digits reach parseInt; any other entry is
                    // skipped but still dropped when the set is cleared.
                    Pattern p = Pattern.compile("[0-9]+");

                    Log.d(TAG, "cancelling each schedulled notification");
                    for (String element:alarmSet){
                        Log.d(TAG, "trying to cancel: " + element);
                        if (p.matcher(element).matches()) {
                            Log.d(TAG, "match for "+ element + " cancel");
                            // Built with the same receiver class and request code as in
                            // _QueueLocalNotification, so it refers to that alarm's pending
                            // intent.
                            PendingIntent pendingIntent = getBroadcastPendingIntent(context, Integer.parseInt(element), alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                            Log.d(TAG, "cancelling pending intent: " + pendingIntent);
                            alarmManager.cancel(pendingIntent);
                        }
                    }

                    alarmSet.clear();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putStringSet(localNotifID, alarmSet);
                    editor.commit();
                }
            }
        });
    }


    /**
     * cancelNotificationDict is a comma-separated id list: "3,7" cancels alarms 3 and 7. The
     * stored id set is not changed here. With "3,x,7", 3 is cancelled, then parseInt throws on
     * "x", and 7 is skipped.
     */
    public static void _CancelLocalNotifications(final Activity activity, final String cancelNotificationDict) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Cancel alerts
                // Alarm intents are considered equal if they have the same "action, data, type, class, and categories."
                // It means alarmIntent need to be the same as the intent running alarmManager.set()
                Context context = activity.getApplicationContext();
                try {
                    Intent alarmIntent = new Intent(context, NotificationBroadcastReceiver.class);                
                    
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    String[] notifIDs = cancelNotificationDict.split(",");
                    for(String id : notifIDs){
                        PendingIntent pendingIntent = getBroadcastPendingIntent(context, Integer.parseInt(id), alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        alarmManager.cancel(pendingIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // On API 31 and higher a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added.
    public static PendingIntent getBroadcastPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        // Every queue and cancel path builds its PendingIntent through here, so they all use the
        // same flag choice.
        return PendingIntent.getBroadcast(context, requestCode, intent,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (flags | PendingIntent.FLAG_IMMUTABLE) : flags);
    }

    /**
     * JSON keys read by _QueueLocalNotification; most are reused as Intent extra names for
     * NotificationService. ICON_NAME appears only in the JSON, and ICON_ID only as an extra
     * holding the resolved drawable id.
     */
    public static final class Keys {
        public static final String TITLE = "alertTitle";
        public static final String CONTENT = "alertBody";
        public static final String SOUND = "soundName";
        public static final String TICKER = "ticker";
        public static final String USER_INFO = "userInfo";
        public static final String ICON_NAME = "alertLaunchImage";
        public static final String ICON_ID = "iconId";
        public static final String FIREDATEUNIXTS = "firedateunixts";
        public static final String ID = "id";
        public static final String RICHIMAGE = "richImageKey";
    }
}
