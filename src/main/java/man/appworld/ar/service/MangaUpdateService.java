package man.appworld.ar.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;

import man.appworld.AppHelper;
import man.appworld.module.MangaInfo;

import app.core.MangaArabSource;
import app.core.MangaJsonStore;

/**
 * Main starts this when notifications are off: checks the titles passed in the extras FAVORITES and
 * FOLLOW for new chapters, at most once per eight hours, and marks them new without notifying.
 */
public class MangaUpdateService extends IntentService {

    public MangaUpdateService() {
        super(MangaUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent originIntent) {
        try {
            SharedPreferences pref = getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE);
            // 28800000 ms = 8 h. A missing stamp reads as 0, so the first call always proceeds.
            if (pref.getLong("Date-Check", 0) + 28800000 < System.currentTimeMillis()) {
                // The stamp is written before any work, so a run that fails still blocks further
                // runs until the window passes.
                pref.edit().putLong("Date-Check", System.currentTimeMillis()).apply();

                ArrayList<String> favoriteList = originIntent.getStringArrayListExtra("FAVORITES");
                ArrayList<String> bookmarkList = originIntent.getStringArrayListExtra("FOLLOW");
                if (bookmarkList != null) favoriteList.addAll(bookmarkList);
                if (favoriteList.size() == 0) return;

                // An empty list of site-updated titles is seeded from the passed lists.
                ArrayList<String> titlesToCheck = MangaArabSource.getInstance().getPopularTitles();
                if (titlesToCheck.size() == 0) {
                    for (String s : favoriteList) {
                        if (!titlesToCheck.contains(s)) titlesToCheck.add(s);
                    }
                }

                for (String fName : titlesToCheck) {
                    if (!favoriteList.contains(fName)) continue;
                    try {
                        MangaInfo manga = MangaJsonStore.loadManga(fName);
                        AppHelper.saveDate(this, fName, manga.updateDate);
                        if (!AppHelper.isBlank(manga.link) && !manga.isNew && !manga.isCompleted) {
                            MangaArabSource.getInstance().refreshManga(fName);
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
