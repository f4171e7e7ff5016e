/*
 * Lets the user choose which chapters of one manga to queue for download, and saves that choice.
 * The manga comes from AppHelper.currentManga. After the process is recreated, it comes instead
 * from the JSON that onSaveInstanceState wrote to the CurrentManga preferences. listChecked holds
 * the chosen chapter names, and ChapterAdap is built over that same list object, which the
 * check-all box edits. The download menu action turns listChecked into each chapter's
 * downloadStatus, moves the manga to the front of the DOWNLOAD list, stores it through
 * MangaJsonStore and returns RESULT_OK.
 */
package man.appworld.en.activity;

import android.app.Activity;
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
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.en.adapter.ChapterAdap;
import man.appworld.module.MangaInfo;

import app.core.MangaJsonStore;

public class AddDownload extends AppCompatActivity {

    private RecyclerView lstChapters;
    private ChapterAdap adap;

    private CheckBox cbxCheckAll;

    /**
     * Read once when the activity object is built. It is null after process recreation, and
     * onCreate then tries to restore it.
     */
    private MangaInfo manga = AppHelper.currentManga;
    /**
     * Passed to ChapterAdap as its starting selection; this class never changes it from -1.
     */
    private int selected_position = -1;
    /**
     * Chapter names the user chose. After check-all it may hold repeats; the download action only
     * tests membership with contains, so repeats do not change its result.
     */
    private List<String> listChecked = new ArrayList<String>();


    private void initPage() {
        cbxCheckAll = findViewById(R.id.cbxCheckAll);
        lstChapters = findViewById(R.id.lstChapters);

        // The box is checked before the listener is attached, so this call does not run the
        // listener and listChecked starts empty.
        cbxCheckAll.setChecked(true);
        cbxCheckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Unchecking clears the set and refills it with the chapters at status 2. Checking
                // adds every name without clearing. Example: chapters A (status 2) and B (status
                // 0) give [A] when unchecked, then [A, A, B] when checked again.
                if (!b) listChecked.clear();

                for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                    if (chapter.downloadStatus == 2 || b) {
                        listChecked.add(chapter.name);
                    }
                }
                adap.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //----------Set language by stored settings
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        // The locale is applied once per process. The source code is stored lowercase in
        // currentSourceCode, and later screens read it from there.
        if(AppHelper.currentSourceCode == null) {
            String source = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase();

            AppHelper.setLocale(getApplicationContext(), source);
            AppHelper.currentSourceCode = source;
        }

        setContentView(R.layout.activity_add_download);

        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        initPage();

        // Only reached after recreation. If nothing is restored, the loop below throws on the null
        // manga and the catch finishes the activity.
        if (manga == null) {
            onRestoreData(savedInstanceState);
        }

        try {

            // Walks the chapters in list order and sets status 1 on each unread chapter not at
            // status 2, stopping at the first read chapter. Example: [unread 0, unread 2, read,
            // unread 0] becomes [1, 2, read untouched, 0 untouched].
            int isRead = 0;

            for (MangaInfo.ChapterInfo chap : manga.chapterList) {
                if (chap.isRead) {
                    isRead++;
                } else if(chap.downloadStatus!=2) {
                    chap.downloadStatus = 1;
                }

                if (isRead > 0) break;
            }

            // The adapter receives listChecked by reference, so later clear and add calls appear
            // after notifyDataSetChanged.
            adap = new ChapterAdap(this, manga, listChecked, selected_position);
            lstChapters.setAdapter(adap);

            lstChapters.setLayoutManager(new LinearLayoutManager(this));
            lstChapters.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
            lstChapters.addItemDecoration(new VerticalSpaceItemDecorator(2));
        } catch (Throwable ex) {
            ex.printStackTrace();
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppHelper.getStringRes(R.string.add_download));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_download) {
            // Selected chapters get 1 and unselected ones get 0. Chapters at status 2 keep their
            // status whatever the selection.
            manga.isDownloading = true;

            for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                if (chapter.downloadStatus != 2) {
                    chapter.downloadStatus = listChecked.contains(chapter.name) ? 1 : 0;
                }
            }

            // Removing before inserting at index 0 keeps each name once and puts this manga first;
            // [X, M, Y] becomes [M, X, Y].
            ArrayList<String> favList = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
            favList.remove(manga.name);
            favList.add(0, manga.name);
            AppHelper.getInstance().getPrefs(this).putStringList("DOWNLOAD", favList);

            // Saved after the statuses and the list order are updated, so the stored record
            // carries the new statuses.
            MangaJsonStore.saveManga(manga);

            AddDownload.this.setResult(Activity.RESULT_OK, new Intent());
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onRestoreData(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            if (manga == null) {

                // Reads the JSON written by onSaveInstanceState, using the same file and key. When
                // nothing was saved, the empty default string goes to parseManga.
                SharedPreferences sharedPref = getSharedPreferences("CurrentManga", Context.MODE_PRIVATE);
                String strManga = sharedPref.getString("MangaInfo", "");
                manga = MangaJsonStore.parseManga(strManga);

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume adds a new listener. It removes itself on its first layout pass, so the
        // scroll runs once per resume, after the rows are laid out.
        lstChapters.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                lstChapters.removeOnLayoutChangeListener(this);
                if (manga == null)
                    return;

                // count up to and including the first read chapter
                int index = 0;
                boolean found = false;

                for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                    index++;
                    if (chapter.isRead) {
                        found = true;
                        break;
                    }
                }

                // No scroll when no chapter is read. Otherwise position is the first read
                // chapter's row: a read chapter at row 3 gives index 4, and the list scrolls to 3.
                if (found) {
                    int position = index > 0 ? index - 1 : index;

                    lstChapters.smoothScrollToPosition(position);
                }
            }
        });

        if (adap != null) {
            adap.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written to shared preferences rather than to the Bundle; onRestoreData reads it back
        // from there.
        String strManga = MangaJsonStore.serializeManga(manga);

        SharedPreferences sharedPref = getSharedPreferences("CurrentManga", Context.MODE_PRIVATE);
        sharedPref.edit().putString("MangaInfo", strManga).apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_chapter_reader, menu);
        return true;
    }
}
