/*
 * Lets the user choose which chapters of the manga in AppHelper.currentManga to queue for
 * download, then saves that choice. onCreate restores the manga from the "CurrentManga"
 * preferences when the shared field is null, marks each chapter before the first read one with
 * downloadStatus 1, and builds ChapterAdap over the chapters and the listChecked name list. The
 * check-all box edits listChecked, and the download action turns it into status 1 or 0 for each
 * chapter not already at 2. onSaveInstanceState writes the manga to the same preferences so a
 * recreated screen can rebuild it.
 */
package man.appworld.it.activity;

import man.appworld.R;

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

import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.it.adapter.ChapterAdap;
import man.appworld.module.MangaInfo;

public class AddDownload extends AppCompatActivity

{
    private CheckBox cbxCheckAll;
    private ChapterAdap chapterAdap;
    private RecyclerView lstChapters;
    /**
     * Read once, when the activity is constructed. After the process is recreated the shared field
     * can be null, and it stays null until onRestoreData fills it.
     */
    private MangaInfo manga = AppHelper.currentManga;
    /**
     * Passed to ChapterAdap as its starting selection. It stays -1 because nothing in this class
     * changes it.
     */
    private int selected_position = -1;
    /**
     * Names of the chapters picked for download, matched by name in onOptionsItemSelected. It
     * starts empty even though the check-all box starts checked.
     */
    private List<String> listChecked = new ArrayList<>();

    /**
     * Must run after setContentView. The box is checked before the listener is attached, so this
     * first setChecked does not fire the listener.
     */
    private void initPage() {
        cbxCheckAll = findViewById(R.id.cbxCheckAll);
        lstChapters = findViewById(R.id.lstChapters);

        // checked all
        cbxCheckAll.setChecked(true);
        // Checking adds every name without clearing first, so toggling on twice can hold a name
        // twice. That does no harm because the list is only tested with contains().
        cbxCheckAll.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 1. Clear all
                if (!isChecked)
                    listChecked.clear();

                // 2. keep downloaded chapters, or all when checked
                for (MangaInfo.ChapterInfo c : manga.chapterList) {
                    // Example: with statuses [2, 0, 1], unchecking leaves only the first chapter's
                    // name, and checking adds all three names.
                    if (c.downloadStatus == 2 || isChecked)
                        listChecked.add(c.name);
                }

                // 3. Refresh UI
                chapterAdap.notifyDataSetChanged();

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated views use it.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));

        // Only the first screen to run in the process sets currentSourceCode from "MANGA-SOURCE".
        // The value is lower-cased, and is empty when the preference is unset.
        if (AppHelper.currentSourceCode == null) {
            // Load site
            SharedPreferences pref = this.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String _site = pref.getString("MANGA-SOURCE", "").toLowerCase();

            // Apply local language
            AppHelper.setLocale(this.getApplicationContext(), _site);

            // Set current source
            AppHelper.currentSourceCode = _site;
        }

        setContentView(R.layout.activity_add_download);
        try {
            // A failure to set the orientation is only logged, and the screen carries on.
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Init UI
        initPage();

        // Load data
        if (manga == null)
            onRestoreData(savedInstanceState);

        // Mark chapters before the first read one for download
        try
        {
            // Walks the list in order and stops at the first read chapter. Chapters before it that
            // are not at status 2 become 1. Example: [0, 2, 0, read, 0] becomes [1, 2, 1, read,
            // 0]. A null manga throws here, and the catch below then closes the screen.
            for(MangaInfo.ChapterInfo chapter : manga.chapterList)
            {
                if(chapter.isRead)
                {
                    break;
                }
                if(chapter.downloadStatus == 2)
                {
                    continue;
                }
                chapter.downloadStatus = 1;
            }
            // Fill data
            chapterAdap = new ChapterAdap(this, manga, listChecked, selected_position);
            // The adapter shares listChecked and the manga's chapter objects with this activity,
            // so later changes show up after notifyDataSetChanged.
            lstChapters.setAdapter(chapterAdap);

            // Fix layout manager
            lstChapters.setLayoutManager(new LinearLayoutManager(this));

            // Add line
            lstChapters.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
            lstChapters.addItemDecoration(new VerticalSpaceItemDecorator(2));
        } catch (Throwable e) {
            // Any failure here closes the screen before the action bar is set up.
            e.printStackTrace();
            finish();
            return;
        }

        // Bind back button & title
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppHelper.getStringRes(R.string.adaptadd_addtobook));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_download_add, menu);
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
            // Set before the chapters are re-marked and saved, so the stored manga carries the
            // flag.
            manga.isDownloading = true;
            // 1. Mark chapters by selection
            for (MangaInfo.ChapterInfo c : manga.chapterList) {
                // Status 2 is never changed. Example: if listChecked holds only "Ch 3", that
                // chapter becomes 1 and every other non-2 chapter becomes 0, which overrides the
                // marking done in onCreate.
                if (c.downloadStatus != 2) {
                    c.downloadStatus = listChecked.contains(c.name) ? 1 : 0;
                }
            }

            // 1a. root download file
            ArrayList<String> arrDowload = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
            // Removing and then inserting at index 0 moves the manga to the front of "DOWNLOAD"
            // without a duplicate entry. FragmentDownload shows this order when no other sort is
            // chosen.
            arrDowload.remove(manga.name);
            arrDowload.add(0, manga.name);
            AppHelper.getInstance().getPrefs(this).putStringList("DOWNLOAD", arrDowload);

            // 2. save to file
            MangaJsonStore.saveManga(manga);

            // 3. Return result
            setResult(RESULT_OK, new Intent());
            // Returns RESULT_OK with an empty Intent.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Acts only when a Bundle was supplied and manga is still null. Otherwise manga stays null,
     * and the try block in onCreate then ends the screen.
     */
    public void onRestoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (manga == null) {
                SharedPreferences pref = this.getSharedPreferences("CurrentManga", Context.MODE_PRIVATE);
                String data = pref.getString("MangaInfo", "");
                manga = MangaJsonStore.parseManga(data);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // favorite position
        lstChapters.addOnLayoutChangeListener(new RecyclerView.OnLayoutChangeListener() {
            // Scroll to the first read chapter
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself on its first layout, so each resume scrolls once.
                // onResume adds a new listener every time it runs.
                lstChapters.removeOnLayoutChangeListener(this);
                if (manga == null) return;

                // i ends as the index of the first read chapter plus one. For example, a read
                // chapter at index 4 gives i = 5 and a scroll to position 4. When nothing is read,
                // no scroll happens.
                int i = 0;
                boolean found = false;
                for (MangaInfo.ChapterInfo c : manga.chapterList) {
                    i++;
                    if (c.isRead) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    // i is at least 1 whenever found is true, so l is always i - 1, the index of
                    // the read chapter.
                    int l = i;
                    if (i > 0) l = l - 1;
                    lstChapters.smoothScrollToPosition(l);
                }
            }
        });

        // Null when onCreate closed the screen early.
        if (chapterAdap != null)
            chapterAdap.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The manga is stored in SharedPreferences rather than in the Bundle. onRestoreData reads
        // it back only when a Bundle exists.
        String data = MangaJsonStore.serializeManga(manga);
        SharedPreferences pref = this.getSharedPreferences("CurrentManga", Context.MODE_PRIVATE);
        pref.edit().putString("MangaInfo", data).apply();
    }
}
