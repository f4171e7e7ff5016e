package man.appworld.pt.activity;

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
import man.appworld.R;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.module.MangaInfo.ChapterInfo;
import man.appworld.pt.adapter.ChapterAdap;

/**
 * Screen for choosing which chapters of the current manga to queue for download. The chosen rows
 * are the chapter names held in listChecked.
 */
public class AddDownload extends AppCompatActivity {

    /**
     * Read from the shared current manga when the activity is built. If that is null, onCreate
     * reloads the copy that onSaveInstanceState wrote to preferences.
     */
    private MangaInfo manga = AppHelper.currentManga;
    private ChapterAdap chapterAdap;
    private RecyclerView lstChapters;
    private int selected_position = -1;
    /**
     * Holds chapter names, not positions. The adapter gets this same list, so changes made here
     * show after notifyDataSetChanged.
     */
    private List<String> listChecked = new ArrayList<>();
    private CheckBox cbxCheckAll;

    private void initPage() {
        cbxCheckAll = findViewById(R.id.cbxCheckAll);
        lstChapters = findViewById(R.id.lstChapters);

        // This runs before the listener is attached, so the initial check does not fill
        // listChecked.
        cbxCheckAll.setChecked(true);
        cbxCheckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Only unchecking clears the list. Checking appends to what is already there, and
                // the code only ever calls contains() on it.
                if (isChecked == false) {
                    listChecked.clear();
                }

                for (ChapterInfo ci : manga.chapterList) {

                    // status 2 chapters stay checked even when unchecking all
                    if (ci.downloadStatus == 2 || isChecked == true) {
                        listChecked.add(ci.name);
                    }

                }

                // The adapter reads listChecked directly, so it must be redrawn after every
                // change.
                chapterAdap.notifyDataSetChanged();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        // Only the first screen to run in a process restores the source name. The lower-cased
        // value becomes both the locale and currentSourceCode, which FragmentComment later reads.
        if (AppHelper.currentSourceCode == null)
        {
            SharedPreferences sharedpreferences = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String mSourceName = sharedpreferences.getString("MANGA-SOURCE", "");
            mSourceName = mSourceName.toLowerCase();
            AppHelper.setLocale(getApplicationContext(), mSourceName);
            AppHelper.currentSourceCode = mSourceName;
        }
        setContentView(R.layout.activity_add_download);
        try {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        initPage();

        if (manga == null)
            onRestoreData(savedInstanceState);

        try {

            // Walks from the top until the first read chapter and checks every chapter above it
            // that has status 0 (the adapter checks the others). Example: [unread, unread, read,
            // unread] checks the first two and leaves the rest.
            for (ChapterInfo ch : manga.chapterList) {
                if (ch.isRead == true)
                    break;

                if (ch.downloadStatus == 0)
                    listChecked.add(ch.name);

            }

            chapterAdap = new ChapterAdap(this, manga, listChecked, selected_position);
            lstChapters.setAdapter(chapterAdap);
            lstChapters.setLayoutManager(new LinearLayoutManager(this));
            lstChapters.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
            lstChapters.addItemDecoration(new VerticalSpaceItemDecorator(2));

        } catch (Throwable th) {
            th.printStackTrace();
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppHelper.getStringRes(R.string.add_download));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId != 16908332) {
            if (itemId != R.id.action_download) {
                return super.onOptionsItemSelected(item);
            }

            // On confirm, each chapter becomes 1 if its name is checked and 0 if not. Status 2 is
            // never changed.
            manga.isDownloading = true;

            for (ChapterInfo ch : manga.chapterList) {

                if (ch.downloadStatus != 2) {
                    ch.downloadStatus = listChecked.contains(ch.name) ? 1 : 0;
                }

            }

            // Remove then insert at 0, so the name appears once and at the front of the DOWNLOAD
            // list.
            ArrayList<String> listManga = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
            listManga.remove(manga.name);
            listManga.add(0, manga.name);
            AppHelper.getInstance().getPrefs(this).putStringList("DOWNLOAD", listManga);

            // Saved before finish() so the caller sees the new statuses once it receives
            // RESULT_OK.
            MangaJsonStore.saveManga(manga);

            setResult(RESULT_OK, new Intent());
            finish();

        } else {
            onBackPressed();
        }

        return true;

    }


    /**
     * Reloads from the "CurrentManga" preferences only when there is saved state and no current
     * manga.
     */
    public void onRestoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null && manga == null) {
            SharedPreferences shpref = getSharedPreferences("CurrentManga", Context.MODE_PRIVATE);
            String json = shpref.getString("MangaInfo", "");
            manga = MangaJsonStore.parseManga(json);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        lstChapters.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // Removed on the first layout pass, so the scroll happens once per onResume.
                lstChapters.removeOnLayoutChangeListener(this);
                if (manga == null)
                    return;
                // listPos ends one past the first read chapter. Example: first read at index 2
                // gives listPos 3, which scrolls to 2. If no chapter is read, there is no scroll.
                int listPos = 0;
                for (ChapterInfo ch : manga.chapterList) {
                    listPos++;
                    if (ch.isRead == true)
                        break;
                }

                if (listPos > 0 && manga.chapterList.get(listPos - 1).isRead) {
                    lstChapters.smoothScrollToPosition(listPos > 0 ? listPos - 1 : listPos);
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

        // Kept in shared preferences rather than the Bundle. onRestoreData reads it back.
        String json = MangaJsonStore.serializeManga(manga);
        SharedPreferences shpref = getSharedPreferences("CurrentManga", Context.MODE_PRIVATE);
        shpref.edit().putString("MangaInfo", json).apply();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_chapter_reader, menu);
        return true;
    }

}
