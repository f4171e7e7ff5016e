/*
 * Schedules a repeating wake-up alarm that broadcasts back to this receiver every five hours, and
 * turns each broadcast it handles into a NotificationIntentService intent started under a wake
 * lock. setupAlarm and removeAlarm build the same start PendingIntent, so a cancel matches the
 * schedule set earlier. getDeleteIntent gives a separate PendingIntent for the delete action.
 */
package man.appworld.th.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Calendar;
import java.util.Date;

public class NotificationEventReceiver extends WakefulBroadcastReceiver {

    private static final String ACTION_START_NOTIFICATION_SERVICE = "ACTION_START_NOTIFICATION_SERVICE";
    private static final String ACTION_DELETE_NOTIFICATION = "ACTION_DELETE_NOTIFICATION";
    /**
     * Serves both as the offset of the first firing and as the repeat period: 5 × HOUR_IN_MILLIS =
     * 18,000,000 ms.
     */
    private static final int NOTIFICATIONS_INTERVAL_IN_HOURS = 5;

    public static PendingIntent getDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_DELETE_NOTIFICATION);
        // Both PendingIntents use request code 0 but carry different actions, so the system keeps
        // them apart. FLAG_UPDATE_CURRENT reuses the existing one for each action.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getStartPendingIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_START_NOTIFICATION_SERVICE);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Adds the interval to the given time. For a date at 09:00, this returns the millis of 14:00
     * on the same day.
     */
    private static long getTriggerAt(Date date) {
        Calendar notifyCal = Calendar.getInstance();
        notifyCal.setTime(date);

        notifyCal.add(Calendar.HOUR, NOTIFICATIONS_INTERVAL_IN_HOURS);

        return notifyCal.getTimeInMillis();
    }

    public static void removeAlarm(Context context) {
        AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent pendingIntent = getStartPendingIntent(context);
        alarmService.cancel(pendingIntent);
    }

    public static void setupAlarm(Context context) {
        AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent pendingIntent = getStartPendingIntent(context);

        // Clearing first makes each call restart the count, so the next firing lands five hours
        // after now.
        alarmService.cancel(pendingIntent);
        alarmService.setRepeating(AlarmManager.RTC_WAKEUP, getTriggerAt(new Date()), NOTIFICATIONS_INTERVAL_IN_HOURS * DateUtils.HOUR_IN_MILLIS, pendingIntent);
    }

    /**
     * An action other than the two below leaves intentToStartService null, and nothing starts.
     * Every Throwable is printed and swallowed, so the broadcast returns normally.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            String action = intent.getAction();

            Intent intentToStartService = null;
            if (ACTION_START_NOTIFICATION_SERVICE.equals(action)) {
                intentToStartService = NotificationIntentService.createStartIntent(context);
            }
            else if (ACTION_DELETE_NOTIFICATION.equals(action)) {
                intentToStartService = NotificationIntentService.createDeleteIntent(context);
            }

            if (intentToStartService != null) {
                // startWakefulService holds a wake lock tied to this intent until
                // completeWakefulIntent is called for it.
                startWakefulService(context, intentToStartService);
            }

        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
