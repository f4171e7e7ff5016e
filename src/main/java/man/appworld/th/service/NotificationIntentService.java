/*
 * Runs on the IntentService worker thread and handles the intents that NotificationEventReceiver
 * starts through startWakefulService. An ACTION_START intent goes to processStartNotification,
 * which gathers the watched titles, asks the site which of them changed and posts one summary
 * notification; any other action does no work. Whatever the action, onHandleIntent ends in
 * completeWakefulIntent inside a finally block, so the wake lock taken by the receiver is released
 * even when the check throws. The delete intent attached to the notification sends its dismissal
 * back through that same receiver.
 */
package man.appworld.th.service;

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
import man.appworld.th.activity.Main;

import app.core.MangaJsonStore;
import app.core.MangaThaiSite;

/**
 * ACTION_START (from MangaJobService or the alarm) checks the favourite, followed and downloaded
 * titles and posts one notification listing the updated ones; it opens Main. ACTION_DELETE does
 * nothing.
 */
public class NotificationIntentService extends IntentService {

    /**
     * The name passed to IntentService names its worker thread.
     */
    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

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
            // ACTION_DELETE and any other action skip straight to the finally block.
            if ("ACTION_START".equals(intent.getAction())) {
                processStartNotification();
            }
        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void processStartNotification() {
        // Without a network connection nothing is read and no notification is posted.
        if (!AppHelper.isNetworkAvailable(this)) {
            return;
        }
        List<String> updatedMangas = new ArrayList<>();
        try {
            // The FAVORITES, FOLLOW and DOWNLOAD lists are joined into one; a title kept in more
            // than one list appears more than once, which only affects contains checks and the
            // de-duplicated fill below.
            ArrayList<String> favoriteList = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
            favoriteList.addAll(AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW"));
            favoriteList.addAll(AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD"));
            // With nothing watched the method returns from inside the try, so the notification
            // step is never reached.
            if (favoriteList.size() == 0) return;

            // The titles the site lists as updated; when it gives none, every watched title.
            ArrayList<String> tracked = MangaThaiSite.getInstance().getUpdatedTitles();
            // For example, a site answer of ["A", "C"] with watched ["A", "B"] checks only A,
            // since C is skipped as unwatched; an empty answer turns into ["A", "B"] and both are
            // checked.
            if (tracked.size() == 0) {
                for (String s : favoriteList) {
                    if (!tracked.contains(s)) tracked.add(s);
                }
            }

            for (String fName : tracked) {
                if (!favoriteList.contains(fName)) continue;
                // A failure on one title is logged and skipped.
                try {
                    MangaInfo manga = MangaJsonStore.loadManga(fName);
                    // The stored date is refreshed for every watched title reached, whether or not
                    // it is then checked.
                    AppHelper.saveDate(this, fName, manga.updateDate);
                    // Short-circuit order means checkUpdated runs only for titles with a link that
                    // are neither new nor completed.
                    if (!AppHelper.isBlank(manga.link) && !manga.isNew && !manga.isCompleted
                            && MangaThaiSite.getInstance().checkUpdated(fName)) {
                        updatedMangas.add(fName);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            // An exception here keeps the titles already found, so a notification can still be
            // posted for them.
            e.printStackTrace();
        }

        if (updatedMangas.size() == 0) return;

        // ["A", "B"] becomes "A, B", the short and the expanded text.
        String content = TextUtils.join(", ", updatedMangas);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id must match the channel created below for API 26 and up.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "MangaWorld_Channel_01");
        builder.setContentTitle(AppHelper.getStringRes(R.string.app_name) + ": " + AppHelper.getStringRes(R.string.notification_desc))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentText(content)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setColor(Color.parseColor("#E5FFCC"))
                .setSmallIcon(R.drawable.ic_statusbar_icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));

        Intent intentToAction = new Intent(this, Main.class);
        intentToAction.putExtra("Notification-Flag", true);
        // FLAG_UPDATE_CURRENT on request code 1 refreshes the extras of an existing PendingIntent,
        // so the Notification-Flag extra set above is the one Main receives.
        builder.setContentIntent(PendingIntent.getActivity(this, 1, intentToAction, PendingIntent.FLAG_UPDATE_CURRENT));
        // Dismissal broadcasts ACTION_DELETE to NotificationEventReceiver, which starts this
        // service again with the delete action.
        builder.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(this));

        // Channels exist only from API 26; creating a channel whose id already exists does not
        // reset the settings the user has chosen for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("MangaWorld_Channel_01", "MangaWorld", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("MangaWorld");
            channel.enableLights(true);
            channel.setLightColor(Color.YELLOW);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 250});
            manager.createNotificationChannel(channel);
        }
        // The fixed id 1 makes each post replace the previous notification.
        manager.notify(1, builder.build());
    }
}
