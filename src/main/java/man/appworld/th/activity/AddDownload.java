/*
 * Lets the user pick which chapters of the manga in AppHelper.currentManga to download, then saves
 * the choice and closes with RESULT_OK. onCreate sets the locale, layout and chapter list, and
 * restores the manga from the "CurrentManga" preferences when the static field is empty. The names
 * of the ticked chapters collect in listChecked, which is handed to ChapterAdap and rewritten by
 * the check-all box. On the download action, each chapter's downloadStatus is set from
 * listChecked, the manga name moves to the front of the "DOWNLOAD" preference list, and
 * MangaJsonStore saves the metadata. Chapters at status 2 are never changed.
 */
package man.appworld.th.activity;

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
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.module.MangaInfo;
import man.appworld.R;
import man.appworld.th.adapter.ChapterAdap;

import app.core.MangaJsonStore;

public class AddDownload extends AppCompatActivity {

    /**
     * Read once, when the activity is constructed. It is null if the static field was not set, and
     * onRestoreData then fills it.
     */
    private MangaInfo manga = AppHelper.currentManga;
    private RecyclerView lstChapters;
    /**
     * Stays -1 and is passed to the adapter as its selected position.
     */
    private int  selected_position = -1;
    /**
     * Names of the chapters chosen for download. Only membership, not order, decides the status
     * written when the download action runs.
     */
    private List<String> listChecked =  new ArrayList<>();
    private ChapterAdap chapterAdap;
    private CheckBox cbxCheckAll;

    public AddDownload() {

    }


    private void initPage()
    {
        cbxCheckAll = findViewById(R.id.cbxCheckAll);
        lstChapters = findViewById(R.id.lstChapters);

        // This is set before the listener below is attached, so the initial tick does not run it.
        cbxCheckAll.setChecked(true);

        cbxCheckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Unchecking rebuilds the list from status-2 chapters only. Checking appends every
                // name without clearing first, so a name can appear twice. The contains test in
                // onOptionsItemSelected gives the same result either way.
                if(!isChecked)
                {
                    listChecked.clear();
                }

                for(MangaInfo.ChapterInfo item : manga.chapterList)
                {
                    if(item.downloadStatus == 2 || isChecked)
                        listChecked.add(item.name);
                }

                chapterAdap.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme has to be applied before setContentView inflates the layout.
        AppHelper.applyThemeById(this,AppHelper.getInstance().getThemeIndex(this));

        // With no source code in memory, the value saved under "MANGA-SOURCE" is used, lowercased.
        if(AppHelper.currentSourceCode == null)
        {
            SharedPreferences pref = getSharedPreferences("RootInfo",0);
            String source = pref.getString("MANGA-SOURCE", "").toLowerCase();

            AppHelper.setLocale(getApplicationContext(),source);
            AppHelper.currentSourceCode = source;
        }

        setContentView(R.layout.activity_add_download);

        try
        {
            // Any failure to read or set the orientation is only logged.
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));

        }catch (Throwable ex)
        {
            ex.printStackTrace();
        }

        initPage();

        // Restores only when the system passed saved state. On a fresh start with no manga, the
        // loop below throws and the activity finishes.
        if(manga == null)
            onRestoreData(savedInstanceState);

        try {

            // Pre-marks every chapter before the first isRead one with status 1, unless it
            // already has status 2. If no chapter is current, all of them are marked.
            for(MangaInfo.ChapterInfo item : manga.chapterList)
            {
                if(item.isRead)
                    break;
                if(item.downloadStatus != 2)
                    item.downloadStatus = 1;
            }

            chapterAdap = new ChapterAdap(this,manga,listChecked,selected_position);
            lstChapters.setAdapter(chapterAdap);
            lstChapters.setLayoutManager(new LinearLayoutManager(this));
            lstChapters.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
            lstChapters.addItemDecoration(new VerticalSpaceItemDecorator(2));
        }
        catch (Throwable ex)
        {
            // Any failure in this block, including a manga that is still null, closes the activity
            // before the action bar is touched.
            ex.printStackTrace();
            finish();
            return;
        }

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle(AppHelper.getStringRes(R.string.main_download_title));


    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_download,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId())
        {
            case R.id.action_download:

                // Each chapter not at status 2 gets 1 if its name is in listChecked and 0
                // otherwise. This replaces the pre-marking done in onCreate.
                manga.isDownloading = true;

                for(MangaInfo.ChapterInfo chap : manga.chapterList)
                    if(chap.downloadStatus != 2)
                        chap.downloadStatus = listChecked.contains(chap.name) ? 1 : 0;

                //save manga metadata
                ArrayList<String> arrManga = AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
                // Removing and then inserting at 0 keeps one entry per name and moves this manga
                // to the front: ["A","B","C"] with "B" becomes ["B","A","C"].
                arrManga.remove(manga.name);

                arrManga.add(0,manga.name);

                AppHelper.getInstance().getPrefs(this).putStringList("DOWNLOAD",arrManga);
                MangaJsonStore.saveManga(manga);



                // The Intent is empty, so the caller learns only that the result was RESULT_OK.
                setResult(RESULT_OK,new Intent());
                finish();
                return true;

            case android.R.id.home:


                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onRestoreData(Bundle savedInstanceState)
    {
        // Reads back the serialized manga that onSaveInstanceState wrote to preferences, not to
        // the Bundle.
        if(savedInstanceState != null && manga == null) {

            SharedPreferences pref = getSharedPreferences("CurrentManga",0);
            String cache = pref.getString("MangaInfo","");

            manga = MangaJsonStore.parseManga(cache) ;
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        //scroll to current chapter pos
        lstChapters.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // The listener removes itself on its first layout change, so the scroll runs once,
                // after the list is laid out. Each resume adds a new one.
                lstChapters.removeOnLayoutChangeListener(this);
                if (manga == null) return;

                // pos ends as the 1-based index of the current chapter, or as count if none is
                // current. For a current chapter at index 3, pos is 4 and the list scrolls to 3.
                // The check skips the scroll only when no chapter is current.
                int pos = 0;
                boolean found = false;
                for (MangaInfo.ChapterInfo item : manga.chapterList)
                {
                    pos ++;
                    if (item.isRead) {
                         found = true;
                         break;
                    }

                }
                if (found) {
                    int first_pos = pos - 1;
                    lstChapters.smoothScrollToPosition(first_pos);


                }
            }
        });

        if(chapterAdap!= null)
            chapterAdap.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The manga goes to SharedPreferences rather than to outState, and apply() writes it in
        // the background.
        String cache = MangaJsonStore.serializeManga(manga);

        getSharedPreferences("CurrentManga",0)
                .edit().putString("MangaInfo", cache)
                .apply();

    }




}
