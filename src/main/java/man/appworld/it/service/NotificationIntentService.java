/*
 * Checks the user's saved titles for new chapters and posts one notification listing the titles
 * that gained one. Only ACTION_START does any work; any other intent, including ACTION_DELETE from
 * a dismissed notification, just releases the wake lock. The stored FAVORITES, FOLLOW and DOWNLOAD
 * lists are merged, then walked in the order of the source's remote title list. Each title is
 * refreshed through MangaItalianoSource, and every title whose refresh returns true is added to a
 * comma-joined notification text. Nothing is posted when there is no network, no saved title or no
 * title that gained a chapter.
 */
package man.appworld.it.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.it.activity.Main;
import man.appworld.module.MangaInfo;

import app.core.MangaItalianoSource;
import app.core.MangaJsonStore;

/**
 * ACTION_START checks the favorite, followed and downloaded titles and posts one notification
 * naming those that gained a chapter. ACTION_DELETE is sent when that notification is dismissed.
 */
public class NotificationIntentService extends IntentService {

    /**
     * The name passed to IntentService names its worker thread; intents are handled one at a time
     * on it.
     */
    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    /**
     * Builds the intent that makes onHandleIntent run the check; the action string must match the
     * one compared there.
     */
    public static Intent createStartIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_START");
        return intent;
    }

    /**
     * Builds the intent for a dismissed notification; onHandleIntent only releases the wake lock
     * for this action.
     */
    public static Intent createDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_DELETE");
        return intent;
    }

    /**
     * Runs on the IntentService worker thread, so the network calls in showNotification do not
     * block the UI.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Any action other than ACTION_START skips the check but still reaches the finally
            // block.
            if ("ACTION_START".equals(intent.getAction())) {
                showNotification();
            }
        } finally {
            // Releases the wake lock of intents started through the WakefulBroadcastReceiver.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Runs the whole check; it returns early, posting nothing, if the device is offline, no title
     * is saved, or no title gained a chapter.
     */
    private void showNotification() {
        if (!AppHelper.isNetworkAvailable(this)) return;

        List<String> textList = new ArrayList<>();
        try {
            // Same merge and fallback as MangaUpdateService, from the stored lists and with no
            // 8-hour limit.
            ArrayList<String> favoritesList = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
            // The three lists are concatenated without removing duplicates; a title in both
            // FAVORITES and FOLLOW appears twice but is only tested with contains(), so it is
            // still refreshed once.
            favoritesList.addAll(AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW"));
            favoritesList.addAll(AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD"));
            // With nothing saved there is nothing to check, so no network request is made.
            if (favoritesList.size() == 0) return;

            // The remote list sets the order of the notification text. If it is non-empty, saved
            // titles missing from it are never checked.
            ArrayList<String> titleList = MangaItalianoSource.getInstance().fetchTitleNames();
            // Example: favorites [A, B] and follow [B] with an empty remote list give titleList
            // [A, B], each saved title once.
            if (titleList.size() == 0) {
                for (String title : favoritesList) {
                    if (!titleList.contains(title)) titleList.add(title);
                }
            }
            for (String title : titleList) {
                // Titles the user has not saved are skipped, so only saved titles are refreshed.
                if (!favoritesList.contains(title)) continue;
                try {
                    // Each title has its own try block, so a missing or broken stored entry skips
                    // only that title.
                    MangaInfo manga = MangaJsonStore.loadManga(title);
                    // The stored update date is recorded before the refresh, whatever its outcome.
                    AppHelper.saveDate(this, title, manga.updateDate);
                    // Titles with no link, flagged as new, or completed are never refreshed.
                    if (!AppHelper.isBlank(manga.link) && !manga.isNew && !manga.isCompleted) {
                        // Only titles whose sync reports a new chapter go into the text.
                        if (MangaItalianoSource.getInstance().refreshManga(title)) textList.add(title);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            // Failures while reading the lists or the remote titles are only logged; any titles
            // already collected are still announced.
            e.printStackTrace();
        }

        if (textList.size() == 0) return;

        // Example: ["A", "B"] becomes "A, B", shown in full by the BigTextStyle and truncated in
        // the collapsed view.
        String contentText = TextUtils.join(", ", textList);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // "MangaWorld" is the builder's channel id; on API 26 and later it is replaced by the
        // channel id set below.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "MangaWorld");
        mBuilder.setContentTitle(AppHelper.getStringRes(R.string.app_name) + ": " + AppHelper.getStringRes(R.string.notification_desc)).setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setContentText(contentText)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setColor(Color.parseColor("#E5FFCC"));
        mBuilder.setSmallIcon(R.drawable.ic_statusbar_icon);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));

        // The extra tells the drawer it was opened from the notification (it starts on Favorites).
        Intent resultIntent = new Intent(this, Main.class);
        resultIntent.putExtra("Notification-Flag", true);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras on every post.
        mBuilder.setContentIntent(PendingIntent.getActivity(this, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Dismissing the notification fires the delete intent built by NotificationEventReceiver.
        mBuilder.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(this));

        // Notification channels exist only from API 26; creating an existing channel id again does
        // not create a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("MangaWorld_Channel_01", "MangaWorld", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("MangaWorld");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.YELLOW);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 250});
            mNotificationManager.createNotificationChannel(mChannel);
            mBuilder.setChannelId("MangaWorld_Channel_01");
        }

        // The fixed id 1 makes each new notification replace the previous one.
        mNotificationManager.notify(1, mBuilder.build());
    }
}
