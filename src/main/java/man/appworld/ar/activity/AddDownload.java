/*
 * Lets the user pick which chapters of the current manga to queue for download. The manga comes
 * from AppHelper.currentManga, or from the JSON copy that onSaveInstanceState writes to the
 * CurrentManga preferences. ChapterAdap shows the chapters and is given listChecked, which the
 * check-all box also edits. The download action sets downloadStatus to 1 for checked chapters and
 * 0 for the rest, and leaves status 2 untouched. It then moves the manga name to the front of the
 * DOWNLOAD list, saves the manga and finishes with RESULT_OK.
 */
package man.appworld.ar.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.R;
import man.appworld.module.MangaInfo;
import man.appworld.module.MangaInfo.ChapterInfo;

import app.core.MangaJsonStore;

public class AddDownload extends AppCompatActivity {
    private RecyclerView lstChapters;
    private CheckBox cbxCheckAll;

    /**
     * Read once, when the activity object is built. It is null after the process has been
     * recreated, and in that case onCreate restores it from preferences.
     */
    private MangaInfo manga = AppHelper.currentManga;
    private int selected_position = -1;
    /**
     * Names of the checked chapters. The list is passed to ChapterAdap, and this class only
     * changes it in place.
     */
    private List<String> listChecked = new ArrayList<String>();
    private man.appworld.ar.adapter.ChapterAdap chapterAdap;

    private void initPage() {
        cbxCheckAll = findViewById(R.id.cbxCheckAll);
        lstChapters = findViewById(R.id.lstChapters);
        cbxCheckAll.setChecked(true);
        cbxCheckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking clears the list and then re-adds the chapters with downloadStatus 2,
                // so downloaded chapters stay ticked. Checking adds every chapter name.
                if (!isChecked) {
                    listChecked.clear();
                }
                for (ChapterInfo ch : manga.chapterList) {
                    if (ch.downloadStatus == 2 || isChecked) {
                        listChecked.add(ch.name);
                    }
                }

                chapterAdap.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));

        // The locale is applied only once, because currentSourceCode also marks that it was done.
        // It holds the lowercased MANGA-SOURCE code.
        if (AppHelper.currentSourceCode == null) {
            String country_code = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), country_code);
            AppHelper.currentSourceCode = country_code;
        }

        setContentView(R.layout.activity_adddownload);

        try {
            int orientation = AppHelper.getInstance().getScreenOrientation(this);
            setRequestedOrientation(orientation);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // setChecked(true) runs before the listener is attached, so it does not fire the listener
        // while chapterAdap is still null.
        initPage();

        if (manga == null) {
            onRestoreData(savedInstanceState);
        }

        // Marks chapters from the top down to the first read one: each unread chapter before it
        // that is not at status 2 gets status 1. Example: with chapters 0 and 1 unread and chapter
        // 2 read, only 0 and 1 are marked. Any failure here, including a manga that could not be
        // restored, ends the activity.
        try {
            for (ChapterInfo ch : manga.chapterList) {
                if (ch.isRead) {
                    break;
                }
                if (ch.downloadStatus != 2)
                    ch.downloadStatus = 1;
            }
            chapterAdap = new man.appworld.ar.adapter.ChapterAdap(this, manga, listChecked, selected_position);
            lstChapters.setAdapter(chapterAdap);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            lstChapters.setLayoutManager(linearLayoutManager);

            lstChapters.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
            lstChapters.addItemDecoration(new VerticalSpaceItemDecorator(2));

        } catch (Throwable ex) {
            ex.printStackTrace();
            finish();
            return;
        }

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(AppHelper.getStringRes(R.string.str_download_addtitle));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_downloaddetail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.action_download) {
            manga.isDownloading = true;
            // Status 2 chapters are skipped so a finished download keeps its state. Every other
            // chapter becomes 1 if its name is checked and 0 if not.
            for (ChapterInfo ch : manga.chapterList) {
                if (ch.downloadStatus == 2)
                    continue;
                ch.downloadStatus = (listChecked.contains(ch.name)) ? 1 : 0;
            }
            ArrayList<String> lines = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
            // remove duplicate first
            lines.remove(manga.name);
            // Removing the name and then inserting it at index 0 keeps one entry per manga, with
            // the latest saved manga first.
            lines.add(0, manga.name);
            AppHelper.getInstance().getPrefs(this).putStringList("DOWNLOAD", lines);
            MangaJsonStore.saveManga(manga);
            setResult(RESULT_OK, new Intent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onRestoreData(Bundle savedInstanceState) {
        // check for any data saved from previous instance.
        if (savedInstanceState != null && manga == null) {
            String manga_backup = getSharedPreferences("CurrentManga", MODE_PRIVATE).getString("MangaInfo", "");
            manga = MangaJsonStore.parseManga(manga_backup);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        lstChapters.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself on its first call, so each listener added here
                // scrolls at most once.
                lstChapters.removeOnLayoutChangeListener(this);
                if (manga == null)
                    return;

                // The counter ends at index+1 of the first read chapter, and the decrement turns
                // it back into the index. Example: first read chapter at index 3 gives 4, then 4 <
                // size, so it scrolls to 3. If no chapter is read, the counter equals size and the
                // chapter before it is unread, so no scroll happens.
                int positionToFlash = 0;
                for (ChapterInfo ch : manga.chapterList) {
                    positionToFlash++;
                    if (ch.isRead) break;
                }

                if (positionToFlash > 0 && manga.chapterList.get(positionToFlash - 1).isRead) {
                    if (positionToFlash > 0) positionToFlash--;
                    lstChapters.smoothScrollToPosition(positionToFlash);
                }
            }
        });

        if (chapterAdap != null) {
            chapterAdap.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The JSON goes to shared preferences rather than to the bundle, and onRestoreData reads
        // it back from the same file and key.
        String manga_backup = MangaJsonStore.serializeManga(manga);
        // Save current Manga data in case app close
        getSharedPreferences("CurrentManga", MODE_PRIVATE).edit().putString("MangaInfo", manga_backup).apply();
    }
}
