/*
 * Lets the user choose which chapters of the current manga to download. The manga comes from
 * AppHelper.currentManga, or after recreation from JSON kept in the "CurrentManga" prefs. On
 * create, unread chapters at the top of the list up to the first read one are preset to status 1.
 * ChapterAdap shows the list and shares listChecked, which the select-all box fills. The download
 * menu action writes status 1 or 0 from listChecked, moves the manga to the front of the
 * "DOWNLOAD" list, saves it and finishes with RESULT_OK.
 */
package man.appworld.ru.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.util.Iterator;
import java.util.List;

import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.AppHelper;
import man.appworld.module.MangaInfo;
import man.appworld.ru.adapter.ChapterAdap;

import app.core.MangaJsonStore;

public class AddDownload extends AppCompatActivity {


    private int selected_position = -1;
    /**
     * Read when the activity is constructed; it is null after process death, which onRestoreData
     * handles.
     */
    private MangaInfo manga = AppHelper.currentManga;
    private ChapterAdap chapterAdap;
    private CheckBox cbxCheckAll;
    /**
     * Names of the checked chapters. The same list object is handed to ChapterAdap, so changes
     * here show after notifyDataSetChanged.
     */
    private List<String> listChecked = new ArrayList<>();
    private RecyclerView lstChapters;

    private void initPage() {

        cbxCheckAll = findViewById(R.id.cbxCheckAll);
        lstChapters = findViewById(R.id.lstChapters);

        // The box is checked before the listener is attached, so this does not fire it and
        // listChecked stays empty until the user toggles it.
        cbxCheckAll.setChecked(true);
        cbxCheckAll.setOnCheckedChangeListener(
                new CheckBox.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // Unchecking clears the list and re-adds only chapters with downloadStatus
                        // 2; checking adds every chapter's name to what is already listed.
                        if (!isChecked) {
                            listChecked.clear();
                        }

                        MangaInfo.ChapterInfo info;
                        for (Iterator<MangaInfo.ChapterInfo> it = manga.chapterList.iterator(); it.hasNext(); ) {
                            info = it.next();
                            if (info.downloadStatus == 2 || isChecked) {
                                listChecked.add(info.name);
                            }
                        }
                        chapterAdap.notifyDataSetChanged();
                    }
                }
        );


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        // When the static source code has been lost, it is reloaded from "RootInfo" prefs and the
        // locale is applied before the layout inflates.
        if (AppHelper.currentSourceCode == null) {
            SharedPreferences pref = getSharedPreferences("RootInfo", MODE_PRIVATE);
            String source = pref.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), source);
            AppHelper.currentSourceCode = source;
        }

        setContentView(R.layout.view_add_download);

        try {
            // A failure to read or set the orientation is ignored and the activity goes on.
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        initPage();
        // Recovery happens only when a saved state bundle exists; a fresh start with no current
        // manga fails in the try below and finishes.
        if (manga == null) {
            onRestoreData(savedInstanceState);
        }

        try {

            // Walks from the top until the first read chapter. For example, [unread, unread(2),
            // read, unread] sets the first to 1, leaves the second at 2 and stops at the third.
            for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                if (chapter.isRead) {
                    break;
                }
                if (chapter.downloadStatus != 2) {
                    chapter.downloadStatus = 1;
                }
            }


            chapterAdap = new ChapterAdap(this, manga, listChecked, selected_position);
            lstChapters.setAdapter(chapterAdap);

            lstChapters.setLayoutManager(new LinearLayoutManager(this));
            lstChapters.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
            lstChapters.addItemDecoration(new VerticalSpaceItemDecorator(2));
        } catch (Throwable e) {
            // Any failure here, including a null manga, closes the screen instead of showing an
            // empty list.
            e.printStackTrace();
            finish();
            return;
        }


        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle(AppHelper.getStringRes(R.string.download_comic));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the reader's menu; onOptionsItemSelected expects it to contain action_download.
        getMenuInflater().inflate(R.menu.activity_chapter_reader, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();

        switch (id) {
            case R.id.action_download:

                manga.isDownloading = true;
                // Chapters with status 2 are left alone; every other chapter becomes 1 if its name
                // is checked, else 0.
                for (MangaInfo.ChapterInfo ch : manga.chapterList) {
                    if (ch.downloadStatus == 2) continue;
                    ch.downloadStatus = listChecked.contains(ch.name) ? 1 : 0;
                }
                ArrayList<String> downloadList = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
                // Removing before inserting at index 0 moves the title to the front without a
                // duplicate entry.
                downloadList.remove(manga.name);
                downloadList.add(0, manga.name);
                AppHelper.getInstance().getPrefs(this).putStringList("DOWNLOAD", downloadList);

                // The manga is saved before returning RESULT_OK, so the caller sees the new
                // statuses.
                MangaJsonStore.saveManga(manga);
                setResult(RESULT_OK, new Intent());
                finish();

                return true;

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    public void onRestoreData(Bundle data) {

        // Null data means there is no saved state, so the manga stays null.
        if (data == null) return;

        if (manga == null) {
            SharedPreferences prefs = getSharedPreferences("CurrentManga", Context.MODE_PRIVATE);
            String json = prefs.getString("MangaInfo", "");
            manga = MangaJsonStore.parseManga(json);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A one-shot listener that removes itself on its first call and scrolls to the first read
        // chapter once the list has laid out.
        lstChapters.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                lstChapters.removeOnLayoutChangeListener(this);
                if (manga == null) return;

                int i = 0;
                boolean found = false;

                MangaInfo.ChapterInfo cur;
                for (Iterator<MangaInfo.ChapterInfo> it = manga.chapterList.iterator(); it.hasNext(); ) {
                    i++;
                    cur = it.next();
                    if (cur.isRead) {
                        found = true;
                        break;
                    }
                }

                // For example, [unread, unread, read, unread] gives i = 3 and scrolls to index 2.
                // There is no scroll when no chapter is read.
                if (found) {
                    int y = i > 0 ? i - 1 : i;
                    lstChapters.smoothScrollToPosition(y);
                }


            }
        });

        // Refreshes rows when returning from other screens that may have changed chapter states.
        if (chapterAdap != null) chapterAdap.notifyDataSetChanged();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The manga goes into SharedPreferences rather than the bundle; onRestoreData reads it
        // back from the same key.
        String json = MangaJsonStore.serializeManga(manga);
        SharedPreferences prefs = getSharedPreferences("CurrentManga", Context.MODE_PRIVATE);
        prefs.edit().putString("MangaInfo", json).apply();
    }


}
