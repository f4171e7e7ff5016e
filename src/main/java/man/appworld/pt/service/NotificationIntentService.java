/*
 * Checks tracked manga for updates and posts one notification that lists the updated titles. An
 * ACTION_START intent, from MangaJobService or from the alarm via NotificationEventReceiver, runs
 * processStartNotification. That method merges the favorite, follow and download lists from app
 * prefs and syncs eligible titles through MangaBrasilSource. Any title whose sync returns true is
 * added to the notification. The finally block releases the wake lock that
 * NotificationEventReceiver took for alarm-started intents.
 */
package man.appworld.pt.service;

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

import man.appworld.R;

import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.module.MangaInfo;
import man.appworld.pt.activity.Main;

import app.core.MangaBrasilSource;
import app.core.MangaJsonStore;

public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    /**
     * These action strings must match the ones compared in onHandleIntent; MangaJobService also
     * builds an "ACTION_START" intent by hand.
     */
    public static Intent createStartIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_START");
        return intent;
    }

    public static Intent createDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_DELETE");
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {

            String action = intent.getAction();
            // The two checks are independent, so an intent with any other action does nothing but
            // reach the finally block.
            if ("ACTION_START".equals(action)) {
                processStartNotification();
            }

            if ("ACTION_DELETE".equals(action)) {
                processDeleteIntent(intent);
            }
        }
        finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void processDeleteIntent(Intent intent) {
    }

    private void processStartNotification() {
        // Without a network nothing is synced and no notification is posted.
        if (!AppHelper.isNetworkAvailable(this)) {
            return;
        }
        // Collects only titles whose sync reported a change; this list decides whether a
        // notification is shown.
        List<String> updatedMangas=new ArrayList<>();
        try {
            // Same merge as in MangaUpdateService, but read from app prefs and with no eight-hour
            // gate, so every start runs the full check.
            ArrayList<String> favoriteList = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
            ArrayList<String> bookmarkList = AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW");
            if(bookmarkList!=null && bookmarkList.size()>0) {
                favoriteList.addAll(bookmarkList);
            }
            ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
            if(downloadList!=null && downloadList.size()>0) {
                favoriteList.addAll(downloadList);
            }

            if (favoriteList.size() == 0) return;

            ArrayList<String> trackedTitles = MangaBrasilSource.getInstance().getRecentTitles();
            // An empty recent-title list is filled from the merged list, duplicates skipped, so
            // the loop below has titles to check.
            if (trackedTitles.size() == 0) {
                for (String s : favoriteList) {

                    if (!trackedTitles.contains(s)) {
                        trackedTitles.add(s);
                    }

                }
            }

            MangaInfo manga;
            for (String fName : trackedTitles) {

                // Titles in the recent list but not in any user list are skipped.
                if (!favoriteList.contains(fName))
                    continue;

                // The per-title catch keeps one failing title from ending the whole check.
                try {

                    manga = MangaJsonStore.loadManga(fName);
                    AppHelper.saveDate(this, fName, manga.updateDate);
                    if (!AppHelper.isBlank(manga.link) && !manga.isNew && !manga.isCompleted) {
                        // A title counts as updated only when syncMangaInfo returns true.
                        if (MangaBrasilSource.getInstance().syncMangaInfo(fName)) {
                            updatedMangas.add(fName);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Reached after the outer catch too, so titles synced before a failure are still notified.
        if (updatedMangas.size() == 0) return;

        // For example, updated titles "One" and "Two" give the text "One, Two", shown in full by
        // the big text style.
        String content = TextUtils.join(", ",updatedMangas);
        NotificationManager notificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
        // On API 26 and later the channel id set here is replaced with "MangaWorld_Channel_01"
        // below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "MangaWorld");
        builder
                .setContentTitle(AppHelper.getStringRes(R.string.app_name) + ": " + AppHelper.getStringRes(R.string.notification_desc))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentText(content)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setColor(Color.parseColor("#E5FFCC"));

        builder.setSmallIcon(R.drawable.ic_statusbar_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));

        // Tapping opens Main with "Notification-Flag" set. FLAG_UPDATE_CURRENT refreshes the
        // extras of an existing PendingIntent with request code 1.
        Intent intentToAction = new Intent(this, Main.class);
        intentToAction.putExtra("Notification-Flag", true);
        builder.setContentIntent(PendingIntent.getActivity(this, 1, intentToAction, PendingIntent.FLAG_UPDATE_CURRENT));

        // Dismissing the notification broadcasts ACTION_DELETE_NOTIFICATION, which comes back here
        // as ACTION_DELETE.
        builder.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(this));

        // Channels exist only from API 26. Creating a channel whose id already exists does not
        // fail, so this can run on every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel("MangaWorld_Channel_01", "MangaWorld", importance);
            notificationChannel.setDescription("MangaWorld");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.YELLOW);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 250});
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId("MangaWorld_Channel_01");
        }

        // The fixed id 1 makes each new update notification replace the previous one instead of
        // stacking.
        notificationManager.notify(1, builder.build());
    }
}
