/*
 * Lets the user pick which chapters of one manga to download, then saves that choice. The manga is
 * the app-wide current manga taken when the screen is built; otherwise it is the JSON copy that
 * onSaveInstanceState writes to the CurrentManga prefs and onRestoreData reads back. onCreate
 * pre-marks the chapters before the first read one, and the check-all box fills listChecked, which
 * is handed to the chapter adapter. The download action turns listChecked into per-chapter
 * statuses, moves the manga to the front of the DOWNLOAD list and saves it. Each resume scrolls
 * the list once to the last-read chapter.
 */
package man.appworld.vi.activity;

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
import man.appworld.module.MangaInfo;
import man.appworld.module.MangaInfo.ChapterInfo;
import man.appworld.vi.adapter.ChapterAdap;

import app.core.MangaJsonStore;

public class AddDownload extends AppCompatActivity
{
    // region Variables //
    private CheckBox cbxCheckAll;

    /**
     * Bound in initPage and used again in onResume, so initPage must run before the first resume.
     */
    private RecyclerView lstChapters;

    /**
     * Holds the same object as AppHelper.currentManga when that was set, so status changes made
     * here are seen through that reference too.
     */
    private MangaInfo manga;

    /**
     * Names of the chapters selected for download; it is passed to ChapterAdap, and the download
     * action checks each chapter name against it.
     */
    private List<String> listChecked;

    /**
     * Stays -1 in this class and is only forwarded to the adapter.
     */
    private int pos = -1;

    private ChapterAdap chapterAdap;
    // endregion

    // region Main Logic //
    public AddDownload()
    {
        // Read at construction, before onCreate, so the manga that is current when the screen
        // opens is the one used.
        manga = AppHelper.currentManga;
        pos = -1;
        listChecked = new ArrayList<String>();
    }
    // endregion

    // region Private Methods //
    private void initPage()
    {
        // Bind events on control
        cbxCheckAll = findViewById(R.id.cbxCheckAll);
        lstChapters = findViewById(R.id.lstChapters);

        // Set before the listener is attached, so this initial state does not fill listChecked.
        cbxCheckAll.setChecked(true);
        cbxCheckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                // Unchecking empties the list and then adds back only chapters with status 2;
                // checking appends every chapter name without clearing first.
                if (!checked)
                    listChecked.clear();

                for (ChapterInfo chapter : manga.chapterList)
                {
                    // With statuses [0, 2, 1] and the box unchecked, only the second chapter's
                    // name is added.
                    if ((chapter.downloadStatus != 2) && !checked)
                        continue;

                    listChecked.add(chapter.name);
                }

                // chapterAdap is created in onCreate after initPage, but this listener only runs
                // on user clicks, by which time the adapter exists.
                chapterAdap.notifyDataSetChanged();
            }
        });
    }
    // endregion

    // region Public Methods //
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated views pick it up.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));

        if (AppHelper.currentSourceCode == null)
        {
            // When the static source code is unset, it is rebuilt from the RootInfo prefs and the
            // locale is set from it; a missing key yields an empty code.
            SharedPreferences mPrefs = this.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String value = mPrefs.getString("MANGA-SOURCE", "");

            value = value.toLowerCase();
            AppHelper.setLocale(getApplicationContext(), value);
            AppHelper.currentSourceCode = value;
        }

        setContentView(R.layout.activity_add_download);
        try {
            // Apply the configured screen orientation
            this.setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        }
        catch (Throwable tx)
        {
            tx.printStackTrace();
        }
        initPage();

        // Only restores when a saved bundle exists. On a fresh start with no current manga, manga
        // stays null, the try block below throws and is caught, and the screen finishes.
        if (manga == null)
        {
            onRestoreData(savedInstanceState);
        }

        try
        {
            // Sets status 1 on each chapter before the first read one unless it already has status
            // 2. For [unread, unread, read, unread], only the first two are touched.
            for (ChapterInfo ch : manga.chapterList)
            {
                if (ch.isRead) break;
                if (ch.downloadStatus != 2)
                    ch.downloadStatus = 1;
            }

            // listChecked is still empty here, even though the check-all box shows as checked.
            chapterAdap = new ChapterAdap(this, manga, listChecked, pos);
            lstChapters.setAdapter(chapterAdap);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            lstChapters.setLayoutManager(layoutManager);
            lstChapters.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
            lstChapters.addItemDecoration(new VerticalSpaceItemDecorator(2));

        }
        catch (Throwable tx)
        {
            tx.printStackTrace();
            // Any failure, including a null manga, closes the screen.
            finish();
            return;
        }

        // Get the action bar
        ActionBar actionBar = getSupportActionBar();

        // Enable the Up button
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppHelper.getStringRes(R.string.add_download));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_chapter_reader, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_download:
            {
                // First update the value
                manga.isDownloading = true;
                for (ChapterInfo ch : manga.chapterList)
                {
                    // Status 2 chapters keep their status; every other chapter is reset to 0 and
                    // set to 1 only if its name is selected, which replaces the marks made in
                    // onCreate.
                    if (ch.downloadStatus == 2)
                        continue;

                    ch.downloadStatus = 0;
                    if (listChecked.contains(ch.name))
                        ch.downloadStatus = 1;
                }

                ArrayList<String> mangaStringList = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
                // Removing before inserting at index 0 moves the manga to the front without
                // creating a duplicate entry.
                mangaStringList.remove(manga.name);
                mangaStringList.add(0, manga.name);
                AppHelper.getInstance().getPrefs(this).putStringList("DOWNLOAD", mangaStringList);

                // Saved after the statuses are set, so the stored JSON carries the new values.
                MangaJsonStore.saveManga(manga);

                // Finish the activity
                Intent data = new Intent();
                this.setResult(Activity.RESULT_OK, data);
                finish();
                return true;
            }
            case android.R.id.home:
            {
                onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Save all data from current manga to Shared Pref
        String mangaJson = MangaJsonStore.serializeManga(manga);
        getSharedPreferences("CurrentManga", Context.MODE_PRIVATE).edit()
                .putString("MangaInfo", mangaJson).apply();
    }

    public void onRestoreData(Bundle savedInstanceState)
    {
        // Fills manga only when a saved state exists and nothing came from AppHelper; an absent
        // key passes an empty string to parseManga.
        if ((savedInstanceState != null) && (manga == null))
        {
            // Retrieve the manga info from the CurrentManga prefs
            String mangaData = getSharedPreferences("CurrentManga", Context.MODE_PRIVATE).getString("MangaInfo", "");
            manga = MangaJsonStore.parseManga(mangaData);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        lstChapters.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removed on its first call, so the scroll happens once per resume.
                lstChapters.removeOnLayoutChangeListener(this);
                if (manga == null)
                    return;
                // i ends one past the last-read index, or equals size when none is flagged.
                // Last-read at index 3 gives i=4, then 3, so it scrolls to that chapter.
                int i = 0;
                for (ChapterInfo ch : manga.chapterList)
                {
                    i++;
                    if (ch.isRead)
                        break;
                }
                // The isRead check tells a real match apart from running off the end of the list;
                // an empty list leaves i at 0 and skips scrolling.
                if (i > 0 && manga.chapterList.get(i - 1).isRead)
                {
                    if (i > 0)
                    {
                        --i;
                    }
                    lstChapters.smoothScrollToPosition(i);
                }
            }
        });
        if (chapterAdap != null)
        {
            // Refreshes the rows on return to the screen; the adapter is null when onCreate failed
            // before creating it.
            chapterAdap.notifyDataSetChanged();
        }
    }

    // endregion

}
