/*
 * Checks in the background whether any manga the user saved has new chapters and, if some do,
 * posts one notification that lists them. onHandleIntent dispatches on the action string set by
 * createStartIntent or createDeleteIntent. Its finally block calls completeWakefulIntent, which
 * releases the wake lock taken by the receiver's startWakefulService. showNotification merges the
 * FAVORITES, FOLLOW and DOWNLOAD lists and picks the titles to check. It asks MangaVietSource
 * whether each title was updated, then builds a notification that opens Main when tapped and
 * broadcasts back to the receiver when dismissed.
 */
package man.appworld.vi.service;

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
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import man.appworld.R;

import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.module.MangaInfo;
import man.appworld.vi.activity.Main;

import app.core.MangaVietSource;
import app.core.MangaJsonStore;

public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String action = intent.getAction();
            // These action strings must match the ones set in createStartIntent and
            // createDeleteIntent.
            if ("ACTION_START".equals(action)) {
                showNotification();
            }
            if ("ACTION_DELETE".equals(action)) {
                handleDelete(intent);
            }
        } finally {
            // Runs even when the handler throws, so the wake lock from the receiver is released in
            // every case.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    public static Intent createDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_DELETE");
        return intent;
    }

    public static Intent createStartIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_START");
        return intent;
    }

    private void handleDelete(Intent delete) {
    }

    private void showNotification(){
        // Without a network, no check runs and no notification is posted.
        if (!AppHelper.isNetworkAvailable(this)) return;

        List<String> textList = new ArrayList<String>();

        try {
            // favoritesList becomes the merged list. A title held in more than one list appears
            // more than once, which only matters for the contains checks below.
            ArrayList<String> favoritesList = AppHelper.getInstance().getPrefs(this).getStringList("FAVORITES");
            ArrayList<String> followList = AppHelper.getInstance().getPrefs(this).getStringList("FOLLOW");
            if (null != followList && followList.size() > 0) favoritesList.addAll(followList);

            ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
            if (null != downloadList && downloadList.size() > 0) favoritesList.addAll(downloadList);

            // With nothing saved, the method returns before any query to the source.
            if (favoritesList.size() == 0) return;

            ArrayList<String> titleList = MangaVietSource.getInstance().getUpdatedTitles();

            // When the source reports no updated titles, every saved title is checked instead,
            // without repeats. For example, FAVORITES [A, B] plus FOLLOW [B] gives the titles [A,
            // B].
            if (titleList.size() == 0) {
                for (String title : favoritesList) {
                    if (!titleList.contains(title)) titleList.add(title);
                }
            }

            for (String title : titleList) {
                // Only titles the user saved are checked, even when the source reports others.
                if (!favoritesList.contains(title)) continue;

                // Each title has its own try, so one failure, such as a title with no stored
                // entry, skips only that title and the loop goes on.
                try {
                    MangaInfo manga = MangaJsonStore.loadManga(title);
                    // The stored update date is recorded before the check, using the value in the
                    // stored entry.
                    AppHelper.saveDate(this, title, manga.updateDate);

                    // Titles with no link, titles still marked new and completed titles are not
                    // checked.
                    if (!AppHelper.isBlank(manga.link) && !manga.isNew && !manga.isCompleted) {
                        boolean wasUpdated = MangaVietSource.getInstance().checkAndUpdate(title);
                        if (wasUpdated) textList.add(title);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (textList.size() == 0) return;

        // For example, the titles [A, B] become "A, B". The text is used both as the collapsed
        // line and as the expanded big-text body.
        String contentText = TextUtils.join(", ", textList);

        // The system notification service
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification is built with its builder
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "MangaWorld");

        // The title reads "app name: update text". Auto-cancel removes the notification when the
        // user taps it.
        mBuilder.setContentTitle(AppHelper.getStringRes(R.string.app_name) + ": " + AppHelper.getStringRes(R.string.update_new_chapters)).setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setContentText(contentText)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setColor(Color.parseColor("#E5FFCC"));

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        mBuilder.setSmallIcon(R.drawable.ic_statusbar_icon);

        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));

        Intent resultIntent = new Intent(this, Main.class);
        resultIntent.putExtra("Notification-Flag", true);

        // FLAG_UPDATE_CURRENT with request code 1 reuses one PendingIntent and refreshes its
        // extras, so Main always receives the Notification-Flag extra.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 1, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);

        // Dismissing the notification sends the delete action to NotificationEventReceiver, which
        // starts this service again with ACTION_DELETE.
        PendingIntent pending = NotificationEventReceiver.getDeleteIntent(this);
        mBuilder.setDeleteIntent(pending);

        // From Android O onward, a notification must name a channel. Creating a channel whose id
        // already exists does not reset the settings the user changed, so this runs on every
        // notification.
        if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {
            //Notification Channel
            String id = "MangaWorld_Channel_01";
            CharSequence name = "MangaWorld";
            String description = "MangaWorld";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(id, name, importance);

            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.YELLOW);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 250});

            mNotificationManager.createNotificationChannel(mChannel);

            mBuilder.setChannelId(id);
        }

        // The fixed id 1 makes each new notification replace the previous one instead of adding a
        // second.
        mNotificationManager.notify(1, mBuilder.build());
    }
}
