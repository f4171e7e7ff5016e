package man.appworld.ru.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Checks the titles passed in the extras FAVORITES and FOLLOW for new chapters, at most once per
 * eight hours, without a notification (Main starts it when notifications are off, FragmentSetting
 * after a sync).
 */
public class MangaUpdateService extends IntentService {

    public MangaUpdateService() {
        super(MangaUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent originIntent) {
        try {
            SharedPreferences pref = getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
            // 28800000 ms = 8 h. The stamp is written before any work, so a run that fails still
            // blocks further runs until the window passes.
            if (pref.getLong("Date-Check", 0) + 28800000 < System.currentTimeMillis()) {
                pref.edit().putLong("Date-Check", System.currentTimeMillis()).apply();
                ArrayList<String> watched = new ArrayList<>();
                for (String key : new String[]{"FAVORITES", "FOLLOW"}) {
                    ArrayList<String> list = originIntent.getStringArrayListExtra(key);
                    if (list != null) {
                        watched.addAll(list);
                    }
                }
                NotificationIntentService.checkUpdates(this, watched);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
