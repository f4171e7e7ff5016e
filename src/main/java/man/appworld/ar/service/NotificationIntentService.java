/*
 * Checks the user's saved titles for new chapters and posts a single notification that names the
 * ones that changed. onHandleIntent runs the check only for ACTION_START, and its finally block
 * releases any wake lock WakefulBroadcastReceiver took for the intent. processStartNotification
 * merges the FAVORITES, FOLLOW and DOWNLOAD lists, keeps the titles MangaArabSource reports as
 * updated, and calls refreshManga on each stored title that qualifies. Titles whose refresh
 * returns true are joined into the notification text, and tapping the notification opens Main.
 */
package man.appworld.ar.service;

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
import man.appworld.ar.activity.Main;
import man.appworld.module.MangaInfo;

import app.core.MangaArabSource;
import app.core.MangaJsonStore;

/**
 * ACTION_START checks the favorite, followed and downloaded titles for new chapters and posts one
 * notification listing the updated ones. ACTION_DELETE does nothing.
 */
public class NotificationIntentService extends IntentService {

    /**
     * The name passed to IntentService names its worker thread, where intents are handled one at a
     * time in the order they arrive.
     */
    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    public static Intent createStartIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_START");
        return intent;
    }

    /**
     * onHandleIntent does no work for this action; only the wake-lock release in its finally block
     * applies.
     */
    public static Intent createDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_DELETE");
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String action = intent.getAction();
            if ("ACTION_START".equals(action)) {
                processStartNotification();
            }
        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void processStartNotification() {
        // When offline the method ends here, before any list is read, so no notification is
        // posted.
        if (!AppHelper.isNetworkAvailable(this)) {
            return;
        }
        List<String> updatedMangas = new ArrayList<>();
        try {
            // FOLLOW and DOWNLOAD entries are appended to the FAVORITES list.
            ArrayList<String> favoriteList = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
            favoriteList.addAll(AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW"));
            favoriteList.addAll(AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD"));
            // This return leaves the method before the notification code, so nothing is posted
            // when no title is saved.
            if (favoriteList.size() == 0) return;

            // The titles the site lists as updated; when it gives none, every listed title is
            // checked.
            ArrayList<String> titlesToCheck = MangaArabSource.getInstance().getPopularTitles();
            if (titlesToCheck.size() == 0) {
                for (String s : favoriteList) {
                    if (!titlesToCheck.contains(s)) titlesToCheck.add(s);
                }
            }

            // Only titles in both lists are checked. Example: the site reports [A, C] and the user
            // saved [A, B], so only A is loaded and refreshed.
            for (String fName : titlesToCheck) {
                if (!favoriteList.contains(fName)) continue;
                try {
                    MangaInfo manga = MangaJsonStore.loadManga(fName);
                    AppHelper.saveDate(this, fName, manga.updateDate);
                    // Titles with no link, titles still flagged new and completed titles are
                    // skipped, but saveDate above has already recorded their stored date.
                    if (!AppHelper.isBlank(manga.link) && !manga.isNew && !manga.isCompleted) {
                        if (MangaArabSource.getInstance().refreshManga(fName)) {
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

        if (updatedMangas.size() == 0) return;

        // Example: updates for A and B give the text "A, B", which is shown in both the collapsed
        // and the expanded view.
        String content = TextUtils.join(", ", updatedMangas);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "MangaWorld");
        builder.setContentTitle(AppHelper.getStringRes(R.string.app_name) + ": " + AppHelper.getStringRes(R.string.notification_desc))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentText(content)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setColor(Color.parseColor("#E5FFCC"));
        builder.setSmallIcon(R.drawable.ic_statusbar_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));

        // Opening the notification shows Main on the Favorites row (FragmentNavDrawer reads the flag).
        Intent intentToAction = new Intent(this, Main.class);
        intentToAction.putExtra("Notification-Flag", true);
        // Request code 1 with FLAG_UPDATE_CURRENT makes each new notification reuse the same
        // PendingIntent and update its extras.
        builder.setContentIntent(PendingIntent.getActivity(this, 1, intentToAction, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setDeleteIntent(NotificationEventReceiver.getDeleteIntent(this));

        // From Android O on, a notification needs a channel; creating an existing one again is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("MangaWorld_Channel_01", "MangaWorld", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("MangaWorld");
            channel.enableLights(true);
            channel.setLightColor(Color.YELLOW);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 250});
            manager.createNotificationChannel(channel);
            // This replaces the channel id given to the builder, so on Android O and later the
            // notification goes to the channel created just above.
            builder.setChannelId("MangaWorld_Channel_01");
        }

        // The fixed id 1 makes each new post replace the previous notification instead of adding
        // another.
        manager.notify(1, builder.build());
    }
}
