/*
 * Lets the user pick which chapters of the current manga to download, then queues them. The manga
 * comes from AppHelper.currentManga, or after a process restart from the JSON that
 * onSaveInstanceState saved under CurrentManga. onCreate pre-marks the chapters before the first
 * read one and builds the checkbox list with ChapterAdap, which gets the same listChecked object.
 * onResume scrolls to the first read chapter. The download action writes each chapter's status
 * from listChecked, moves the manga name to the front of the DOWNLOAD list in preferences, stores
 * the manga through MangaJsonStore and finishes with RESULT_OK.
 */
package man.appworld.pl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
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
import man.appworld.pl.adapter.ChapterAdap;
import app.core.MangaJsonStore;

public class AddDownload extends AppCompatActivity {
    private ChapterAdap chapterAdap;

    /**
     * The field initializer reads the static currentManga when the activity object is built; it
     * can be null after a process restart, which is the case onRestoreData covers.
     */
    private MangaInfo manga = AppHelper.currentManga;

    private CheckBox cbxCheckAll;
    private RecyclerView lstChapters;

    private int selected_position = -1;
    /**
     * Holds chapter names, not indexes, and this same list object is handed to ChapterAdap. Two
     * chapters with the same name therefore count as one selection.
     */
    private List<String> listChecked = new ArrayList<String>();

    private void initPage() {
        cbxCheckAll = findViewById(R.id.cbxCheckAll);
        lstChapters = findViewById(R.id.lstChapters);

        // setChecked runs before the listener is attached, so this first check does not fill
        // listChecked.
        cbxCheckAll.setChecked(true);
        cbxCheckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean checkAll) {
						// Unchecking clears the list and then adds back only the downloaded
						// chapters. Checking does not clear first, so names already present are
						// added again; the contains() test in the download action is not affected
						// by the repeats.
						if (!checkAll) {
							listChecked.clear();
						}

						// Downloaded chapters stay checked
						for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
							if (chapter.downloadStatus == 2 || checkAll) {
								listChecked.add(chapter.name);
							}
						}
						// Rebinds all rows so each checkbox shows the new contents of listChecked.
						chapterAdap.notifyDataSetChanged();
					}
				});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated views pick it up.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        // Runs once per process: the cached source sets the locale and is kept in
        // currentSourceCode, which FragmentComment also reads.
        if (AppHelper.currentSourceCode == null) {
            String cacheLocale = getSharedPreferences("RootInfo", Context.MODE_PRIVATE).
                    getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), cacheLocale);
            AppHelper.currentSourceCode = cacheLocale;
        }

        setContentView(R.layout.activity_add_download);

        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(AddDownload.this));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        initPage();

        // Restores only when the static was null. If there is no saved state either, manga stays
        // null, the loop below throws, and the catch turns that into finish().
        if (manga == null) {
            onRestoreData(savedInstanceState);
        }

        // Walks from the start and stops at the first read chapter. Every chapter before it gets
        // status 1 unless it is already 2. With the order unread, unread, read, unread, only the
        // first two become 1.
        try {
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
            e.printStackTrace();
            finish();
            return;
        }

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppHelper.getStringRes(R.string.add_download));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_chapter_reader, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
                onBackPressed();
                return true;
        } else if (i == R.id.action_download) {
                // The manga is flagged before saving so the stored copy records it as downloading.
                manga.isDownloading = true;

                // Chapters with status 2 are never touched. Every other chapter gets 1 if its name
                // is checked and 0 otherwise, which replaces the pre-marking done in onCreate.
                for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
                    if (chapter.downloadStatus != 2) {
                        chapter.downloadStatus = listChecked.contains(chapter.name) ? 1 : 0;
                    }
                }

                // Removing and then inserting at 0 keeps one entry per name at the head of the
                // list. With B, A, C and manga A the list becomes A, B, C.
                ArrayList<String> arrayList = AppHelper.getInstance().getPrefs(AddDownload.this).getStringList("DOWNLOAD");
                arrayList.remove(manga.name);
                arrayList.add(0, manga.name);
                AppHelper.getInstance().getPrefs(AddDownload.this).putStringList("DOWNLOAD", arrayList);

                // The manga is stored before the result is set and the activity finishes.
                MangaJsonStore.saveManga(manga);
                this.setResult(Activity.RESULT_OK, new Intent());
                finish();

                return true;
        } else {
                return super.onOptionsItemSelected(item);
        }
    }

    public void onRestoreData(Bundle savedInstanceState) {
        // The JSON is read from SharedPreferences, not from the Bundle; the Bundle only signals
        // that a save happened.
        if (savedInstanceState != null &&  manga == null) {
            String json = getSharedPreferences("CurrentManga", Context.MODE_PRIVATE).getString("MangaInfo", "");
            manga = MangaJsonStore.parseManga(json);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Set last reading position
        lstChapters.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom,
							int oldLeft, int oldTop, int oldRight, int oldBottom) {
						lstChapters.removeOnLayoutChangeListener(this);
						if (manga == null)
							return;
						// iPos counts chapters up to and including the first read one. With 10
						// chapters and the first read at index 3, the loop ends at 4 and the
						// decrement scrolls to index 3. With no read chapter nothing scrolls.
						int iPos = 0;
						for (MangaInfo.ChapterInfo chapter : manga.chapterList) {
							iPos++;
							if (chapter.isRead) {
								break;
							}
						}
						if (iPos > 0 && manga.chapterList.get(iPos - 1).isRead) {
							if (iPos > 0) {
								iPos--;
							}
							lstChapters.smoothScrollToPosition(iPos);
						}
					}
				});

        // chapterAdap is null when onCreate ended early through the catch; otherwise all rows are
        // rebound.
        if (chapterAdap != null) {
            chapterAdap.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // apply() writes asynchronously. This JSON is what onRestoreData reads back after a
        // restart.
        String json = MangaJsonStore.serializeManga(manga);
        getSharedPreferences("CurrentManga", Context.MODE_PRIVATE).edit().putString("MangaInfo", json).apply();
    }
}
