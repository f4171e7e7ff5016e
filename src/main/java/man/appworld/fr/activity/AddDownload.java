/*
 * Lets the user pick which chapters of one manga to queue for download, working on the MangaInfo
 * reached through AppHelper.currentManga. onCreate preselects the unread chapters by setting their
 * downloadStatus, then hands the manga and the listChecked name list to ChapterAdap; the check-all
 * box rewrites that list. The download menu action turns the list into downloadStatus values,
 * moves the manga to the front of the DOWNLOAD preference list, saves it through MangaJsonStore
 * and returns RESULT_OK. onSaveInstanceState stores the manga as JSON in the CurrentManga
 * preferences, and onRestoreData reads it back when no manga is held.
 */
package man.appworld.fr.activity;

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
import man.appworld.fr.adapter.ChapterAdap;
import man.appworld.module.MangaInfo;

import app.core.MangaJsonStore;

public class AddDownload extends AppCompatActivity {
    private RecyclerView lstChapters;
    private CheckBox cbxCheckAll;
    private MangaInfo manga;
    private ChapterAdap chapterAdap;
    /**
     * Passed once to ChapterAdap in onCreate; nothing in this activity changes it, so the adapter
     * gets -1.
     */
    private int selected_position = -1;
    /**
     * Names of the chapters picked for download. The same list object goes to ChapterAdap in
     * onCreate and is read by the download action, where a chapter counts as picked if its name is
     * here.
     */
    private List<String> listChecked = new ArrayList<>();

    public AddDownload() {
        super();
        // Takes the object AppHelper.currentManga refers to when the activity is constructed, so
        // every status change made here lands on that same object. When it is null, onCreate falls
        // back to onRestoreData.
        manga = AppHelper.currentManga;
    }

