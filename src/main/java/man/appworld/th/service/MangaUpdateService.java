package man.appworld.th.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;

import man.appworld.AppHelper;
import man.appworld.module.MangaInfo;

import app.core.MangaJsonStore;
import app.core.MangaThaiSite;

/**
 * Checks the favourite and followed titles (intent extras FAVORITES and FOLLOW) for new chapters,
 * at most once per eight hours, without a notification. Started by Main when notifications are off
 * and by FragmentSetting after a sync.
 */
public class MangaUpdateService extends IntentService {

    public MangaUpdateService() {
        super(MangaUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent originIntent) {
        try {
            SharedPreferences pref = getSharedPreferences("MangaThaiInfo", Context.MODE_PRIVATE);
            // 28,800,000 ms is 8 hours. The stamp is written before any work, so a run that fails
            // still blocks further runs until the window passes.
            if (pref.getLong("Date-Check", 0) + 28800000 < System.currentTimeMillis()) {
                pref.edit().putLong("Date-Check", System.currentTimeMillis()).apply();

                ArrayList<String> favoriteList = originIntent.getStringArrayListExtra("FAVORITES");
                ArrayList<String> followList = originIntent.getStringArrayListExtra("FOLLOW");
                if (followList != null) {
                    favoriteList.addAll(followList);
                }
                if (favoriteList.size() == 0) return;

                // The titles the site lists as updated; when it gives none, every watched title.
                ArrayList<String> tracked = MangaThaiSite.getInstance().getUpdatedTitles();
                if (tracked.size() == 0) {
                    for (String s : favoriteList) {
                        if (!tracked.contains(s)) tracked.add(s);
                    }
                }

                for (String fName : tracked) {
                    if (!favoriteList.contains(fName)) continue;
                    try {
                        MangaInfo manga = MangaJsonStore.loadManga(fName);
                        AppHelper.saveDate(this, fName, manga.updateDate);
                        if (!AppHelper.isBlank(manga.link) && !manga.isNew && !manga.isCompleted) {
                            MangaThaiSite.getInstance().checkUpdated(fName);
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
