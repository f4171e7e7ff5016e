/*
 * Runs an update check for tracked titles at most once per eight hours and keeps the time of the
 * last check in private preferences. Titles come from the intent's FAVORITES, FOLLOW and DOWNLOAD
 * string lists, merged into one list. The source's list of updated titles limits which of them are
 * checked. For each checked title, the stored record's update date is saved. If the record has a
 * link and is neither new nor completed, the source then checks that title for updates.
 */
package man.appworld.de.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;

import man.appworld.AppHelper;
import man.appworld.module.MangaInfo;

import app.core.MangaDeutschSource;
import app.core.MangaJsonStore;

public class MangaUpdateService extends IntentService {
    public MangaUpdateService() {
        super(MangaUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent){
        try {
            SharedPreferences prefs = getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE);
            long lastTime = prefs.getLong("Date-Check", 0);
            // 8 * 60 * 60 * 1000 = 28,800,000 ms. With no stored time the default 0 makes the
            // first run pass.
            if (lastTime + (8 * 60 * 60 * 1000) < System.currentTimeMillis()) {
                // The check time is stored before any work, so a run that fails or finds nothing
                // still waits eight hours.
                prefs.edit().putLong("Date-Check", System.currentTimeMillis()).apply();

                ArrayList<String> favoritesList = intent.getStringArrayListExtra("FAVORITES");
                ArrayList<String> followList = intent.getStringArrayListExtra("FOLLOW");
                if (null != followList && followList.size() > 0) favoritesList.addAll(followList);

                ArrayList<String> downloadList = intent.getStringArrayListExtra("DOWNLOAD");
                if (null != downloadList && downloadList.size() > 0) favoritesList.addAll(downloadList);

                // With nothing tracked, no network fetch is made.
                if (favoritesList.size() == 0) return;

                ArrayList<String> titleList = MangaDeutschSource.getInstance().fetchUpdatedTitles();
                // If the source reports no updated titles, every merged title is checked instead.
                if (titleList.size() == 0) {
                    for (String title : favoritesList) {
                        if (!titleList.contains(title)) titleList.add(title);
                    }
                }
                for (String title : titleList) {
                    // A title can appear in several lists; only titles present in the merged list
                    // are processed.
                    if (!favoritesList.contains(title)) continue;

                    // Errors are caught per title, so one bad record does not stop the rest.
                    try {
                        MangaInfo manga = MangaJsonStore.loadManga(title);
                        AppHelper.saveDate(this, title, manga.updateDate);

                        if (!AppHelper.isBlank(manga.link) && !manga.isNew && !manga.isCompleted) {
                            MangaDeutschSource.getInstance().checkMangaUpdate(title);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
