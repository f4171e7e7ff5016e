/*
 * Lets the user pick chapters of the current manga to queue for download, then saves the choice.
 * The manga comes from AppHelper.currentManga. After the activity is recreated, it comes instead
 * from the JSON that onSaveInstanceState writes to the "CurrentManga" prefs and onRestoreData
 * reads back. onCreate marks the leading unread chapters with downloadStatus 1, and listChecked
 * holds the names of the ticked chapters. The download menu item turns listChecked into statuses
 * of 1 or 0, leaving status 2 untouched, moves the manga to the front of the "DOWNLOAD" string
 * list and saves it through MangaJsonStore.
 */
package man.appworld.zh.activity;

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
import man.appworld.zh.adapter.ChapterAdap;

import app.core.MangaJsonStore;

public class AddDownload extends AppCompatActivity {
    /**
     * Read once when the activity is constructed; if it is null, onCreate tries to restore it
     * before use.
     */
    private MangaInfo manga = AppHelper.currentManga;

    private RecyclerView lstChapters;
    private CheckBox cbxCheckAll;
    /**
     * Passed unchanged to ChapterAdap, here always -1.
     */
    private int selected_position = -1;
    private ChapterAdap chapterAdap;

    /**
     * Names of ticked chapters, passed to ChapterAdap; the check-all listener and the download
     * action both read and change this list.
     */
    private List<String> listChecked = new ArrayList<>();

    private void initPage(){
        cbxCheckAll = findViewById(R.id.cbxCheckAll);
        lstChapters = findViewById(R.id.lstChapters);
        // Ticked before the listener is attached, so this call fires no callback and listChecked
        // starts empty.
        cbxCheckAll.setChecked(true);
        cbxCheckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unticking clears the list and re-adds only chapters already downloaded (status
                // 2), so those stay ticked; ticking appends every chapter name to whatever the
                // list already holds.
                if(!isChecked) listChecked.clear();
                for(MangaInfo.ChapterInfo chapterInfo : manga.chapterList) {
                    if(chapterInfo.downloadStatus == 2 || isChecked)
                        listChecked.add(chapterInfo.name);
                }
                // Redraws the rows so their ticks follow listChecked.
                chapterAdap.notifyDataSetChanged();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));
        // When the source code is not yet known, reads it lowercased from the "RootInfo" prefs
        // (empty if unset) and sets the app locale from it.
        if(AppHelper.currentSourceCode == null) {
            SharedPreferences settings = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String website = settings.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), website);
            AppHelper.currentSourceCode = website;
        }

        setContentView(R.layout.activity_add_download);

        // A failure to set the orientation is only logged.
        try{
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        }catch (Throwable ex){
            ex.printStackTrace();
        }

        initPage();

        // Restore happens only when a saved state exists; otherwise manga stays null and the try
        // block below ends the activity.
        if (manga == null) {
            onRestoreData(savedInstanceState);
        }

        try {
            // Chapters before the last read one are queued unless already downloaded
            for(MangaInfo.ChapterInfo chapterInfo : manga.chapterList) {
                if(chapterInfo.isRead)
                    break;
                if(chapterInfo.downloadStatus != 2)
                    chapterInfo.downloadStatus = 1;
            }
            chapterAdap = new ChapterAdap(this, manga, listChecked, selected_position);
            lstChapters.setAdapter(chapterAdap);
            lstChapters.setLayoutManager(new LinearLayoutManager(this));
            RecyclerView.ItemDecoration VerticalSpaceItemDecoration = new ShadowVerticalSpaceItemDecorator(this, 0);
            lstChapters.addItemDecoration(VerticalSpaceItemDecoration);
            VerticalSpaceItemDecoration = new VerticalSpaceItemDecorator(2);
            lstChapters.addItemDecoration(VerticalSpaceItemDecoration);
        }catch (Throwable ex){
            // Any failure in the block above, including a null manga, finishes the activity and
            // skips the action bar setup.
            ex.printStackTrace();
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(AppHelper.getStringRes(R.string.add_download));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_chapter_reader, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            // Every chapter not yet downloaded becomes 1 if its name is ticked, otherwise 0.
            // Example: statuses 2,0,1 with only the second chapter ticked become 2,1,0.
            case R.id.action_download:
                manga.isDownloading = true;
                for(MangaInfo.ChapterInfo chapterInfo : manga.chapterList) {
                    if(chapterInfo.downloadStatus != 2)
                        chapterInfo.downloadStatus = (listChecked.contains(chapterInfo.name))?1:0;
                }

                // Removing and then inserting at index 0 puts this manga first in the download
                // list, the order FragmentDownload keeps when its sort setting is neither 1 nor 2.
                ArrayList<String> downs = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
                downs.remove(manga.name);
                downs.add(0, manga.name);
                AppHelper.getInstance().getPrefs(this).putStringList("DOWNLOAD", downs);
                MangaJsonStore.saveManga(manga);
                // -1 equals Activity.RESULT_OK.
                setResult(-1, new Intent());
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored in prefs rather than in the bundle, under the key onRestoreData reads; apply
        // writes asynchronously.
        String json = MangaJsonStore.serializeManga(manga);
        SharedPreferences settings = getSharedPreferences("CurrentManga", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("MangaInfo", json);
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener removes itself on its first layout pass, so each resume scrolls at most
        // once.
        lstChapters.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                lstChapters.removeOnLayoutChangeListener(this);
                if (manga == null)
                    return;
                // pos ends one past the last-read chapter's index. Example: a last-read chapter at
                // index 3 gives pos 4, so the list scrolls to 3. If none is flagged, nothing
                // scrolls.
                int pos = 0;
                for(MangaInfo.ChapterInfo chapterInfo : manga.chapterList) {
                    pos++;
                    if(chapterInfo.isRead)
                        break;
                }
                // The isRead check separates a loop that broke on a read chapter from one that ran
                // to the end; with an empty list pos stays 0 and get is never called.
                if(pos > 0 && manga.chapterList.get(pos - 1).isRead) {
                    int toScroll = pos > 0 ? pos - 1 : pos;
                    lstChapters.smoothScrollToPosition(toScroll);
                }
            }
        });
        // Redraws the rows each time the activity comes back to the front.
        if(chapterAdap != null)
            chapterAdap.notifyDataSetChanged();
    }

    /***
     * Restores the current manga from shared preferences when it is missing.
     *
     * @param savedInstanceState (Bundle) - data storage
     */
    public void onRestoreData(Bundle savedInstanceState) {
        // Runs only with a saved state and a null manga; if nothing was stored, the empty default
        // string goes to parseManga as is.
        if (savedInstanceState != null) {
            if (manga == null) {
                SharedPreferences settings = getSharedPreferences("CurrentManga", Context.MODE_PRIVATE);
                manga = MangaJsonStore.parseManga(settings.getString("MangaInfo", ""));
            }
        }
    }
}
