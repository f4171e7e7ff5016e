/*
 * Runs on the IntentService worker thread, at most once per interval kept as a Date-Check
 * timestamp in the MangaOnlineInfo preferences. It merges the FAVORITES, FOLLOW and DOWNLOAD
 * extras into one list. It checks the source's updated titles when there are any, or else every
 * title in the merged list. For each title it saves the stored update date, then asks the source
 * to check it when it has a link and is neither new nor completed.
 */
package man.appworld.en.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;

import man.appworld.AppHelper;
import man.appworld.module.MangaInfo;

import app.core.MangaEnglishSource;
import app.core.MangaJsonStore;

/**
 * Checks the listed titles for updates, at most once per eight hours, using title lists passed in the
 * intent extras.
 */
public class MangaUpdateService extends IntentService {


    public MangaUpdateService() {
        super(MangaUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent originIntent) {

        try {

            SharedPreferences pref = getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);

            // 28800000 ms is eight hours. The timestamp is written before the work, so a run that
            // fails still waits the full interval.
            if (pref.getLong("Date-Check", 0) + 28800000 < System.currentTimeMillis()) {

                pref.edit().putLong("Date-Check", System.currentTimeMillis()).apply();

                ArrayList<String> favoriteList = originIntent.getStringArrayListExtra("FAVORITES");
                ArrayList<String> bookmarkList = originIntent.getStringArrayListExtra("FOLLOW");
                if(bookmarkList!=null && bookmarkList.size()>0) {
                    // FOLLOW and DOWNLOAD are appended to the FAVORITES list, so a title found in
                    // several lists appears more than once.
                    favoriteList.addAll(bookmarkList);
                }
                ArrayList<String> downloadList = originIntent.getStringArrayListExtra("DOWNLOAD");
                if(downloadList!=null && downloadList.size()>0) {
                    favoriteList.addAll(downloadList);
                }
                if (favoriteList.size() == 0) return;


                // Without updated titles from the site, every title of the merged lists is checked.
                ArrayList<String> titlesToCheck = MangaEnglishSource.getInstance().getUpdatedTitles();
                if (titlesToCheck.size() == 0) {
                    for (String s : favoriteList) {

                        if (!titlesToCheck.contains(s)) {
                            titlesToCheck.add(s);
                        }

                    }
                }

                MangaInfo manga;
                for (String fName : titlesToCheck) {

                    // Updated titles missing from the merged lists are not checked.
                    if (!favoriteList.contains(fName))
                        continue;

                    try {

                        // Each title has its own try, so a title with no stored record, or a
                        // failed check, is logged and the loop moves on to the next.
                        manga = MangaJsonStore.loadManga(fName);
                        // The date is saved for every title that reaches this point, including
                        // ones that are not checked below.
                        AppHelper.saveDate(this, fName, manga.updateDate);

                        if (!AppHelper.isBlank(manga.link) && !manga.isNew && !manga.isCompleted) {
                            MangaEnglishSource.getInstance().checkMangaUpdate(fName);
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
