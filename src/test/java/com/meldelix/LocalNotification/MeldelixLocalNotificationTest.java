/*
 * Robolectric tests that drive the local-notification plug-in through its static entry points with
 * JSON text, then check what the shadowed AlarmManager, NotificationManager and the plug-in's
 * SharedPreferences hold. setUp builds an activity and routes AsyncTask work to a paused executor,
 * so image downloads run only when fire calls runAll. queue idles the main looper after each call
 * so that posted work has finished before any assertion. fire replays the path a due alarm takes:
 * the broadcast, the NotificationService the receiver asks to start, the queued downloads, then
 * the main-thread work they post. The rich-notification tests serve PNGs from a local HTTP server
 * on a fixed port, which is stopped after each test.
 */
package com.meldelix.LocalNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MeldelixLocalNotificationTest {
    private Activity activity;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;
    /**
     * Holds every submitted task until runAll, so downloads happen at one known point inside fire
     * rather than while the notification is queued.
     */
    private final PausedExecutorService downloads = new PausedExecutorService();
    private HttpServer imageHost;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // From here on, AsyncTask work started in the test process queues on downloads instead of
        // running on its own.
        ShadowPausedAsyncTask.overrideExecutor(downloads);
    }

    private void queue(String json) {
        MeldelixLocalNotification._QueueLocalNotification(activity, json);
        // Runs whatever the plug-in call posted to the main thread, so alarms and stored IDs are
        // in place when the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Set<String> storedIds() {
        // The set lives in preferences named after the package; the empty default makes a missing
        // key read as no IDs.
        return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getStringSet(MeldelixLocalNotification.localNotifID, new HashSet<String>());
    }

    private static int alarmId(ScheduledAlarm alarm) {
        // Gives -1 when the alarm's saved intent carries no ID extra.
        return shadowOf(alarm.operation).getSavedIntent().getIntExtra(MeldelixLocalNotification.Keys.ID, -1);
    }

    private List<Integer> scheduledIds() {
        List<Integer> ids = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
            ids.add(alarmId(alarm));
        // Sorted ascending so tests can compare with a literal list, whatever order the alarms
        // were registered in.
        Collections.sort(ids);
        return ids;
    }

    private ScheduledAlarm findAlarm(int id) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
            if (alarmId(alarm) == id)
                return alarm;
        // An AssertionError fails the test with the missing ID instead of returning null into
        // later steps.
        throw new AssertionError("no alarm for id " + id);
    }

    /** Fires the alarm as Android does, then runs the service that the receiver starts. */
    private void fire(ScheduledAlarm alarm) {
        shadowOf(alarmManager).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // Under Robolectric the start request is only recorded, so the test takes the intent and
        // builds the service itself.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull("the receiver starts NotificationService", started);
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        // Runs the downloads the service queued; the idle after it delivers their results on the
        // main thread, where the notification gets posted.
        downloads.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void queueSetsOneAlarmAtTheFireDateAndStoresTheId() {
        queue("{\"alertTitle\":\"Title\",\"alertBody\":\"Body\",\"alertLaunchImage\":\"notification_icon\","
                + "\"firedateunixts\":\"2000000000\",\"id\":\"3\"}");

        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The fire date is in seconds and the trigger in milliseconds: 2000000000 s becomes
        // 2000000000000 ms, which the long literal keeps from overflowing int.
        assertEquals(2000000000L * 1000, alarms.get(0).getTriggerAtMs());
        Intent intent = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(NotificationBroadcastReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("Title", intent.getStringExtra("alertTitle"));
        assertEquals("Body", intent.getStringExtra("alertBody"));
        assertEquals(3, intent.getIntExtra("id", -1));
        int icon = activity.getResources().getIdentifier("notification_icon", "drawable", activity.getPackageName());
        // A nonzero identifier proves the drawable exists, so the iconId comparison below checks a
        // real resource.
        assertTrue(icon != 0);
        assertEquals(icon, intent.getIntExtra("iconId", -1));
        assertEquals(Collections.singleton("3"), storedIds());
    }

    @Test
    public void queueWithoutIdOrDateTakesTheNextAutoIdInTenMinutes() throws Exception {
        long before = System.currentTimeMillis();
        queue("{\"alertTitle\":\"a\"}");
        queue("{\"alertTitle\":\"b\"}");

        List<Integer> ids = scheduledIds();
        assertEquals(2, ids.size());
        // Two calls without an ID take consecutive IDs, such as 0 and 1.
        assertEquals(ids.get(0) + 1, (int) ids.get(1));
        assertEquals(new HashSet<>(List.of(String.valueOf(ids.get(0)), String.valueOf(ids.get(1)))), storedIds());
        long trigger = shadowOf(alarmManager).getScheduledAlarms().get(0).getTriggerAtMs();
        // With no fire date the trigger must fall ten minutes (600000 ms) after the call, between
        // the time before queueing and the time now.
        assertTrue(trigger >= before + 600_000 && trigger <= System.currentTimeMillis() + 600_000);

        // A new process starts the counter again while both alarms are still pending.
        Field counter = MeldelixLocalNotification.class.getDeclaredField("notificationID");
        counter.setAccessible(true);
        // Resetting the static counter to the first ID mimics a fresh process; the third alarm
        // must then skip the two pending IDs and take first plus 2.
        counter.setInt(null, ids.get(0));
        queue("{\"alertTitle\":\"c\"}");
        assertEquals(List.of(ids.get(0), ids.get(0) + 1, ids.get(0) + 2), scheduledIds());
    }

    @Test
    public void queueWithANonNumericFireDateSchedulesAndStoresNothing() {
        // "soon" can't be read as a number and the second text isn't JSON; neither may leave an
        // alarm or a stored ID.
        queue("{\"alertTitle\":\"a\",\"firedateunixts\":\"soon\",\"id\":\"4\"}");
        queue("not json");

        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertTrue(storedIds().isEmpty());
    }

    @Test
    public void dueAlarmPostsTheNotificationAndDropsTheId() {
        // A fire date of 1 second after the epoch lies in the past, and fire delivers the alarm
        // directly anyway.
        queue("{\"alertTitle\":\"Title\",\"alertBody\":\"Body\",\"ticker\":\"Tick\",\"userInfo\":\"gift=1\","
                + "\"alertLaunchImage\":\"notification_icon\",\"firedateunixts\":\"1\",\"id\":\"5\"}");
        queue("{\"alertTitle\":\"Other\",\"firedateunixts\":\"1\",\"id\":\"6\"}");

        // Only alarm 5 fires, so ID 6 must stay in the stored set while 5 is dropped.
        fire(findAlarm(5));

        Notification notification = shadowOf(notificationManager).getNotification(5);
        assertNotNull(notification);
        assertEquals("com.meldelix.gotm.LocalN2", notification.getChannelId());
        // The channel is expected to exist after the post, with that user-visible name.
        assertEquals("Meldelix", notificationManager.getNotificationChannel("com.meldelix.gotm.LocalN2").getName());
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Tick", notification.tickerText.toString());
        // The tap intent has to carry the userInfo text back to the app along with the fixed
        // action.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.meldelix.gotm.NOTIFICATION", tap.getAction());
        assertEquals("gift=1", tap.getStringExtra("userInfo"));
        assertEquals(Collections.singleton("6"), storedIds());
    }

    @Test
    public void clearRemovesTheNotificationsOnScreen() {
        queue("{\"alertTitle\":\"a\",\"alertLaunchImage\":\"notification_icon\",\"firedateunixts\":\"1\",\"id\":\"8\"}");
        fire(findAlarm(8));
        assertEquals(1, shadowOf(notificationManager).size());

        // Clearing only removes what is on screen; the idle lets any posted work finish before
        // counting.
        MeldelixLocalNotification._ClearNotifications(activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void cancelAllRemovesEveryAlarmAndEmptiesTheSet() {
        // No fire date here, so both alarms take the ten-minute default; only their removal
        // matters.
        queue("{\"alertTitle\":\"a\",\"id\":\"3\"}");
        queue("{\"alertTitle\":\"b\",\"id\":\"7\"}");

        MeldelixLocalNotification._CancelAllLocalNotifications(activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertTrue(storedIds().isEmpty());
    }

    @Test
    public void cancelChosenRemovesOnlyThoseAlarms() {
        queue("{\"alertTitle\":\"a\",\"id\":\"3\"}");
        queue("{\"alertTitle\":\"b\",\"id\":\"7\"}");
        queue("{\"alertTitle\":\"c\",\"id\":\"9\"}");

        // IDs are passed as one comma-separated string; 9 is left out and must survive.
        MeldelixLocalNotification._CancelLocalNotifications(activity, "3,7");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(9), scheduledIds());
    }

    /** Serves the named images, all of one size, where S3AssetURL points; gives back the paths asked for. */
    private List<String> serveImages(int width, int height, String... names) throws IOException {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // The fixed port has to match where S3AssetURL points, so only one server can run at a
        // time.
        imageHost = HttpServer.create(new InetSocketAddress("localhost", 18765), 0);
        imageHost.createContext("/", exchange -> {
            // The path without its leading slash is the file name; every request is recorded, even
            // ones answered 404, so tests can check fallback order.
            String name = exchange.getRequestURI().getPath().substring(1);
            requests.add(name);
            if (List.of(names).contains(name)) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // Each hit encodes a fresh blank RGB PNG of the given size.
                ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        imageHost.start();
        return requests;
    }

    @After
    public void stopImageHost() {
        // Null when the test served nothing; stop(0) frees the port at once for the next test.
        if (imageHost != null)
            imageHost.stop(0);
    }

    private Notification queueAndShowRich(int id) {
        // richImageKey "promo" is the stem of the file names the tests serve.
        queue("{\"alertTitle\":\"Sale\",\"alertBody\":\"Half price\",\"richImageKey\":\"promo\",\"firedateunixts\":\"1\",\"id\":\"" + id + "\"}");
        fire(findAlarm(id));
        Notification notification = shadowOf(notificationManager).getNotification(id);
        assertNotNull(notification);
        assertEquals("com.meldelix.gotm.LocalN2", notification.getChannelId());
        return notification;
    }

    private int layout(String name) {
        return activity.getResources().getIdentifier(name, "layout", activity.getPackageName());
    }

    @Test
    public void richNotificationShowsTheDownloadedImagesInTheWideLayouts() throws IOException {
        List<String> requests = serveImages(400, 200, "promo_collapsed_en.png", "promo_expanded_en.png");

        Notification notification = queueAndShowRich(11);

        assertEquals(layout("notification"), notification.contentView.getLayoutId());
        // The expected suffix 200 is the height of the 400 by 200 images served above.
        assertEquals(layout("notification_expanded_200"), notification.bigContentView.getLayoutId());
        // In an English locale the collapsed image is asked for first, then the expanded one, each
        // once.
        assertEquals(List.of("promo_collapsed_en.png", "promo_expanded_en.png"), requests);
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void richNotificationFallsBackToEnglishImages() throws IOException {
        List<String> requests = serveImages(100, 100, "promo_collapsed_en.png", "promo_expanded_en.png");

        Notification notification = queueAndShowRich(12);

        assertEquals(layout("notification"), notification.contentView.getLayoutId());
        assertEquals(layout("notification_expanded_100"), notification.bigContentView.getLayoutId());
        // The collapsed _fr request gets 404 and is retried as _en; the expanded image is then
        // asked for in English only.
        assertEquals(List.of("promo_collapsed_fr.png", "promo_collapsed_en.png", "promo_expanded_en.png"), requests);
    }

    @Test
    public void richNotificationWithTheHostDownShowsPlainText() {
        // Nothing listens on the port here, so the downloads fail and the notification must fall
        // back to plain title and body.
        Notification notification = queueAndShowRich(13);

        assertEquals(null, notification.contentView);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT));
        // The ID is still dropped from the set after the fallback post.
        assertFalse(storedIds().contains("13"));
    }
}
