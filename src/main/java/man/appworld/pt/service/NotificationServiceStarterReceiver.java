/*
 * Starts the periodic update checks when notifications are enabled. On API 26 and later it
 * schedules a job through MangaBrasilSource; on older versions it sets the five-hour alarm.
 */
package man.appworld.pt.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import man.appworld.AppHelper;

import app.core.MangaBrasilSource;

public final class NotificationServiceStarterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppHelper.getInstance().isNotificationEnabled(context)) {
            // Greater than N_MR1 means API 26 or later, where the job path replaces the repeating
            // alarm.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                MangaBrasilSource.getInstance().scheduleJob(context);
            }
            else {
                NotificationEventReceiver.setupAlarm(context);
            }
        }
    }
}
