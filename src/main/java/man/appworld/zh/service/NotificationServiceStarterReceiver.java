/*
 * A broadcast receiver that, when notifications are enabled, sets up the periodic update check. On
 * API 26 and up this goes through MangaChineseSource's job scheduling, and on older versions
 * through an alarm set by NotificationEventReceiver.
 */
package man.appworld.zh.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import man.appworld.AppHelper;

import app.core.MangaChineseSource;

public final class NotificationServiceStarterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isEnbabled = AppHelper.getInstance().isNotificationEnabled(context);
        if (!isEnbabled) return;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            MangaChineseSource.getInstance().scheduleUpdateJob(context);
        }
        else NotificationEventReceiver.setupAlarm(context);
    }
}
