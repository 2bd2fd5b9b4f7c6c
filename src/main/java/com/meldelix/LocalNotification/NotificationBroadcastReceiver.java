/*
 * Receives the alarm broadcast and forwards the same intent, extras intact, to
 * NotificationService.
 */
package com.meldelix.LocalNotification;

import android.Manifest;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class NotificationBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = "NotifBroadcastReceiver";

    public NotificationBroadcastReceiver()
    {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
        	Log.e(TAG, "local notification error : context/intent is null");
        }
        else {
	        try {
	            // Replacing the component redirects the broadcast intent to the service, so the
	            // extras set at queue time reach onStartCommand unchanged.
	            intent.setClass(context, NotificationService.class);
	            
	            Log.v(TAG, "onReceive (Context = " + context 
	            		+ ", intent = " + intent + ")");
	
	            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	            
	            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms())
	            {
	            	context.startService(intent);
	            }
	            else if(context.checkCallingPermission(Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED)
	            	context.startService(intent);	
	            else
            	  context.startService(intent);
	        } catch (Exception e) {
	        	// Any failure while starting the service is logged here, and no notification is
	        	// shown for that alarm.
	        	Log.e(TAG, "onReceive Exception Thrown", e);
	        }
        }
    }
}
