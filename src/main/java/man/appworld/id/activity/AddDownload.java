/*
 * Lets the user pick which chapters of the current manga to queue for download, and records that
 * choice. The manga comes from AppHelper.currentManga, or from the JSON that onSaveInstanceState
 * wrote to the CurrentManga preferences. onCreate first pre-marks chapters as waiting. The
 * check-all box and ChapterAdap then share listChecked as the set of chosen chapter names. The
 * download menu action turns that set into downloadStatus values, moves the manga to the front of
 * the DOWNLOAD list, saves it and closes with RESULT_OK.
 */
package man.appworld.id.activity;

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

import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.AppHelper;
import man.appworld.id.adapter.ChapterAdap;
import man.appworld.module.MangaInfo;
import man.appworld.module.MangaInfo.ChapterInfo;

import app.core.MangaJsonStore;

public class AddDownload extends AppCompatActivity {

    private RecyclerView lstChapters;
    private CheckBox cbxCheckAll;
    /**
     * Read when the activity object is built. If it is null, onCreate falls back to onRestoreData.
     */
    private MangaInfo manga = AppHelper.currentManga;
    private ChapterAdap chapterAdap;
    /**
     * Passed unchanged to ChapterAdap; nothing in this class changes it.
     */
    private int selected_position = -1;

    /**
     * Names of the chosen chapters. The same list object is handed to ChapterAdap and later read
     * by the download action.
     */
    private List<String> listChecked = new ArrayList<>();

    private void initPage() {
        cbxCheckAll = findViewById(R.id.cbxCheckAll);
        lstChapters = findViewById(R.id.lstChapters);

        // Checked before the listener is attached, so onCheckedChanged does not run here and
        // listChecked starts empty.
        cbxCheckAll.setChecked(true);
        cbxCheckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Unchecking resets the selection to the chapters already downloaded (status 2).
                // Checking appends every chapter name without clearing first.
                if (!b) listChecked.clear();

                for (ChapterInfo c: manga.chapterList) {
                    if (c.downloadStatus == 2 || b)
                        listChecked.add(c.name);
                }
                chapterAdap.notifyDataSetChanged();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));

        // Runs only while currentSourceCode is null. The stored source is lowercased and kept as
        // the language code that other screens read.
        if (AppHelper.currentSourceCode == null) {
            SharedPreferences preferences = getSharedPreferences("RootInfo",MODE_PRIVATE);
            String language = preferences.getString("MANGA-SOURCE","").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), language);
            AppHelper.currentSourceCode = language;
        }
        setContentView(R.layout.activity_add_download);

        try {
            // set orientation locked
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        initPage();

        // The restore only runs when savedInstanceState is non-null. If manga is still null
        // afterwards, the loop below throws, and the catch logs it and finishes the activity.
        if (manga == null)
            onRestoreData(savedInstanceState);
        try {
            // Mark the chapters before the first read one as waiting, unless already downloaded
            for (ChapterInfo c : manga.chapterList) {
                // Example: for chapters A, B (status 2), C (read), D in list order, A becomes 1, B
                // stays 2, and C and D are left as they were.
                if (c.isRead) break;
                if (c.downloadStatus == 2) continue;
                c.downloadStatus = 1;  // waiting status
            }

            // Built after the waiting marks are set, so the first bind already shows them.
            chapterAdap = new ChapterAdap(this, manga,listChecked, selected_position);
            lstChapters.setAdapter(chapterAdap);
            lstChapters.setLayoutManager(new LinearLayoutManager(this));
            lstChapters.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
            lstChapters.addItemDecoration(new VerticalSpaceItemDecorator(2));

        } catch (Throwable ex) {
            ex.printStackTrace();
            finish();
            return;
        }

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        // Used without a null check, so the activity theme must provide an action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppHelper.getStringRes(R.string.add_download));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_chapter_reader, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                onBackPressed();
                return true;
            case R.id.action_download:

                // Set the download state of the chapters that are not downloaded yet
                manga.isDownloading = true;
                // Chapters with status 2 keep it. Every other chapter becomes 1 if its name is in
                // listChecked, else 0, which replaces the marks set in onCreate.
                for (ChapterInfo c : manga.chapterList) {
                    if (c.downloadStatus == 2) continue;
                    c.downloadStatus = (listChecked.contains(c.name)) ? 1 : 0;
                }
                // add download the manga
                List<String> mangaList = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
                // Removing first keeps the name in the list once and at its head: [X, M, Y] with
                // manga M becomes [M, X, Y].
                mangaList.remove(manga.name);
                mangaList.add(0, manga.name);
                AppHelper.getInstance().getPrefs(this).putStringList("DOWNLOAD", mangaList);

                MangaJsonStore.saveManga(manga);  // save downloaded data
                // The caller sees RESULT_OK only through this path; leaving through the Up button
                // keeps the default cancelled result.
                setResult(RESULT_OK, new Intent());
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onRestoreData(Bundle state) {

        // The Bundle only signals that the activity is being recreated; the data itself lives in
        // SharedPreferences.
        if (state == null || manga != null) return;
        // restore manga infos
        SharedPreferences data = getSharedPreferences("CurrentManga", MODE_PRIVATE);
        // Yields an empty string when nothing was saved; parseManga's result for it decides
        // whether manga stays null.
        String jsonData = data.getString("MangaInfo", "");
        manga = MangaJsonStore.parseManga(jsonData);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // scroll to the read position
        lstChapters.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removed at once so the scroll happens on the first layout change only.
                lstChapters.removeOnLayoutChangeListener(this);
                // Counts 1-based up to the first read chapter, and the decrement turns that into
                // its index, so a third-place read chapter scrolls to position 2. With no read
                // chapter, nothing scrolls.
                int chapterPosition = 0;
                boolean found = false;

                for (ChapterInfo c : manga.chapterList) {
                    chapterPosition++;
                    if (c.isRead) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    if (chapterPosition > 0) {
                        chapterPosition--;
                    }
                    lstChapters.smoothScrollToPosition(chapterPosition);
                }
            }
        });

        // Redraws the rows each time the activity comes back to the front.
        if (chapterAdap != null)
            chapterAdap.notifyDataSetChanged();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // save manga infos
        String jsonData = MangaJsonStore.serializeManga(manga);
        getSharedPreferences("CurrentManga", MODE_PRIVATE)
                .edit().putString("MangaInfo", jsonData).apply();
    }
}
