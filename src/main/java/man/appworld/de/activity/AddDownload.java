/*
 * Lets the user pick which chapters of the current manga to download, then queues them. The manga
 * comes from the static AppHelper.currentManga or, after the activity is recreated, from JSON that
 * onSaveInstanceState wrote to the "CurrentManga" preferences. listChecked holds the ticked
 * chapter names and is handed to ChapterAdap; the check-all handler edits it and then redraws. The
 * download action sets each chapter's downloadStatus from that list, moves the manga to the front
 * of the "DOWNLOAD" list, saves the manga through MangaJsonStore and returns RESULT_OK.
 */
package man.appworld.de.activity;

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
import man.appworld.de.adapter.ChapterAdap;
import man.appworld.module.MangaInfo;

public class AddDownload extends AppCompatActivity {
    /**
     * Read once when the activity object is built. It is null when the static was lost, and
     * onCreate then falls back to onRestoreData.
     */
    private MangaInfo manga= AppHelper.currentManga;
    /**
     * Passed to ChapterAdap as is; nothing in this class changes it from -1.
     */
    private int selected_position = -1;
    private RecyclerView lstChapters;
    private ChapterAdap chapterAdap;
    private CheckBox cbxCheckAll;
    /**
     * Chapter names, not chapter objects, so the download action matches chapters by name and
     * chapters with equal names share one ticked state.
     */
    private List<String> listChecked=new ArrayList<>();

    /**
     * Function to initialize some controls
     */
    private void initPage()
    {
        this.cbxCheckAll=findViewById(R.id.cbxCheckAll);
        this.lstChapters=findViewById(R.id.lstChapters);
        // Set before the listener is attached, so this first tick does not run the handler and
        // listChecked starts empty.
        this.cbxCheckAll.setChecked(true);
        this.cbxCheckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

               // Unchecking rebuilds the list with only downloaded chapters (status 2). Checking
               // appends every name without clearing, so a name can appear twice, which contains()
               // tolerates.
               if(!isChecked)
                   listChecked.clear();

                for(MangaInfo.ChapterInfo chapter:manga.chapterList) {
                    // When unchecking, only already downloaded chapters stay checked
                    if(chapter.downloadStatus!=2 && !isChecked)
                        continue;

                    listChecked.add(chapter.name);
                }

                // chapterAdap is only assigned later in onCreate, after initPage, so the handler
                // depends on that step having run before the user can touch the box.
                chapterAdap.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the views inflated below pick up the theme.
        AppHelper.applyThemeById(this, AppHelper.getInstance().getThemeIndex(this));

        // The static source code is lost when the process restarts. It is read back, lower-cased,
        // from the "RootInfo" preferences and also used to set the app locale.
        if(AppHelper.currentSourceCode==null)
        {
            SharedPreferences sharedPreferences=getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String source=sharedPreferences.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), source);
            AppHelper.currentSourceCode=source;
        }

        // initPage looks up cbxCheckAll and lstChapters next, so this layout must contain both.
        setContentView(R.layout.activity_begin);

        // A failure to set the orientation is only logged, and the screen still opens.
        try
        {
            setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this));
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        initPage();

        // onRestoreData only loads when a saved state exists, so a fresh start with no current
        // manga leaves it null.
        if(this.manga==null)
            onRestoreData(savedInstanceState);

        try
        {
            // Queues (status 1) every chapter before the first read one and leaves downloaded ones
            // at 2. If manga is still null, the exception is caught and the screen finishes.
            for(MangaInfo.ChapterInfo  chapter:manga.chapterList)
            {
                // For chapters [A, B, C(read), D], A and B become 1 unless they are already 2,
                // while C and D keep their status.
                if(chapter.isRead)
                {
                    break;
                }

                if(chapter.downloadStatus!=2) {
                    chapter.downloadStatus = 1;
                }
            }

            // The adapter is built after the status pass, and the same listChecked instance is
            // handed over that the check-all handler later edits.
            this.chapterAdap=new ChapterAdap(this, this.manga, listChecked, this.selected_position);
            this.lstChapters.setAdapter(this.chapterAdap);
            this.lstChapters.setLayoutManager(new LinearLayoutManager(this));
            this.lstChapters.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
            this.lstChapters.addItemDecoration(new VerticalSpaceItemDecorator(2));
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            finish();
            return;
        }

        // Enabling the up arrow routes a tap to the home case of onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(AppHelper.getStringRes(R.string.add_download));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs once, after the next layout, then removes itself. pos ends as the 1-based index of
        // the first read chapter, so pos-1 is its position: a read chapter at index 3 gives pos 4
        // and a scroll to 3. With no read chapter nothing scrolls.
        lstChapters.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                lstChapters.removeOnLayoutChangeListener(this);
                if(manga==null)
                    return;
                int pos=0;

                for(MangaInfo.ChapterInfo chapter:manga.chapterList)
                {
                    pos++;
                    if(chapter.isRead) {
                        break;
                    }
                }
                // The isRead test tells a real hit from a loop that ran to the end: with four
                // unread chapters pos is 4 and chapter 3 is unread, so nothing scrolls. An empty
                // list leaves pos at 0.
                if(pos>0 && manga.chapterList.get(pos-1).isRead)
                {
                    if(pos>0) pos -=1;

                    lstChapters.smoothScrollToPosition(pos);
                }
            }
        });

        // chapterAdap is null when onCreate bailed out before creating it; otherwise rows are
        // redrawn on every return to the screen.
        if(this.chapterAdap!=null)
            this.chapterAdap.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                AddDownload.this.onBackPressed();
                return true;
            case R.id.action_download:
                // Downloaded chapters (2) keep their status. Every other chapter becomes 1 if its
                // name is ticked and 0 if not, which undoes the queuing onCreate did for unticked
                // ones.
                manga.isDownloading=true;
                for(MangaInfo.ChapterInfo  chapter:manga.chapterList)
                {
                    if(chapter.downloadStatus==2)
                        continue;

                    chapter.downloadStatus=this.listChecked.contains(chapter.name) ? 1:0;
                }

                // Removing and then inserting at index 0 moves the name to the front: [X, M, Y]
                // becomes [M, X, Y], and a new name is simply prepended.
                ArrayList<String> listDownload=AppHelper.getInstance().getPrefs(this).getStringList("DOWNLOAD");
                listDownload.remove(manga.name);
                listDownload.add(0, manga.name);
                AppHelper.getInstance().getPrefs(this).putStringList("DOWNLOAD", listDownload);

                // Saved before the result is set, so the stored manga already holds the new
                // statuses when the screen closes.
                MangaJsonStore.saveManga(manga);

                setResult(RESULT_OK, new Intent());
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onRestoreData(Bundle savedInstanceState)
    {
        // Reads back what onSaveInstanceState wrote. If parsing yields null, the chapter loop in
        // onCreate throws and the screen finishes.
        if(savedInstanceState!=null && this.manga==null)
        {
            SharedPreferences sharedPreferences=getSharedPreferences("CurrentManga", Context.MODE_PRIVATE);
            String strMangaInfo=sharedPreferences.getString("MangaInfo", "");
            this.manga = MangaJsonStore.parseManga(strMangaInfo);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Kept in preferences rather than in outState, which is why the restore path reads
        // preferences and uses the Bundle only as a recreation signal.
        String strMangaInfo= MangaJsonStore.serializeManga(this.manga);

        getSharedPreferences("CurrentManga", Context.MODE_PRIVATE)
                .edit()
                .putString("MangaInfo", strMangaInfo)
                .apply();
    }

    /**
     * Function to inflate menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_download, menu);
        return true;
    }
}
