/*
 * Shows the manga written by one author in a paged, scrolling list, loading one page at a time on
 * a background thread. onCreate reads the author link from the Intent and queues page 1. Each
 * SearchTask tries a remote JSON listing first and falls back to parsing the author's HTML page,
 * dropping entries whose link is already listed. It then hands the new entries to showData on the
 * UI thread. The fields iPage, iPageCount and loadingMore are shared by the scroll listener, the
 * worker thread and showData, and together they decide whether another page is requested.
 */
package man.appworld.ar.activity;

import man.appworld.R;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.ar.adapter.MangaAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.AdManager;
import app.core.MangaArabSource;
import app.core.MangaJsonStore;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class SearchByAuthor extends AppCompatActivity
{
    /**
     * Set while a page request is queued or running. The scroll listener starts no new request
     * until showData clears it.
     */
    private boolean loadingMore;
    private ArrayList<MangaInfo> arrManga;
    private RecyclerView mangaListView;
    private MangaAdap mangaAdapter;
    /**
     * iPage is the page most recently requested. iPageCount is the highest page known to exist.
     * Paging goes on only while iPageCount > iPage.
     */
    private int iPageCount=1, iPage=1;
    /**
     * Author link from the "AuthorLink" extra. It is the first argument of every SearchTask.
     */
    private String strURL = "";
    /**
     * A single worker thread, so page requests run one at a time in the order they were queued.
     */
    private Executor searchExecutor = Executors.newSingleThreadExecutor();

    private class SearchTask implements Runnable {
        /**
         * Weak, so a queued task does not keep a finished activity in memory. It stays null when
         * the task is built with a null activity.
         */
        private WeakReference<SearchByAuthor> activityRef;
        private String[] urlArgs;

        /**
         * url[0] is the author link and url[1] the formatted page suffix. Returns only entries
         * whose link is not already shown, or null when the page could not be fetched.
         */
        private List<MangaInfo> fetchList(String... url) {
            // Try the remote listing first, then fall back to parsing the page itself
            try {
                if(AppHelper.useHomeHost){
                    // The link and page suffix are joined with ";", spaces are encoded, and the
                    // result goes into HOME_VIEW_URL together with the source name and iPage. The
                    // call has a 20 second timeout.
                    String tar = AppHelper.joinStrings(";", url);
                    tar = AppHelper.urlEncodeSpaces(tar);
                    String resp = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.HOME_VIEW_URL, "MangaArab",tar, activityRef.get().iPage), 20000);
                    if(resp != null && !resp.isEmpty()) {
                        List<MangaInfo> list = MangaJsonStore.parseMangaList(resp);
                        // A non-empty remote page always allows one more page. For example, 10
                        // entries on page 3 set iPageCount to 4, so the next scroll to the end
                        // asks for page 4. An empty page sets it to 3, which ends paging.
                        if (list.size() > 0)
                            activityRef.get().iPageCount = activityRef.get().iPage+1;
                        else
                            activityRef.get().iPageCount = activityRef.get().iPage;
                        // Any non-empty response returns here, even with no entries. The HTML
                        // parse below runs only when useHomeHost is off, the response is null or
                        // empty, or the call throws.
                        List<MangaInfo> fresh = new ArrayList<>();
                        // Keeps an entry only if its link is in neither the shown list nor the
                        // entries already kept. If every entry is a duplicate, fresh is empty and
                        // showData treats the page as the last one.
                        for (MangaInfo m : list) {
                            boolean seen = false;
                            for (MangaInfo m1 : activityRef.get().arrManga)
                                if (m1.link.contentEquals(m.link)) { seen = true; break; }
                            for (MangaInfo m1 : fresh)
                                if (!seen && m1.link.contentEquals(m.link)) { seen = true; break; }
                            if (!seen) fresh.add(m);
                        }
                        return fresh;
                    }
                }
            } catch (Throwable e){
                e.printStackTrace();
            }
            List<MangaInfo> results = new ArrayList<>();
            // Names in the "FAVORITES" list mark parsed entries as favorites by exact name match.
            List<String> arrFav =  AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            Document html = null;
            try
            {
                // The link and page suffix are passed to HtmlSource as one string, separated by
                // "|".
                String url1 = url[0] + "|" + url[1];
                HtmlSource htmlSource = new HtmlSource(url1);
                html = htmlSource.getDocumentFromFetch();
                // Only the first "pagination" block is read. Each numeric anchor text can only
                // raise iPageCount. For example, anchors "1", "2", "5", "Next" give 5, and the
                // non-numeric one is skipped.
                Elements elePage=html.body().getElementsByClass("pagination");
                if(elePage!=null)
                {
                    Element elePage1=elePage.first();
                    if(elePage1!=null)
                    {
                        Elements arrPageElement=elePage1.getElementsByTag("a");
                        if(arrPageElement!=null)
                        {
                            for (Element page:arrPageElement)
                            {
                                String pageText=page.text();
                                if(StringUtil.isNumeric(pageText)) {
                                    int iC = Integer.parseInt(pageText);
                                    if (activityRef.get().iPageCount < iC) activityRef.get().iPageCount = iC;
                                }

                            }
                        }
                    }
                }

                // An element missing from a block throws, which skips only that block. With a
                // single "details" element, views and chapter get the same text.
                Elements arrManga = html.getElementsByClass("mangacontainer");
                for (Element manga:arrManga)
                {
                    try
                    {
                    // The title element supplies both name and link. The first img supplies the
                    // cover, and the first and last "details" elements supply views and chapter.
                    Element eleTitle=manga.getElementsByClass("manga").first();
                    Node eleImg=manga.getElementsByTag("img").first();
                    Element eleView=manga.getElementsByClass("details").first();
                    Element eleChapter=manga.getElementsByClass("details").last();
                    String name=eleTitle.text().trim();
                    String link=eleTitle.attr("href");
                    String image =eleImg.attr("src");
                    String view =eleView.text().trim();
                    String chapter =eleChapter.text().trim();
                    MangaInfo mangaItem = new MangaInfo();
                    mangaItem.name = name;
                    mangaItem.link = link;
                    mangaItem.imgLink = image;
                    mangaItem.chapter = chapter;
                    mangaItem.views = view;
                    mangaItem.isFavorites=arrFav.contains(name);
                    // Despite its name, isNotExist is true when the link is already shown or
                    // already collected, and such an entry is skipped.
                    boolean isNotExist=false;
                    for(MangaInfo manga1:activityRef.get().arrManga)
                    {
                        if(manga1.link.contentEquals(mangaItem.link))
                        {
                            isNotExist=true;
                            break;
                        }
                    }
                    if(!isNotExist)
                    {
                        for(MangaInfo manga1:results)
                        {
                            if(manga1.link.contentEquals(mangaItem.link))
                            {
                                isNotExist=true;
                                break;
                            }
                        }
                        if(!isNotExist)
                        {
                            results.add(mangaItem);
                        }
                    }
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                }

            }
            catch (Throwable t)
            {
                t.printStackTrace();
                // Null is returned only when the fetch itself failed. If parsing fails after the
                // document arrived, the entries collected so far are returned.
                if (html == null)
                    return null;
            }
            return results;
        }
        private static void showResults(SearchByAuthor parent,List<MangaInfo> result)
        {
            parent.showData(result);
        }
        @Override
        public void run() {
            try {
                // No activity was given at construction, so there is nothing to report to.
                if (activityRef == null) return;
                // The activity is taken before the fetch. The result is posted to it only if it
                // still existed at that point.
                SearchByAuthor parent = activityRef.get();
                List<MangaInfo> retList = fetchList(urlArgs);
                // showData changes the adapter's list, so it must run on the UI thread.
                if (parent != null) parent.runOnUiThread(() -> showResults(parent, retList));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        private SearchTask(SearchByAuthor activityContext, String... params) {
            if(activityContext!=null)activityRef = new WeakReference<>(activityContext);
            urlArgs = params;
        }
    }
    /**
     * An empty page ends paging by setting iPageCount to iPage. A null page could not be fetched:
     * iPage steps back so the next scroll to the end asks for it again. loadingMore is cleared
     * last so the next scroll to the end can request another page.
     */
    private void showData(List<MangaInfo> result)
    {
        if (result == null)
        {
            if (iPage > 1) iPage--;
            if(getApplicationContext() != null) Toast.makeText(getApplicationContext(),"Failed to load manga!",Toast.LENGTH_SHORT).show();
        }
        else if (result.isEmpty())
        {
            iPageCount=iPage;
            if(getApplicationContext() != null) Toast.makeText(getApplicationContext(),"No manga found!",Toast.LENGTH_SHORT).show();
        }
        else arrManga.addAll(result);
        // The adapter's isLoading flag is cleared only once the last known page has been reached.
        // Otherwise it stays as it was.
        if(iPage>=iPageCount)mangaAdapter.isLoading=false;
        mangaAdapter.notifyDataSetChanged();
        loadingMore = false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout uses it.
        AppHelper.applyThemeById(this,AppHelper.getInstance().getThemeIndex(this));
        // Only runs while currentSourceCode is null, so the locale from the stored "MANGA-SOURCE"
        // value is applied once and then kept in that field.
        if(AppHelper.currentSourceCode == null) {
            SharedPreferences mPrefs = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
            String curMangaSource = mPrefs.getString("MANGA-SOURCE", "").toLowerCase();
            AppHelper.setLocale(getApplicationContext(), curMangaSource);
            AppHelper.currentSourceCode = curMangaSource;
        }
        setContentView(R.layout.list_search_by);
        try { setRequestedOrientation(AppHelper.getInstance().getScreenOrientation(this)); }catch(Throwable t){t.printStackTrace();}
        ActionBar actionBar=getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        Intent it=getIntent();
        String strName=it.getStringExtra("AuthorName");
        strURL=it.getStringExtra("AuthorLink");
        // The title is a string resource followed by the author name from the "AuthorName" extra.
        actionBar.setTitle(AppHelper.getStringRes(R.string.atuoWork)+" "+strName);
        iPage=1;
        iPageCount=1;
        // Set before page 1 is queued, so scroll events that arrive before the first result cannot
        // queue a second request.
        loadingMore=true;
        mangaListView=findViewById(R.id.lv);
        arrManga=new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = findViewById(R.id.activity_main_tooltipRelativeLayout);
        mangaAdapter=new MangaAdap(this,arrManga,-1, toolTipRelativeLayout);
        mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView1, int newState) {
                // Fires when the list cannot scroll further down and no request is pending. For
                // example, after page 1 sets iPageCount to 5, reaching the end raises iPage to 2
                // and queues the link with pageFormat filled with 2.
                if (!recyclerView1.canScrollVertically(1) && !loadingMore) {
                    if (iPageCount > iPage) {
                        loadingMore = true;
                        iPage++;
                        String link = strURL;
                        String linkPage = String.format(MangaArabSource.pageFormat, iPage);
                        searchExecutor.execute(new SearchTask(SearchByAuthor.this, link, linkPage));
                    }
                }
            }
        });

        AdManager.attach(SearchByAuthor.this,mangaListView, mangaAdapter);
        mangaListView.setLayoutManager(new LinearLayoutManager(this));
        mangaListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(SearchByAuthor.this,0));
        mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        String link = strURL;
        String linkPage = String.format(MangaArabSource.pageFormat, iPage);
        // The first request always asks for page 1. Later pages come only from the scroll
        // listener.
        searchExecutor.execute(new SearchTask(SearchByAuthor.this, link, linkPage));
    }
    @Override
    protected void onDestroy() {
        // After the ads are detached, the executor is shut down. That refuses new tasks but lets a
        // queued or running one finish. The cast holds because the field is created with
        // newSingleThreadExecutor.
        AdManager.detach(SearchByAuthor.this);
        ((ExecutorService) searchExecutor).shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id=item.getItemId();
        // The action bar's up button acts like the back button.
        if(id==android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        else return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater=this.getMenuInflater();
        // Inflating single_menu and returning true makes the menu show.
        menuInflater.inflate(R.menu.single_menu,menu);
        return true;
    }

}
