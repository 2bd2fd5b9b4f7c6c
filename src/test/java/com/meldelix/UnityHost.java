/*
 * Reads a calls file line by line and, for each line, either lets device time pass or calls a
 * public static plug-in method found by name and argument count, then prints the device state. run
 * sets up one activity and a paused download executor shared by all lines, so downloads run only
 * when waitSeconds fires an alarm. waitSeconds tracks how far the device clock has moved in waited
 * and fires each alarm due by then, driving the same receiver, service and download path as a real
 * delivery. printDevice lists pending alarms, shown notifications with their titles and layouts,
 * and the stored ID set after every line.
 */
package com.meldelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.meldelix.LocalNotification.MeldelixLocalNotification;
import com.meldelix.LocalNotification.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Stand-in for Unity, the host that loads this plug-in: no test. It reads the calls file named by
 * -Dcalls, one call a line, tab-separated (class, static method, text arguments), calls each method
 * with its Activity (or Application) first, as Unity's AndroidJavaClass.CallStatic does, and
 * prints what the device then holds. A line "wait N" lets N seconds pass on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private final PausedExecutorService downloads = new PausedExecutorService();
    private Activity activity;
    private AlarmManager alarmManager;
    /** The plug-in reads the machine's wall clock; the device is this far ahead of it. */
    private long waited;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowPausedAsyncTask.overrideExecutor(downloads);

        // The calls system property names the file; without it calls.txt in the working directory
        // is read.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")))) {
            if (line.isBlank())
                continue;
            // words[0] is the class, words[1] the method, the rest text arguments; "wait 600"
            // parses to two words.
            String[] words = line.split("\t");
            System.out.println("> " + String.join("  ", words));
            if (words[0].equals("wait"))
                waitSeconds(Long.parseLong(words[1]));
            else
                call(words);
            printDevice();
        }
    }

    private void call(String[] words) throws Exception {
        for (Method method : Class.forName(words[0]).getMethods()) {
            // A method matches when it has the name and one parameter per text argument plus the
            // leading context: a line with 3 words needs 2 parameters.
            if (!method.getName().equals(words[1]) || method.getParameterCount() != words.length - 1)
                continue;
            Object[] arguments = new Object[words.length - 1];
            // A parameter declared as Application gets the application; any other first type gets
            // the activity.
            arguments[0] = method.getParameterTypes()[0] == Application.class ? activity.getApplication() : activity;
            // Copies the text arguments after the context, so "3,7" in words[2] lands in
            // arguments[1].
            System.arraycopy(words, 2, arguments, 1, words.length - 2);
            Object result = method.invoke(null, arguments);
            // Idling after the call lets posted work finish, so the state printed next includes
            // it.
            shadowOf(Looper.getMainLooper()).idle();
            if (method.getReturnType() != void.class)
                System.out.println("  returned: \"" + result + "\"");
            return;
        }
        // Reached only when no public method matched both name and argument count.
        throw new NoSuchMethodException(words[0] + "." + words[1] + " with " + (words.length - 2) + " text arguments");
    }

    /** Fires each alarm due by then, as Android would, and runs the service that its receiver starts. */
    private void waitSeconds(long seconds) {
        // Kept in milliseconds: "wait 600" adds 600000.
        waited += seconds * 1000;
        // Runs main-looper messages that fall due within the span on Robolectric's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        ScheduledAlarm alarm;
        // Triggers were computed from the wall clock, so due means at or before now plus waited;
        // the loop repeats until the next alarm lies beyond that point.
        while ((alarm = shadowOf(alarmManager).peekNextScheduledAlarm()) != null
                && alarm.getTriggerAtMs() <= System.currentTimeMillis() + waited) {
            shadowOf(alarmManager).fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            // Drains every start request the broadcast left, building and starting the service for
            // each.
            while ((service = shadowOf(activity.getApplication()).getNextStartedService()) != null)
                Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 1);
            // Downloads run only after all services started, and the idle after them posts their
            // results.
            downloads.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void printDevice() {
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            System.out.println("  alarm " + intent.getIntExtra(MeldelixLocalNotification.Keys.ID, 0) + " at "
                    + Instant.ofEpochMilli(alarm.getTriggerAtMs()) + ": " + intent.getStringExtra(MeldelixLocalNotification.Keys.TITLE));
        }
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : notificationManager.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (notification.contentView != null) { // a rich notification shows them in its own layout
                View view = notification.contentView.apply(activity, null);
                // The rich layout holds title and body in these views rather than in the extras.
                title = ((TextView) view.findViewById(viewId("notification_title"))).getText();
                text = ((TextView) view.findViewById(viewId("notification_content"))).getText();
            }
            List<String> layouts = new ArrayList<>();
            // Collects the resource names of the collapsed and expanded layouts, skipping
            // whichever is null.
            for (RemoteViews view : Arrays.asList(notification.contentView, notification.bigContentView))
                if (view != null)
                    layouts.add(activity.getResources().getResourceEntryName(view.getLayoutId()));
            System.out.println("  notification " + shown.getId() + " on " + notification.getChannelId() + ": "
                    + title + " / " + text
                    + (layouts.isEmpty() ? "" : " " + layouts));
        }
        // The TreeSet sorts IDs as strings, so "10" prints before "9", but output stays stable
        // between runs.
        System.out.println("  localNotifID: " + new TreeSet<>(activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getStringSet(MeldelixLocalNotification.localNotifID, new TreeSet<String>())));
    }

    private int viewId(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
