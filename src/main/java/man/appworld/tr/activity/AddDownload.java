/*
 * Lets the user pick which chapters of the current manga to queue for download. The manga comes
 * from AppHelper.currentManga, or, after a process restart, from the JSON that onSaveInstanceState
 * writes to the "CurrentManga" preferences. onCreate marks the default selections and binds
 * ChapterAdap, which is handed the same listChecked that the check-all box edits. The download
 * menu action turns listChecked into each chapter's downloadStatus, moves the manga to the front
 * of the saved DOWNLOAD list, stores the manga and closes with RESULT_OK.
 */
package man.appworld.tr.activity;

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
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.tr.adapter.ChapterAdap;

import app.core.MangaJsonStore;

public class AddDownload extends AppCompatActivity {
    private CheckBox cbxCheckAll;
    private RecyclerView lstChapters;
    /**
     * Read once when the activity object is built. It is null after a process restart, and
     * onCreate handles that case through onRestoreData.
     */
    private MangaInfo manga = AppHelper.currentManga;
    private int selectedPosition = -1;
    private ChapterAdap chapterAdap;
    /**
     * Names of the ticked chapters, handed to ChapterAdap. The download action tests each chapter
     * name against this list.
     */
    private List<String> listChecked = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so that the inflated views pick it up.
        AppHelper app = AppHelper.getInstance();
        int theme = app.getThemeIndex(this);
        AppHelper.applyThemeById(this, theme);

        // A null source code means static state was lost, so the source and locale are rebuilt
        // from the "MANGA-SOURCE" preference in lowercase.
        if (AppHelper.currentSourceCode == null) {
            String st = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), st);
            AppHelper.currentSourceCode = st;
        }

        setContentView(R.layout.activity_add_download);

        try {
            int orientation = app.getScreenOrientation(this);
            setRequestedOrientation(orientation);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        initPage();

        // Restoring happens only when a saved state exists. Otherwise manga stays null and the try
        // block below ends the activity.
        if (manga == null) {
            onRestoreData(savedInstanceState);
        }

        // Every chapter before the first read one is preselected (status 1), and status 2 is never
        // overwritten. If manga is still null this throws, the adapter is never set and the
        // activity finishes.
        try {
            for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                if (chapter.isRead) break;

                if (chapter.downloadStatus != 2)
                    chapter.downloadStatus = 1;
            }

            chapterAdap = new ChapterAdap(this, manga, listChecked, selectedPosition);
            lstChapters.setAdapter(chapterAdap);
            lstChapters.setLayoutManager(new LinearLayoutManager(this));
            lstChapters.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
            lstChapters.addItemDecoration(new VerticalSpaceItemDecorator(2));
        } catch (Throwable e) {
            e.printStackTrace();
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppHelper.getStringRes(R.string.add_download));
    }

    private void initPage() {
        cbxCheckAll = findViewById(R.id.cbxCheckAll);
        lstChapters = findViewById(R.id.lstChapters);

        // The box starts checked.
        cbxCheckAll.setChecked(true);
        // Checking adds every chapter name to listChecked. Unchecking clears the list and then
        // adds back only chapters with status 2, so already downloaded ones stay ticked. With
        // statuses 2, 0, 1, unchecking leaves only the first name.
        cbxCheckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) listChecked.clear();

                for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                    if (chapter.downloadStatus != 2 && !isChecked) continue;

                    listChecked.add(chapter.name);
                }
                chapterAdap.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reads back the JSON that onSaveInstanceState stored. It does nothing on a fresh start with a
     * null bundle, or when manga is already set.
     */
    public void onRestoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null && manga == null) {
            String mangaJson = getSharedPreferences("CurrentManga", Context.MODE_PRIVATE).getString("MangaInfo", "");
            manga = MangaJsonStore.parseManga(mangaJson);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The scroll waits for the first layout after resume, because the list has no size before
        // then. The listener removes itself on that first call, so it scrolls once.
        lstChapters.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                lstChapters.removeOnLayoutChangeListener(this);
                if (manga == null)
                    return;
                // Finds the first read chapter. With unread, unread, read the loop stops at 3, and
                // minus one gives index 2. If nothing is read, no scroll happens.
                int indexRead = 0;
                for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                    indexRead++;
                    if (chapter.isRead) break;
                }

                if (indexRead > 0 && manga.chapterList.get(indexRead - 1).isRead)
                    lstChapters.smoothScrollToPosition(indexRead - 1);
            }
        });

        // Rebinds all rows on each resume.
        if (chapterAdap != null) {
            chapterAdap.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The manga is kept as JSON in preferences rather than in outState, and onRestoreData
        // reads it from there.
        String mangaJson = MangaJsonStore.serializeManga(manga);
        getSharedPreferences("CurrentManga", Context.MODE_PRIVATE).edit().putString("MangaInfo", mangaJson).apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_chapter_reader, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow behaves like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_download) {
            // Chapters with status 2 keep it. Every other chapter becomes 1 if its name is in
            // listChecked, else 0. So statuses 0, 2, 0 with only the first name ticked end as 1,
            // 2, 0.
            manga.isDownloading = true;
            for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                if (chapter.downloadStatus != 2)
                    chapter.downloadStatus = listChecked.contains(chapter.name) ? 1 : 0;
            }

            // Moves the manga name to the front of the DOWNLOAD list without duplicating it: with
            // [A, B] and manga B, the list becomes [B, A].
            ArrayList<String> listDownload = AppHelper.getInstance().getPrefs(AddDownload.this).getStringList("DOWNLOAD");
            listDownload.remove(manga.name);
            listDownload.add(0, manga.name);
            AppHelper.getInstance().getPrefs(AddDownload.this).putStringList("DOWNLOAD", listDownload);

            // The manga JSON is saved with the new statuses before the activity returns RESULT_OK
            // and finishes.
            MangaJsonStore.saveManga(manga);

            setResult(RESULT_OK, new Intent());
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
