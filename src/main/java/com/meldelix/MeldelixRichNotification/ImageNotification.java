/*
 * Downloads a pair of localized collapsed and expanded images on a background thread and then
 * posts a notification that shows them. The constructor stores every value needed to build the
 * notification, doInBackground fills the two Bitmap fields, and onPostExecute hands them all to
 * the static onNotifImageDownloaded, which starts from constructImmediateNotification. Image
 * lookup tries device-language URLs first, then English URLs, then bundled drawables with the
 * device-language suffix. When either bitmap is missing, a plain title-and-text notification is
 * posted instead, as long as the NotificationManager is available.
 */
package com.meldelix.MeldelixRichNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/*
ImageNotification

This class takes in parameters, downloads the images for a notification, then sends it.
The reason for this is that you have to download the image in an AsyncTask, an asynchronous operation that is not bound to the rest of the environment. 
To send that notification in the same class, the entire class has to be de-coupled from the environment which means you have to pass in all the relevant parameters to build the notification.
For the caller- all they have to do is construct an ImageNotification object, and .execute() it.
*/

public class ImageNotification extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "ImageDownloader";
    /**
     * Written by doInBackground and read by onPostExecute; a null in either one makes the
     * notification fall back to plain text.
     */
    private Bitmap expandedImage, collapsedImage;
    private String channel;
    private Context context;
    private Intent notificationIntent;
    private String contentText, titleText;
    /**
     * Base name shared by the remote file names and the bundled drawable names, e.g. key promo
     * gives promo_collapsed_fr.png remotely and drawable promo_collapsed_fr locally.
     */
    private String richImageKey;
    private int notifId;
    
    /**
     * Inserted between the image key and the language suffix when building file and resource
     * names.
     */
    private static final String COLLAPSED_MODIFIER = "_collapsed_";
    private static final String EXPANDED_MODIFIER = "_expanded_";
    private static final String FILE_EXTENSION = ".png";
    /**
     * Language suffix used by the second download attempt after the device-language URLs fail.
     */
    private static final String ENGLISH_MODIFIER = "en";

    
    /**
     * Only stores its arguments; no network or notification work happens until the task is
     * executed, and the context is kept so resources can be resolved later on both the background
     * and UI threads.
     */
    public ImageNotification(String channel, Context context, Intent notifIntent, String title, String content, String richImageName, int notificationId) {
        this.channel = channel;
        this.context = context;
        this.notificationIntent = notifIntent;
        this.titleText = title;
        this.contentText = content;
        this.richImageKey = richImageName;
        this.notifId = notificationId;
        Log.d(TAG, "downloadNotificationImage");
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        Log.d(TAG, "doInBackground");
        
        String assetPath;
        try {
            // The base URL is looked up by name at runtime; if no string named S3AssetURL exists,
            // getIdentifier yields 0 and getString throws, so the task returns early with both
            // images null.
            assetPath = context.getString(context.getResources().getIdentifier("S3AssetURL", "string", context.getPackageName()));
        }
        catch (Exception exception) {
            Log.d(TAG, "Could not get S3 base asset path in resources");
            exception.printStackTrace();
            // Returning here still lets AsyncTask run onPostExecute, which then posts the plain
            // text notification.
            return null;
        }
        
        // Locale strings such as fr_FR map to fr, while unsupported ones such as fr_CA map to en,
        // so the URL always uses one of five suffixes.
        String deviceLanguage = GetDeviceLanguageSuffix(Locale.getDefault().toString());
        String collapsedURLString = assetPath + "/" + richImageKey + COLLAPSED_MODIFIER + deviceLanguage + FILE_EXTENSION;
        String expandedURLString = assetPath + "/" + richImageKey + EXPANDED_MODIFIER + deviceLanguage + FILE_EXTENSION;
        
        try {
            URL collapsedURL = new URL(collapsedURLString);
            URL expandedURL = new URL(expandedURLString);
            
            // The collapsed image is fetched first; an IOException from either request jumps
            // straight to the English retry, which downloads both images again.
            HttpURLConnection collapsedConnection = (HttpURLConnection) collapsedURL.openConnection();
            collapsedConnection.setDoInput(true);
            collapsedConnection.connect();
            // decodeStream returns null rather than throwing when the body is not a decodable
            // image, which leaves the field null and later skips the rich layout.
            collapsedImage = BitmapFactory.decodeStream(collapsedConnection.getInputStream());
            collapsedConnection.disconnect();
            
            HttpURLConnection expandedConnection = (HttpURLConnection) expandedURL.openConnection();
            expandedConnection.setDoInput(true);
            expandedConnection.connect();
            expandedImage = BitmapFactory.decodeStream(expandedConnection.getInputStream());
            expandedConnection.disconnect();
        }
        catch (IOException e) {
            Log.d(TAG, "Non Localized fall-back");
            e.printStackTrace();
            
            //fall back to english
            try {
                // The retry differs only in the suffix, e.g. promo_collapsed_en.png instead of
                // promo_collapsed_fr.png; when the device language is already en this repeats the
                // same two requests.
                String collapsedURLString_FallBack = assetPath + "/" + richImageKey + COLLAPSED_MODIFIER + ENGLISH_MODIFIER + FILE_EXTENSION;
                String expandedURLString_FallBack = assetPath + "/" + richImageKey + EXPANDED_MODIFIER + ENGLISH_MODIFIER + FILE_EXTENSION;
                URL collapsedURL = new URL(collapsedURLString_FallBack);
                URL expandedURL = new URL(expandedURLString_FallBack);
                
                HttpURLConnection collapsedConnection = (HttpURLConnection) collapsedURL.openConnection();
                collapsedConnection.setDoInput(true);
                collapsedConnection.connect();
                collapsedImage = BitmapFactory.decodeStream(collapsedConnection.getInputStream());
                collapsedConnection.disconnect();
                
                HttpURLConnection expandedConnection = (HttpURLConnection) expandedURL.openConnection();
                expandedConnection.setDoInput(true);
                expandedConnection.connect();
                expandedImage = BitmapFactory.decodeStream(expandedConnection.getInputStream());
                expandedConnection.disconnect();
            }
            catch (IOException localIO) {
                Log.d(TAG, "Local file fall-back");
                localIO.printStackTrace();
                
                try {
                    Resources resources = context.getResources();
                    // The last resort looks for drawables packaged with the app, named like the
                    // remote files without the extension and still using the device-language
                    // suffix, e.g. promo_expanded_de.
                    int collapseResId = resources.getIdentifier(richImageKey + COLLAPSED_MODIFIER + deviceLanguage, "drawable", context.getPackageName());
                    int expandResId = resources.getIdentifier(richImageKey + EXPANDED_MODIFIER + deviceLanguage, "drawable", context.getPackageName());
                    collapsedImage = BitmapFactory.decodeResource(context.getResources(), collapseResId);
                    expandedImage = BitmapFactory.decodeResource(context.getResources(), expandResId);
                }
                catch (Exception localException)
                {
                    // Any failure here is only logged, so the images stay as the earlier steps
                    // left them.
                    localException.printStackTrace();
                }
            }
        }
        
        return null;
    }
    
    @Override
    protected void onPostExecute(Void aVoid) {
        Log.d(TAG, "onPostExecute");
        // Runs on the main thread after doInBackground, passing the stored parameters together
        // with whatever bitmaps were obtained.
        onNotifImageDownloaded(this.channel, this.context, this.notificationIntent, this.titleText, this.contentText, this.notifId, this.collapsedImage, this.expandedImage);
    }
    
    /**
     * Static so it builds the notification purely from its arguments; it starts from the basic
     * builder and adds custom RemoteViews only when both bitmaps exist.
     */
    static void onNotifImageDownloaded(String channel, Context context, Intent notificationIntent, String title, String content, int notificationId, Bitmap collapsedImage, Bitmap expandedImage) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the notification service is unavailable, nothing is posted and nothing is logged.
        if (nm != null)
        {
            Log.d(TAG, "Building new notification");
            
            NotificationCompat.Builder builder = constructImmediateNotification(channel, context, notificationIntent, notificationId);
            
            if (collapsedImage != null && expandedImage != null) {
                Log.d(TAG, "Building new collapsed notification");
                
                // Layout and view ids are resolved by name, so the host app must provide a layout
                // named notification with views notification_image, notification_icon,
                // notification_title and notification_content.
                RemoteViews collapsedView = new RemoteViews(context.getPackageName(), context.getResources().getIdentifier("notification", "layout", context.getPackageName()));
                collapsedView.setImageViewBitmap(context.getResources().getIdentifier("notification_image", "id", context.getPackageName()), collapsedImage);
                collapsedView.setImageViewResource(context.getResources().getIdentifier("notification_icon", "id", context.getPackageName()), context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName()));
                collapsedView.setTextViewText(context.getResources().getIdentifier("notification_title", "id", context.getPackageName()), title);
                collapsedView.setTextViewText(context.getResources().getIdentifier("notification_content", "id", context.getPackageName()), content);
                builder.setCustomContentView(collapsedView);
                
                //if we have an expanded view
                if (expandedImage != null) {
                    Log.d(TAG, "Building new expanded notification");
                    String expandedLayout;
                    String expandedImageID;
                    
                    //determine aspect ratio to pick the 100 or 200 layout.
                    float aspectRatio = (float) expandedImage.getWidth() / expandedImage.getHeight();
                    
                    // Width divided by height in float: a 512x256 image gives exactly 2 and picks
                    // the 200 layouts, while 400x300 gives about 1.33 and, like any other ratio,
                    // picks the 100 layouts.
                    if (aspectRatio == 2)
                    {
                        expandedLayout = "notification_expanded_200";
                        expandedImageID = "notification_expanded_image_200";
                    } else {
                        expandedLayout = "notification_expanded_100";
                        expandedImageID = "notification_expanded_image_100";
                    }
                    
                    // Uses the same view ids as the collapsed layout apart from the image view,
                    // whose name follows the chosen layout.
                    RemoteViews expandedView = new RemoteViews(context.getPackageName(), context.getResources().getIdentifier(expandedLayout, "layout", context.getPackageName()));
                    expandedView.setImageViewBitmap(context.getResources().getIdentifier(expandedImageID, "id", context.getPackageName()), expandedImage);
                    expandedView.setImageViewResource(context.getResources().getIdentifier("notification_icon", "id", context.getPackageName()), context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName()));
                    expandedView.setTextViewText(context.getResources().getIdentifier("notification_title", "id", context.getPackageName()), title);
                    expandedView.setTextViewText(context.getResources().getIdentifier("notification_content", "id", context.getPackageName()), content);
                    
                    builder.setCustomBigContentView(expandedView);
                }
            } else {
                //fallback on non-rich notification if our download wasn't successful
                builder.setContentText(content);
                // Without both bitmaps the notification uses the standard title and text fields
                // instead of custom views.
                builder.setContentTitle(title);
            }
            
            try {
                // Posting with an id that is already shown replaces that notification rather than
                // adding a second one.
                nm.notify(notificationId, builder.build());
            }
            catch (Exception e) {
                // Failures while building or posting are logged and swallowed so the UI-thread
                // callback does not crash.
                Log.e(TAG, "Exception caught adding notification: " + e.getMessage());
            }
            
        }
    }
    
    /**
     * Builds the parts shared by both notification styles: icons, tap action, auto-cancel and
     * default sound.
     */
    private static NotificationCompat.Builder constructImmediateNotification(String channel, Context context, Intent notificationIntent, int notificationId) {
        Log.v(TAG, "Constructing new text notification.");
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
        builder.setSmallIcon(context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName()));
        
        //set large icon
        int largeIconId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        // getIdentifier returns 0 when no app_icon drawable exists, so in that case the large icon
        // is simply left unset.
        if (largeIconId != 0) {
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconId);
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
        }
        
        // Using the notification id as request code keeps a separate PendingIntent per id;
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing one with the same id, and
        // FLAG_IMMUTABLE stops the system from altering the intent.
        builder.setContentIntent(PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        
        return builder;
    }
    
    
    /**
     * Maps a Locale.toString value to one of five suffixes; only the bare language or its listed
     * country variant matches, e.g. de_DE gives de, while de_AT and en_GB both give en.
     */
    private static String GetDeviceLanguageSuffix(String languageCode) {
        String deviceLang = "en";

        // Null or empty input gets the same en result as an unknown locale.
        if (languageCode == null || languageCode.isEmpty())
            return deviceLang;

        Log.v(TAG, "Device Locale is: " + languageCode);

        switch (languageCode)
        {
            case "en":
            case "en_US":
                deviceLang = "en";
                break;

            case "fr":
            case "fr_FR":
                deviceLang = "fr";
                break;

            case "it":
            case "it_IT":
                deviceLang = "it";
                break;

            case "de":
            case "de_DE":
                deviceLang = "de";
                break;

            case "es":
            case "es_ES":
                deviceLang = "es";
                break;
            
            default:
                deviceLang = "en";
                break;
        }

        return deviceLang;
    }

}
