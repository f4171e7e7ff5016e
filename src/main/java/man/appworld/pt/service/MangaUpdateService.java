/*
 * Refreshes saved manga the user tracks, at most once every eight hours. The caller passes title
 * lists as the "FAVORITES", "FOLLOW" and "DOWNLOAD" extras, and these are merged into one list.
 * Each title that is also in MangaBrasilSource's recent titles is loaded from MangaJsonStore and
 * has its update date saved. A title is then synced only if it still has a link and is neither new
 * nor completed. Unlike NotificationIntentService, this service posts no notification and does not
 * check the network first.
 */
package man.appworld.pt.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;

import man.appworld.AppHelper;
import man.appworld.module.MangaInfo;

import app.core.MangaBrasilSource;
import app.core.MangaJsonStore;

public class MangaUpdateService extends IntentService {


    public MangaUpdateService() {
        super(MangaUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent originIntent) {

        try {

            SharedPreferences pref = getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);

            // 28800000 ms is 8 hours. "Date-Check" defaults to 0, so the first run always passes.
            // A check at 09:00 blocks every run until 17:00.
            if (pref.getLong("Date-Check", 0) + 28800000 < System.currentTimeMillis()) {

                // The timestamp is written before any work, so a run that fails part way still
                // waits the full 8 hours before the next try.
                pref.edit().putLong("Date-Check", System.currentTimeMillis()).apply();

                // Follow and download titles are appended to the favorites list, so a title in
                // more than one list appears more than once; the contains() checks below still
                // work with that.
                ArrayList<String> favoriteList = originIntent.getStringArrayListExtra("FAVORITES");
                ArrayList<String> bookmarkList = originIntent.getStringArrayListExtra("FOLLOW");
                if(bookmarkList!=null && bookmarkList.size()>0) {
                    favoriteList.addAll(bookmarkList);
                }
                ArrayList<String> downloadList = originIntent.getStringArrayListExtra("DOWNLOAD");
                if(downloadList!=null && downloadList.size()>0) {
                    favoriteList.addAll(downloadList);
                }
                if (favoriteList.size() == 0) return;


                ArrayList<String> trackedTitles = MangaBrasilSource.getInstance().getRecentTitles();
                // When the source has no recent titles yet, the merged list fills it with
                // duplicates dropped, so the loop has something to walk.
                if (trackedTitles.size() == 0) {
                    for (String s : favoriteList) {

                        if (!trackedTitles.contains(s)) {
                            trackedTitles.add(s);
                        }

                    }
                }

                MangaInfo manga;
                for (String fName : trackedTitles) {

                    // Only titles found in both the recent list and the merged list are processed.
                    if (!favoriteList.contains(fName))
                        continue;

                    // Each title has its own try, so one title that fails to load or sync does not
                    // stop the rest.
                    try {

                        manga = MangaJsonStore.loadManga(fName);
                        AppHelper.saveDate(this, fName, manga.updateDate);

                        if (!AppHelper.isBlank(manga.link) && !manga.isNew && !manga.isCompleted) {
                            MangaBrasilSource.getInstance().syncMangaInfo(fName);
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
