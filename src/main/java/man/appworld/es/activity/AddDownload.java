/*
 * Lets the user pick which chapters of the current manga to queue for download. onCreate themes
 * the screen and takes the manga from AppHelper.currentManga, or after recreation from the JSON
 * that onSaveInstanceState wrote to the CurrentManga preferences. It then preselects unread
 * chapters and binds the list to a ChapterAdap that shares listChecked. The download action turns
 * listChecked into per-chapter downloadStatus values, moves the manga to the front of the DOWNLOAD
 * list and saves it through MangaJsonStore before finishing with RESULT_OK.
 */
package man.appworld.es.activity;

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
import man.appworld.es.adapter.ChapterAdap;
import man.appworld.module.MangaInfo;

import app.core.MangaJsonStore;

public class AddDownload extends AppCompatActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = AddDownload.this;
        // The theme is applied before setContentView so the layout inflates with it.
        int defaultTheme = AppHelper.getInstance().getThemeIndex(context);
        AppHelper.applyThemeById(context, defaultTheme);
        // The lowercased source is cached in currentSourceCode, so only the first activity in a
        // process sets the locale; an empty preference caches "" and is not read again
        if (AppHelper.currentSourceCode == null) {
            SharedPreferences prefs = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);

            String source = prefs.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), source);
            AppHelper.currentSourceCode = source;
        }
        setContentView(R.layout.activity_add_download);
        try {
            // Any failure to read or apply the orientation is printed and ignored.
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // initPage runs before the adapter exists; the checkbox listener reads chapterAdap, and no
        // callback fires yet because setChecked(true) comes before the listener is attached.
        initPage();
        // Restoring only happens when savedInstanceState is non-null, so a fresh launch with no
        // current manga falls through to the catch below.
        if (manga == null) {
            onRestoreData(savedInstanceState);
        }

        // If manga is still null, the failure is caught here and the screen finishes
        try {
            // Preselect every not yet downloaded chapter up to the first read one
            for (MangaInfo.ChapterInfo c : manga.chapterList) {
                if (c.isRead)
                    break;
                if (c.downloadStatus != 2)
                    c.downloadStatus = 1;
            }
            chapterAdap = new ChapterAdap(AddDownload.this, manga, listChecked, selected_position);
            lstChapters.setAdapter(chapterAdap);
            lstChapters.setLayoutManager(new LinearLayoutManager(this));
            lstChapters.addItemDecoration(new ShadowVerticalSpaceItemDecorator(AddDownload.this, 0));
            lstChapters.addItemDecoration(new VerticalSpaceItemDecorator(2));
        } catch (Throwable ex) {
            ex.printStackTrace();
            finish();
            return;
        }
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(AppHelper.getStringRes(R.string.add_download));
    }

    /**
     * Read when the activity object is constructed, before onCreate, so it captures whatever
     * AppHelper.currentManga held at that moment.
     */
    private MangaInfo manga = AppHelper.currentManga;
    private ChapterAdap chapterAdap;
    private RecyclerView lstChapters;
    private CheckBox cbxCheckAll;
    private int selected_position = -1;
    /**
     * Chapter names shared with the adapter and read by the download action; chapters are matched
     * by name, so two chapters with the same name share one checked state.
     */
    private List<String> listChecked = new ArrayList<String>();

    private void initPage() {
        cbxCheckAll = findViewById(R.id.cbxCheckAll);
        lstChapters = findViewById(R.id.lstChapters);
        cbxCheckAll.setChecked(true);
        cbxCheckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isCheck) {
                // Unchecking clears the list and re-adds only chapters with status 2, so those
                // stay checked; checking appends every name without clearing first, and the
                // download action only tests contains().
                if (!isCheck)
                    listChecked.clear();
                for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                    if (chapter.downloadStatus == 2 || isCheck)
                        listChecked.add(chapter.name);
                }
                chapterAdap.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_chapter_reader, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_download:
                manga.isDownloading = true;
                // Status 2 is kept; others become 1 if checked, else 0. Example: A (status 2), B
                // checked, C unchecked gives A=2, B=1, C=0.
                for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                    if (chapter.downloadStatus != 2) {
                        chapter.downloadStatus = (listChecked.contains(chapter.name)) ? 1 : 0;
                    }
                }
                ArrayList<String> favorite = AppHelper.getInstance().getPrefs(AddDownload.this).getStringList("DOWNLOAD");
                // Removing before inserting at 0 moves the name to the front without a duplicate,
                // e.g. [X, M, Y] becomes [M, X, Y].
                favorite.remove(manga.name);
                favorite.add(0, manga.name);
                AppHelper.getInstance().getPrefs(AddDownload.this).putStringList("DOWNLOAD", favorite);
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

    /**
     * The bundle only signals a recreation; the data itself comes from preferences, and a missing
     * entry passes "" to parseManga.
     */
    public void onRestoreData(Bundle b) {
        if (null != b) {
            if (null == manga) {
                SharedPreferences storage = getSharedPreferences("CurrentManga", Context.MODE_PRIVATE);
                String data = storage.getString("MangaInfo", "");
                manga = MangaJsonStore.parseManga(data);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener removes itself on its first call, so each onResume scrolls once after the
        // next layout.
        lstChapters.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                lstChapters.removeOnLayoutChangeListener(this);
                if (manga == null)
                    return;
                // Scroll to just before the first read chapter
                int firstChapRead = 0;
                for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                    if (chapter.isRead)
                        break;
                    firstChapRead++;
                }
                if (firstChapRead < manga.chapterList.size()) {
                    // Example: [unread, unread, read, ...] gives firstChapRead 2 and scrolls to 1;
                    // if the first chapter is read it scrolls to 0; if none is read the count
                    // equals the size and no scroll happens.
                    int pos = (firstChapRead > 0) ? firstChapRead - 1 : firstChapRead;
                    lstChapters.smoothScrollToPosition(pos);
                }
            }
        });
        if (chapterAdap != null) {
            chapterAdap.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The manga is kept in preferences rather than the bundle, and each save overwrites the
        // single MangaInfo entry.
        String json = MangaJsonStore.serializeManga(manga);
        getSharedPreferences("CurrentManga", Context.MODE_PRIVATE).edit()
                .putString("MangaInfo", json)
                .apply();
    }
}
