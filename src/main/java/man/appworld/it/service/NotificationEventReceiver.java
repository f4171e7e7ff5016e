/*
 * Routes two broadcast actions to NotificationIntentService and manages the repeating alarm that
 * sends one of them. setupAlarm and removeAlarm build the start PendingIntent the same way, so the
 * cancel in removeAlarm matches the alarm that setupAlarm registered. getDeleteIntent gives a
 * second PendingIntent that differs only by action, for a notification's dismissal. When either
 * broadcast arrives, onReceive maps its action to the matching service intent and starts it; any
 * other action starts nothing.
 */
package man.appworld.it.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Turns alarm and notification-dismiss broadcasts into wakeful starts of
 * NotificationIntentService. The alarm is used below SDK 26, where no update job is scheduled.
 */
public class NotificationEventReceiver extends WakefulBroadcastReceiver {

    private static final String ACTION_START_NOTIFICATION_SERVICE = "ACTION_START_NOTIFICATION_SERVICE";
    private static final String ACTION_DELETE_NOTIFICATION = "ACTION_DELETE_NOTIFICATION";
    /**
     * Multiplied by DateUtils.HOUR_IN_MILLIS (3,600,000) in setupAlarm, this gives 18,000,000 ms,
     * computed as a long.
     */
    private static final int NOTIFICATIONS_INTERVAL_IN_HOURS = 5;

    public static PendingIntent getDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_DELETE_NOTIFICATION);
        // Request code 0 is shared with getStartPendingIntent, but the differing action keeps the
        // two PendingIntents apart; FLAG_UPDATE_CURRENT reuses an existing one for the same
        // intent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getStartPendingIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_START_NOTIFICATION_SERVICE);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void removeAlarm(Context context) {
        AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling needs a PendingIntent equal to the scheduled one, so it is rebuilt exactly as
        // setupAlarm builds it; with no alarm set this does nothing.
        alarmService.cancel(getStartPendingIntent(context));
    }

    public static void setupAlarm(Context context) {
        AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent pendingIntent = getStartPendingIntent(context);
        // Cancels any earlier alarm so that repeated setup calls leave a single schedule. The
        // first run is five hours from now, then every five hours.
        alarmService.cancel(pendingIntent);
        long interval = NOTIFICATIONS_INTERVAL_IN_HOURS * DateUtils.HOUR_IN_MILLIS;
        alarmService.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failure while building or starting the service intent is printed and not rethrown.
        try {
            String action = intent.getAction();
            Intent intentToStartService = null;
            if (ACTION_START_NOTIFICATION_SERVICE.equals(action)) {
                intentToStartService = NotificationIntentService.createStartIntent(context);
            } else if (ACTION_DELETE_NOTIFICATION.equals(action)) {
                intentToStartService = NotificationIntentService.createDeleteIntent(context);
            }
            if (intentToStartService != null) {
                // startWakefulService acquires a wake lock tied to this intent, so the device
                // stays awake while the service starts.
                startWakefulService(context, intentToStartService);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