    private void initPage(){
        cbxCheckAll = findViewById(R.id.cbxCheckAll);
        lstChapters = findViewById(R.id.lstChapters);

        // Checked before the listener is attached, so this call does not run the listener, which
        // would otherwise reach chapterAdap while it is still null.
        cbxCheckAll.setChecked(true);
        cbxCheckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking clears the list and refills it with only the chapters whose
                // downloadStatus is 2; checking skips the clear and appends the name of every
                // chapter.
                if(isChecked == false){
                    listChecked.clear();
                }

                for(MangaInfo.ChapterInfo chapterInfo : manga.chapterList){
                    if(chapterInfo.downloadStatus != 2 && isChecked == false){
                        continue;
                    }
                    listChecked.add(chapterInfo.name);
                }

                chapterAdap.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme goes on before setContentView, since views take their styling when inflated.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));

        // Runs once per process. The lowercased MANGA-SOURCE preference becomes the app locale and
        // is cached in AppHelper.currentSourceCode, which FragmentComment later reads.
        if(AppHelper.currentSourceCode == null) {
            SharedPreferences prefs = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String lang = prefs.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), lang);

            AppHelper.currentSourceCode = lang;
        }

        setContentView(R.layout.activity_add_download);

        try{
            // Any failure to read or apply the orientation is only logged and the activity carries
            // on.
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        }catch(Throwable ex){
            ex.printStackTrace();
        }

        initPage();

        // Restores only when a saved state bundle exists; with no bundle and no manga the loop
        // below throws and the catch closes the activity.
        if(manga == null) onRestoreData(savedInstanceState);

        try{
            // Select every chapter before the first read one, unless it is already downloaded
            for(MangaInfo.ChapterInfo chapterInfo : manga.chapterList){
                // Example: for chapters [unread at 0, unread at 2, read, unread at 0], the first
                // becomes 1, the second keeps 2, and the loop ends at the third, leaving the
                // fourth untouched.
                if(chapterInfo.isRead == true){
                    break;
                }else if(chapterInfo.downloadStatus != 2){
                    chapterInfo.downloadStatus = 1;
                }
            }

            chapterAdap = new man.appworld.fr.adapter.ChapterAdap(AddDownload.this, manga, this.listChecked, this.selected_position);
            lstChapters.setAdapter(chapterAdap);
            lstChapters.setLayoutManager(new LinearLayoutManager(AddDownload.this));
            lstChapters.addItemDecoration(new ShadowVerticalSpaceItemDecorator(AddDownload.this, 0));
            lstChapters.addItemDecoration(new VerticalSpaceItemDecorator(2));
        }catch(Throwable ex){
            // Any failure here, including a null manga, is logged and the activity finishes
            // without setting a result.
            ex.printStackTrace();
            finish();
            return;
        }

        final ActionBar actionBar = getSupportActionBar();

        // The Up arrow enabled here arrives as android.R.id.home in onOptionsItemSelected, which
        // goes through onBackPressed.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppHelper.getStringRes(R.string.title_activity_add_to_download));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Leaving by back or Up sets no result and saves nothing, though the preselection in
            // onCreate has already changed downloadStatus on the shared manga object.
            onBackPressed();
            return true;
        }

        if (id == R.id.action_download) {
            manga.isDownloading = true;
            for(MangaInfo.ChapterInfo chapterInfo : manga.chapterList){
                // Status 2 is kept as is; every other chapter becomes 1 when its name is in
                // listChecked and 0 otherwise. Example: with listChecked holding only "Ch 5", "Ch
                // 5" at 0 turns 1 and a preselected "Ch 6" at 1 falls back to 0.
                if(chapterInfo.downloadStatus != 2) {
                    chapterInfo.downloadStatus = listChecked.contains(chapterInfo.name) ? 1 : 0;
                }
            }

            ArrayList<String> listManga = AppHelper.getInstance().getPrefs(AddDownload.this).getStringList("DOWNLOAD");
            // Removing before inserting at index 0 keeps one entry per name and puts this manga
            // first: ["A","B","C"] while downloading B becomes ["B","A","C"].
            listManga.remove(manga.name);
            listManga.add(0, manga.name);
            AppHelper.getInstance().getPrefs(AddDownload.this).putStringList("DOWNLOAD", listManga);

            // Saved after the status loop so the stored copy carries the new downloadStatus values
            // and isDownloading.
            MangaJsonStore.saveManga(manga);
            Intent intent = new Intent();
            // The empty Intent carries no extras; the caller only learns RESULT_OK.
            setResult(RESULT_OK, intent);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_chapter_reader, menu);
        return true;
    }

    public void onRestoreData(Bundle savedInstanceState){
        // Does nothing when a manga is already held or there is no saved bundle. The data comes
        // from preferences rather than from the bundle; with nothing saved, the empty default
        // string is what gets parsed.
        if(savedInstanceState != null && manga == null){
            SharedPreferences prefs = getSharedPreferences("CurrentManga", Context.MODE_PRIVATE);
            String data = prefs.getString("MangaInfo", "");
            manga = MangaJsonStore.parseManga(data);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Once laid out, scroll to the chapter just before the first read one
        lstChapters.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removed on its first call so each onResume scrolls at most once; onResume
                // attaches a new listener every time it runs.
                lstChapters.removeOnLayoutChangeListener(this);
                if(manga == null) return;

                // idx ends on the first read chapter, then steps back before it: a first read
                // chapter at position 3 gives idx 3, then 2. With no read chapter, idx equals the
                // size and nothing scrolls.
                int idx = 0;
                for(MangaInfo.ChapterInfo chapterInfo : manga.chapterList){
                    if(chapterInfo.isRead == true){
                        break;
                    }
                    idx += 1;
                }

                if(idx < manga.chapterList.size()){
                    if(idx > 0) idx -= 1;
                    lstChapters.smoothScrollToPosition(idx);
                }
            }
        });

        // Null when onCreate failed before building the adapter; otherwise every row is redrawn on
        // each return to the screen.
        if(chapterAdap != null){
            chapterAdap.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // Written to the CurrentManga preferences rather than the bundle, under the key
        // onRestoreData reads; apply() writes asynchronously. The bundle only tells onRestoreData
        // that state was saved.
        String data = MangaJsonStore.serializeManga(manga);
        SharedPreferences sharedPref = getSharedPreferences("CurrentManga", Context.MODE_PRIVATE);
        sharedPref.edit().putString("MangaInfo", data).apply();
    }
}
