package man.appworld.it.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;

import man.appworld.AppHelper;
import man.appworld.module.MangaInfo;

import app.core.MangaItalianoSource;
import app.core.MangaJsonStore;

/**
 * Checks the favorite and followed titles handed in the extras for new chapters, at most once per
 * eight hours. Main starts it when notifications are off; FragmentSetting after a sync.
 */
public class MangaUpdateService extends IntentService {
    public MangaUpdateService() {
        super(MangaUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // 8 h = 28,800,000 ms after the stored "Date-Check"; a missing value reads as 0.
            SharedPreferences prefs = getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
            long lastTime = prefs.getLong("Date-Check", 0);
            if (lastTime + (8 * 60 * 60 * 1000) < System.currentTimeMillis()) {
                // Stored before the work, so a failed run still starts a new 8-hour window.
                prefs.edit().putLong("Date-Check", System.currentTimeMillis()).apply();

                ArrayList<String> favoritesList = new ArrayList<>();
                ArrayList<String> list = intent.getStringArrayListExtra("FAVORITES");
                if (list != null) favoritesList.addAll(list);
                list = intent.getStringArrayListExtra("FOLLOW");
                if (list != null) favoritesList.addAll(list);
                list = intent.getStringArrayListExtra("DOWNLOAD");
                if (list != null) favoritesList.addAll(list);
                if (favoritesList.size() == 0) return;

                // When the site reports no updated titles, every watched title is checked.
                ArrayList<String> titleList = MangaItalianoSource.getInstance().fetchTitleNames();
                if (titleList.size() == 0) {
                    for (String title : favoritesList) {
                        if (!titleList.contains(title)) titleList.add(title);
                    }
                }
                for (String title : titleList) {
                    if (!favoritesList.contains(title)) continue;
                    try {
                        MangaInfo manga = MangaJsonStore.loadManga(title);
                        AppHelper.saveDate(this, title, manga.updateDate);
                        // Manga without a link, already marked new, or completed are not synced.
                        if (!AppHelper.isBlank(manga.link) && !manga.isNew && !manga.isCompleted) {
                            MangaItalianoSource.getInstance().refreshManga(title);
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
