/*
 * Runs the new-chapter check off the main thread and reports the result as one notification. An
 * ACTION_START intent reaches onHandleIntent, from NotificationEventReceiver's alarm or from
 * MangaJobService. If the network is up, it gathers the FAVORITES, FOLLOW and DOWNLOAD lists from
 * prefs and passes them to checkUpdates, which MangaUpdateService also calls directly with its own
 * list. A non-empty result becomes a notification whose tap opens Main with a flag and whose
 * dismissal broadcasts back to the receiver.
 */
package man.appworld.ru.service;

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

import app.core.MangaRussianSource;
import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.module.MangaInfo;
import man.appworld.ru.activity.Main;

/**
 * ACTION_START checks the watched titles (FAVORITES, FOLLOW, DOWNLOAD) for new chapters and posts
 * one notification listing the updated ones. ACTION_DELETE does nothing.
 */
public class NotificationIntentService extends IntentService {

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

    /**
     * Checks the watched titles among those the site updated lately (all watched titles when the
     * source gives none) and returns the ones marked new. Only titles that have a link and are
     * neither new nor completed are checked; a failure on one title skips it.
     */
    static List<String> checkUpdates(Context context, List<String> watched) {
        List<String> updated = new ArrayList<>();
        // An empty watch list returns before the source is asked for its updated titles.
        if (watched.size() == 0) return updated;
        ArrayList<String> tracked = MangaRussianSource.getInstance().getUpdatedTitles();
        // When the source reports nothing, the watch list becomes the candidate list, and the
        // contains check drops duplicates, since the three lists can share a title; watched [A, B,
        // A] gives tracked [A, B].
        if (tracked.size() == 0) {
            for (String name : watched) {
                if (!tracked.contains(name)) tracked.add(name);
            }
        }
        for (String name : tracked) {
            // Only titles in both lists are checked; a title the site updated but nobody watches
            // is ignored.
            if (!watched.contains(name)) continue;
            try {
                MangaInfo manga = MangaJsonStore.loadManga(name);
                // The date is saved for every watched title that loads, before the eligibility
                // test, so new and completed titles get it too.
                AppHelper.saveDate(context, name, manga.updateDate);
                // checkUpdated comes last in the && chain, so it is called only for titles that
                // pass the local checks.
                if (!AppHelper.isBlank(manga.link) && !manga.isNew && !manga.isCompleted && MangaRussianSource.getInstance().checkUpdated(name)) {
                    updated.add(name);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return updated;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if ("ACTION_START".equals(intent.getAction())) {
                processStartNotification();
            }
        } finally {
            // Releases the wake lock of a start through NotificationEventReceiver.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void processStartNotification() {
        // Without a network the whole check is skipped, and nothing is posted until the next
        // trigger.
        if (!AppHelper.isNetworkAvailable(this)) {
            return;
        }
        List<String> updatedMangas = new ArrayList<>();
        // A failure while reading prefs leaves the list empty, so no notification is posted.
        try {
            ArrayList<String> watched = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
            watched.addAll(AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW"));
            watched.addAll(AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD"));
            updatedMangas = checkUpdates(this, watched);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (updatedMangas.size() == 0) return;

        // One joined string feeds both the collapsed text and the expanded big-text style; [A, B]
        // gives "A, B".
        String content = TextUtils.join(", ", updatedMangas);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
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
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent across posts and
        // refreshes its extras.
        builder.setContentIntent(PendingIntent.getActivity(this, 1, intentToAction, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(this));
        // From Android O on, a notification needs a channel; creating an existing one again is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("MangaWorld_Channel_01", "MangaWorld", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("MangaWorld");
            channel.enableLights(true);
            channel.setLightColor(Color.YELLOW);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 250});
            manager.createNotificationChannel(channel);
        }
        // The fixed id 1 makes each post replace the previous notification instead of adding
        // another.
        manager.notify(1, builder.build());
    }
}
