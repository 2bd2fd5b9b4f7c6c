/*
 * Shows the notification for a fired alarm. onStartCommand passes non-boot intents to notify.
 * notify creates the channel and builds a launch intent carrying USER_INFO. It then either hands
 * the data to ImageNotification when a rich image key is present, or builds a NotificationCompat
 * notification and posts it under the queued id. Finally it removes that id from the scheduled set
 * that MeldelixLocalNotification keeps in preferences.
 */
package com.meldelix.LocalNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.meldelix.LocalNotification.MeldelixLocalNotification.Keys;
import com.meldelix.MeldelixRichNotification.ImageNotification;

import java.util.HashSet;
import java.util.Set;

public class NotificationService extends Service {

    private static final String TAG = "NotificationService";

    public NotificationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	Log.d(TAG, "onStartCommand local notification");
    	
    	// Boot-completed intents carry no notification extras, so they start the service without
    	// showing anything.
    	if(null!=intent && !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
    		notify(intent);

        return super.onStartCommand(intent, flags, startId);
        
    }

    private void notify(Intent intent) {
    	
    	Log.d(TAG, "notify local notification");
    	
        if(null!=intent && null!=intent.getExtras())
        {
            Bundle extras = intent.getExtras();

            // Create the notification channel
            String channelId = createNotificationChannel();

            // Tapping opens whatever component in this package handles the action
            // "<package>.NOTIFICATION"; setPackage keeps other apps from receiving it.
            Intent launchIntent = new Intent(getPackageName() + ".NOTIFICATION");
            launchIntent.setPackage(getPackageName());

            if (extras.containsKey(Keys.USER_INFO))
                launchIntent.putExtra(Keys.USER_INFO, extras.getString(Keys.USER_INFO));
            
            // Stays 0 when no id extra is present, so such notifications share id 0 and replace
            // one another.
            int notif_id = 0;
            
            if(extras.containsKey(Keys.ID)){
            	notif_id = extras.getInt(Keys.ID);
            	Log.i(TAG, " found stacking/replace id = " + notif_id);
            }
                        
            String richImageKey = "";                
            if (extras.containsKey(Keys.RICHIMAGE))
                richImageKey = extras.getString(Keys.RICHIMAGE);
                
            // getString can return null when the key maps to null, hence the null check besides
            // the empty one.
            if(richImageKey != null && !richImageKey.isEmpty()){
            	Log.i(TAG, "RichImageKey found. Using ImageNotification");

            	        ImageNotification imageNotif = new ImageNotification(channelId, this, launchIntent, extras.getString(Keys.TITLE), extras.getString(Keys.CONTENT), richImageKey,notif_id); 
            	        imageNotif.execute();
            } else {
                // Build the notification
                Notification notification = createNotification(channelId, extras, launchIntent);
                
                // Show the notification
                try
                {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    Log.i(TAG, "no richImageKey found, using notificationManager.notify using with stacking/replace id = " + notif_id);
                    notificationManager.notify(notif_id, notification);
                }
                catch(Exception e)
                {
                	e.printStackTrace();
                }
            }
                    
            // Same preferences file and mode as MeldelixLocalNotification, where the id was added
            // when queued.
            SharedPreferences prefs = 
                    getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_MULTI_PROCESS);
            if(prefs !=null)
            {
                Set<String> alarmSet = new HashSet<String>(prefs.getStringSet(MeldelixLocalNotification.localNotifID, new HashSet<String>()));
                if (alarmSet.remove(String.valueOf(notif_id))) {  //If alarm avaliable, remove it from the sharedpreference, Else, it was removed by cancelAll
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putStringSet(MeldelixLocalNotification.localNotifID, alarmSet);
                    editor.commit();
                }
            }
        }
    }
   
    /**
     * The channel id is the bundleIdURL string resource plus ".LocalN2", so "com.example.app"
     * gives "com.example.app.LocalN2"; without that resource it is just ".LocalN2". The gameName
     * resource, or "Game", is the user-visible channel name. Re-creating an existing channel does
     * not change its importance.
     */
    private String createNotificationChannel() {
        String packageName = this.getPackageName();
        Resources resources = this.getResources();
        
        // Creating notification channel id
        int bundleIdID = resources.getIdentifier("bundleIdURL", "string", packageName);
        String bundleId = "";
        if (bundleIdID != 0) {
            bundleId = resources.getString(bundleIdID);
        }

        int gameNameID = resources.getIdentifier("gameName", "string", packageName);
        String gameName = "Game";
        if (gameNameID != 0) {
            gameName = resources.getString(gameNameID);
        }

        String channelId = bundleId + ".LocalN2";
        NotificationChannel channel = new NotificationChannel(channelId, gameName, NotificationManager.IMPORTANCE_DEFAULT);
        // Configure the notification channel.
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        return channelId;
    }

    private Notification createNotification(String channelId, Bundle extras, Intent launchIntent) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this, channelId);
        // Auto-cancel removes the notification from the shade when it is tapped.
        builder.setAutoCancel(true);
        // The notification id is the request code, so each notification keeps its own USER_INFO.
        // FLAG_UPDATE_CURRENT replaces the extras when that id is reused.
        builder.setContentIntent(PendingIntent.getActivity(this, extras.getInt(Keys.ID), launchIntent,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT));

        if (extras.containsKey(Keys.TICKER))
            builder.setTicker(extras.getString(Keys.TICKER));
        if (extras.containsKey(Keys.TITLE))
            builder.setContentTitle(extras.getString(Keys.TITLE));
        if (extras.containsKey(Keys.CONTENT))
            builder.setContentText(extras.getString(Keys.CONTENT));
        // ICON_ID is present whenever alertLaunchImage was in the JSON, even if it resolved to 0.
        if (extras.containsKey(Keys.ICON_ID))
            builder.setSmallIcon(extras.getInt(Keys.ICON_ID));
        if (extras.containsKey(Keys.SOUND))
        builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + extras.getString(Keys.SOUND)));
        else
        builder.setDefaults(Notification.DEFAULT_SOUND);

        return builder.build();
    }    
    
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

}
