/*
 * Shows a paged list of manga taken from one of three site layouts, chosen by
 * MangaSiteScraper.homeTemplate ("9", "4", or any other value). onCreateView builds the first
 * listing URL from the saved sort setting and AppHelper's last search fields, then queues a
 * MangaLoadTask. Scrolling to the bottom queues the next page. Each task runs on a single worker
 * thread: it fetches through the JSON endpoint or by scraping HTML, raises or pins the fragment's
 * iPageCount as it goes, and posts the batch back to the UI thread, where showData appends it.
 * iPage, iPageCount, loadingMore and arrManga are read and written from both the worker and the UI
 * thread.
 */
package man.appworld.fr.activity;

import man.appworld.R;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.ShadowVerticalSpaceItemDecorator;
import man.appworld.VerticalSpaceItemDecorator;
import man.appworld.fr.adapter.MangaAdap;
import man.appworld.module.MangaInfo;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import app.core.ChapterFetcher;
import app.core.MangaSiteScraper;
import app.core.MangaJsonStore;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentHome extends Fragment {

  /**
   * Highest page known to exist; the scroll listener stops loading once iPage reaches it. It
   * starts at 1 and only fetchMangas changes it after the first load.
   */
  private int iPageCount = 1;
  /**
   * One-based current page. The default layout formats iPage - 1 into its URL, so page 1 becomes
   * offset 0 and page 3 becomes offset 2.
   */
  private int iPage = 1;
  private RecyclerView mangaListView;
  private ArrayList<MangaInfo> arrManga;
  private MangaAdap mangaAdapter;
  private Activity mActivity;
  /**
   * Blocks the scroll listener from queueing a second load while one is pending. It is set before
   * each load and cleared only in showData.
   */
  private boolean loadingMore;
  /**
   * Last listing URL. For template "9" it stays the index URL, and the page number travels as a
   * separate task argument.
   */
  private String strURL = "";
  private String mSortOrder = "";
  /**
   * The listing URL whose empty page last cleared the cookies and recreated the activity, until a
   * page with items clears it, so the same empty page does not do it again.
   */
  private static String cookiesClearedFor = "";
  /**
   * A single thread, so loads run one at a time in the order they were queued. onDestroy casts
   * this to ExecutorService, so it must stay one.
   */
  private Executor mainExecutor = Executors.newSingleThreadExecutor();

  /**
   * Runs on the UI thread. The adapter's loading flag is cleared when the last known page is
   * reached or the batch has 8 or fewer items. For example, an 8-item batch on page 2 of 5 still
   * clears it. An empty batch leaves the list unchanged but still refreshes it and re-enables
   * scrolling loads.
   */
  private void showData(final List<MangaInfo> result) {
    if (iPage >= iPageCount || result.size() <= 8) {
      mangaAdapter.isLoading = false;
    }
    loadingMore = false;
    if (!result.isEmpty()) {
      arrManga.addAll(result);
    }
    mangaAdapter.notifyDataSetChanged();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Section 1 is reported only when no search or filter field is set. The cast requires the host
    // activity to be Main.
    if (AppHelper.lastMangaId.isEmpty() && AppHelper.lastChapterId.isEmpty() && AppHelper.lastPageUrl.isEmpty()) {
      ((Main) activity).onSectionAttached(1);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_list, container, false);
    // Paging is reset on every view creation. loadingMore starts true so that scroll events before
    // the first batch arrives cannot queue page 2.
    iPage = 1;
    iPageCount = 1;
    loadingMore = true;
    mActivity = getActivity();
    // getActivity can be null here, so the app's current activity is used instead.
    if (mActivity == null) {
      mActivity = AppHelper.getInstance().getCurrentActivity();
    }

    mangaListView = rootView.findViewById(R.id.list);
    arrManga = new ArrayList<>();
    ToolTipRelativeLayout toolTipRelativeLayout = rootView
      .findViewById(R.id.activity_main_tooltipRelativeLayout);
    mangaAdapter = new MangaAdap(mActivity, arrManga, -1, toolTipRelativeLayout);
    mangaListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        // Direction 1 means downward. The listener acts only at the bottom of the list, with no
        // load pending, and while more pages are known to exist.
        if (!recyclerView.canScrollVertically(1)) {
          if (!loadingMore) {
            if (iPageCount > iPage) {
              loadingMore = true;
              iPage++;
              // Each template builds its next-page request the same way as the initial load.
              // Template "9" reuses strURL and passes the page separately, template "4" reformats
              // the search URL with the new page, and the default layout reformats with the
              // zero-based offset and appends the non-blank filters.
              if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("9")) {
                mainExecutor.execute(new MangaLoadTask(FragmentHome.this, strURL, String.valueOf(iPage)));
              } else if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("4")) {
                strURL = String.format(Locale.getDefault(), MangaSiteScraper.scantradSearchFormat, iPage, AppHelper.escapeUrlChars(AppHelper.lastTitle), AppHelper.lastMangaId, AppHelper.urlEncodeSpaces(AppHelper.lastAuthor),
                  AppHelper.lastChapterId, mSortOrder);
                mainExecutor.execute(new MangaLoadTask(FragmentHome.this, strURL));
              } else {
                strURL = String.format(Locale.getDefault(), MangaSiteScraper.bentomangaListFormat, mSortOrder, iPage - 1);
                if (!AppHelper.isBlank(AppHelper.lastTitle)) {
                  strURL += MangaSiteScraper.searchParam + AppHelper.escapeUrlChars(AppHelper.lastTitle);
                }
                if (!AppHelper.isBlank(AppHelper.lastMangaId)) {
                  strURL += MangaSiteScraper.categoriesParam + AppHelper.urlEncodeSpaces(AppHelper.lastMangaId);
                }
                if (!AppHelper.isBlank(AppHelper.lastChapterId)) {
                  strURL += MangaSiteScraper.statusParam + AppHelper.urlEncodeSpaces(AppHelper.lastChapterId);
                }
                mainExecutor.execute(new MangaLoadTask(FragmentHome.this, strURL));
              }
            }
          }
        }
      }
    });
    mangaListView.setAdapter(mangaAdapter);
    mangaListView.setLayoutManager(new LinearLayoutManager(getContext()));
    mangaListView.addItemDecoration(
      new ShadowVerticalSpaceItemDecorator(getContext(), 0));
    mangaListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

    // "MANGA_SORT" holds an index URL for template "9" and a sort order otherwise. A stored value
    // that is not in the current template's list, such as one left by a different template, is
    // replaced by the default and written back.
    SharedPreferences mangaInfoPrefs = mActivity.getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
    if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("9")) {
      strURL = mangaInfoPrefs.getString("MANGA_SORT", MangaSiteScraper.ninemangaIndexUrls[0]);
      if (!AppHelper.arrayContainsIgnoreCase(MangaSiteScraper.ninemangaIndexUrls, strURL)) {
        strURL = MangaSiteScraper.ninemangaIndexUrls[0];
        mangaInfoPrefs.edit().putString("MANGA_SORT", MangaSiteScraper.ninemangaIndexUrls[0]).apply();
      }
      // For this template, a lastMangaId that starts with "http" is used directly as the listing
      // URL instead of the saved index.
      if (AppHelper.lastMangaId.startsWith("http")) {
        strURL = AppHelper.lastMangaId;
      }
      mainExecutor.execute(new MangaLoadTask(FragmentHome.this, strURL, String.valueOf(iPage)));
    } else if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("4")) {
      mSortOrder = mangaInfoPrefs.getString("MANGA_SORT", MangaSiteScraper.scantradSortOrders[3]);
      if (!AppHelper.arrayContainsIgnoreCase(MangaSiteScraper.scantradSortOrders, mSortOrder)) {
        mSortOrder = MangaSiteScraper.scantradSortOrders[3];
        mangaInfoPrefs.edit().putString("MANGA_SORT", MangaSiteScraper.scantradSortOrders[3]).apply();
      }
      // The four AppHelper search fields fill the format in order: the escaped title, lastMangaId,
      // the space-encoded author, then lastChapterId, followed by the sort order.
      strURL = String.format(Locale.getDefault(), MangaSiteScraper.scantradSearchFormat, iPage, AppHelper.escapeUrlChars(AppHelper.lastTitle), AppHelper.lastMangaId, AppHelper.urlEncodeSpaces(AppHelper.lastAuthor),
        AppHelper.lastChapterId, mSortOrder);
      mainExecutor.execute(new MangaLoadTask(FragmentHome.this, strURL));
    } else {
      mSortOrder = mangaInfoPrefs.getString("MANGA_SORT", MangaSiteScraper.sortOrders[3]);
      if (!AppHelper.arrayContainsIgnoreCase(MangaSiteScraper.sortOrders, mSortOrder)) {
        mSortOrder = MangaSiteScraper.sortOrders[3];
        mangaInfoPrefs.edit().putString("MANGA_SORT", MangaSiteScraper.sortOrders[3]).apply();
      }
      strURL = String.format(Locale.getDefault(), MangaSiteScraper.bentomangaListFormat, mSortOrder, iPage - 1);

      // Each filter is appended only when non-blank. lastMangaId goes after categoriesParam and
      // lastChapterId after statusParam.
      if (!AppHelper.isBlank(AppHelper.lastTitle)) {
        strURL += MangaSiteScraper.searchParam + AppHelper.escapeUrlChars(AppHelper.lastTitle);
      }
      if (!AppHelper.isBlank(AppHelper.lastMangaId)) {
        strURL += MangaSiteScraper.categoriesParam + AppHelper.urlEncodeSpaces(AppHelper.lastMangaId);
      }
      if (!AppHelper.isBlank(AppHelper.lastChapterId)) {
        strURL += MangaSiteScraper.statusParam + AppHelper.urlEncodeSpaces(AppHelper.lastChapterId);
      }
      mainExecutor.execute(new MangaLoadTask(FragmentHome.this, strURL));
    }

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  public static FragmentHome newInstance() {
    return new FragmentHome();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  /**
   * shutdown stops the executor from accepting new tasks; a task that has already been queued
   * still runs.
   */
  @Override
  public void onDestroy() {
    ((ExecutorService) mainExecutor).shutdown();
    super.onDestroy();
  }

  /**
   * Inner class, so mActivity inside it refers to the enclosing fragment's field. The fragment
   * itself is reached through homeRef.
   */
  private class MangaLoadTask implements Runnable {

    private WeakReference<FragmentHome> homeRef;
    private String[] urls;

    /**
     * With a null fragment, homeRef stays null and run does nothing. urls holds one URL, or for
     * template "9" the URL followed by the page number as a string.
     */
    public MangaLoadTask(FragmentHome fg, String... u) {
      if (fg != null) {
        homeRef = new WeakReference< >(fg);
      }
      urls = u;
    }

    private void recreateActivity() {
      homeRef.get().mActivity.recreate();
    }

    private static void startLoading(FragmentHome fg) {
      fg.loadingMore = true;
    }

    private static void deliverResults(FragmentHome fg, List mangas) {
      fg.showData(mangas);
    }

    /**
     * First tries the JSON endpoint when useHomeHost is set. A null or empty reply, or any
     * exception, falls through to scraping the site directly.
     */
    private List<MangaInfo> fetchMangas(String... urls) {
      // Filled only by the scraping paths. On any failure it is returned as collected so far,
      // which is often empty.
      List<MangaInfo> mangas = new ArrayList<>();

      try {
        if (AppHelper.useHomeHost) {
          // The URLs are joined with ";", spaces are encoded, and the result is sent with the
          // current page and a 20000 ms timeout.
          String strCurrentURL = AppHelper.urlEncodeSpaces(AppHelper.joinStrings(";", urls));
          String strJSonResult = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.HOME_VIEW_URL, "MangaFrench", strCurrentURL, homeRef.get().iPage), 20000);
          if (strJSonResult != null && !strJSonResult.isEmpty()) {
            List<MangaInfo> parsedMangas = MangaJsonStore.parseMangaList(strJSonResult);
            // A non-empty page allows exactly one more. For example, results on page 3 set
            // iPageCount to 4, and an empty page 4 then pins it to 4, which stops scrolling loads.
            if (parsedMangas.size() > 0) {
              homeRef.get().iPageCount = homeRef.get().iPage + 1;
            } else {
              homeRef.get().iPageCount = homeRef.get().iPage;
            }
            return parsedMangas;
          }

        }
      } catch (Throwable e) {
        e.printStackTrace();
      }

      try {
        // Both lists are read once per fetch and matched against the exact scraped title.
        List<String> lstFavorites = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
        List<String> lstBlockedManga = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
        if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("9")) {
          // 100 is a provisional ceiling for this layout. The first empty page pins the count to
          // the current page.
          homeRef.get().iPageCount = 100;
          mangas = ChapterFetcher.parseListingPage(urls, homeRef.get().arrManga);
          if (mangas.size() == 0) {
            homeRef.get().iPageCount = homeRef.get().iPage;
          }
          return mangas;
        } else if (MangaSiteScraper.homeTemplate.equalsIgnoreCase("4")) {
          String strCurrentURL = urls[0];
          // If the first fetch holds no item containers, the page is fetched again through
          // getDocumentForScript, keyed on the same class name.
          Element elMangas = new HtmlSource(strCurrentURL).getDocumentFromFetch();
          if (elMangas.getElementsByClass("c-tabs-item__content").size() == 0) {
            elMangas = new HtmlSource(strCurrentURL).getDocumentForScript("c-tabs-item__content");
          }
          // Still no items: an empty list is returned. Cookies for the site hosts are cleared and
          // the activity is recreated on the UI thread, but only once for the same page, so a search
          // that rightly finds nothing shows an empty list instead of recreating it for ever.
          if (elMangas.getElementsByClass("c-tabs-item__content").size() == 0) {
            if (!strCurrentURL.equals(cookiesClearedFor)) {
              cookiesClearedFor = strCurrentURL;
              AppHelper.clearCookiesForUrls(MangaSiteScraper.mangaHosts);
              homeRef.get().mActivity.runOnUiThread(() -> recreateActivity());
            }
            return mangas;
          }
          // A page with items clears the marker, so a later empty reply for that URL can trigger
          // the reset again.
          cookiesClearedFor = "";

          // get last page
          Element pageNavi = elMangas.getElementsByClass("wp-pagenavi").first();
          // The last page is taken as the largest numeric link text in the pagination block. The
          // count is only ever raised, never lowered.
          if (pageNavi != null) {
            for (Element nav : pageNavi.getElementsByTag("a")) {
              String strNavPage = nav.text().trim();
              if (StringUtil.isNumeric(strNavPage)) {
                int iNavPage = Integer.parseInt(strNavPage);
                if (homeRef.get().iPageCount < iNavPage) {
                  homeRef.get().iPageCount = iNavPage;
                }
              }
            }
          }

          for (Element mangaHtml : elMangas.getElementsByClass("c-tabs-item__content")) {
            Element imageUrl = mangaHtml.getElementsByTag("img").first();
            Element mangaUrl = mangaHtml.getElementsByTag("a").first();
            Element mangaName = mangaHtml.getElementsByClass("post-content_item mg_author").first();
            if (mangaName != null) {
              mangaName = mangaName.getElementsByClass("summary-content").first();
            }
            Element mangaGenre = mangaHtml.getElementsByClass("post-content_item mg_genres").first();
            if (mangaGenre != null) {
              mangaGenre = mangaGenre.getElementsByClass("summary-content").first();
            }
            Element mangaStatus = mangaHtml.getElementsByClass("post-content_item mg_status").first();
            if (mangaStatus != null) {
              mangaStatus = mangaStatus.getElementsByClass("summary-content").first();
            }
            Element mangaRate = mangaHtml.getElementsByClass("score font-meta total_votes").first();
            Element mangaChapter = mangaHtml.getElementsByClass("font-meta chapter").first();
            Element mangaUpdate = mangaHtml.getElementsByClass("meta-item post-on").first();
            // Both title and link come from the item's first anchor. Relative links and images are
            // resolved against the site root, and data-src is preferred over src.
            String strManga = AppHelper.getElementAttr(mangaUrl, "title");
            String strURL = AppHelper.getElementAttr(mangaUrl, "href");
            strURL = AppHelper.resolveUrl(MangaSiteScraper.scantradRootUrl, strURL);
            String strImg = AppHelper.getElementAttr(imageUrl, "data-src");
            if (strImg.isEmpty()) {
              strImg = AppHelper.getElementAttr(imageUrl, "src");
            }
            strImg = AppHelper.resolveUrl(MangaSiteScraper.scantradRootUrl, strImg);
            String strAuthor = AppHelper.getElementText(mangaName, "");
            String strGenre = AppHelper.getElementText(mangaGenre, "");
            String strState = AppHelper.getElementText(mangaStatus, "");
            String strRate = AppHelper.getElementText(mangaRate, "") + "/5";
            String strChapter = AppHelper.getElementText(mangaChapter, "");
            // Only the text before the first space is kept, so "3 jours" becomes "3".
            String strUpdate = AppHelper.getElementText(mangaUpdate, "").replaceAll(" .*", "");

            // A blocked title skips the item before the adult check is made.
            if (lstBlockedManga.contains(strManga)) {
              continue;
            }
            // skip entries whose genres match the adult list unless adult content is enabled
            boolean isAdultContentEnabled = AppHelper.getInstance().isAdultContentEnabled(
              AppHelper.getInstance().getCurrentActivity());
            if (!isAdultContentEnabled) {
              // Genres are matched by substring, so a longer genre text that contains an adult
              // genre name is also filtered out. An empty genre text is never filtered.
              if (!strGenre.isEmpty()) {
                boolean hasAdult = false;
                for (String adultGenre : MangaSiteScraper.adultGenres) {
                  if (strGenre.contains(adultGenre)) {
                    hasAdult = true;
                    break;
                  }
                }
                if (hasAdult) {
                  continue;
                }
              }
            }
            MangaInfo infoManga = new MangaInfo();
            infoManga.name = strManga.trim();
            infoManga.link = strURL;
            infoManga.imgLink = strImg;
            infoManga.author = strAuthor;
            infoManga.genres = strGenre;
            infoManga.status = strState;
            infoManga.rate = strRate;
            infoManga.chapter = strChapter;
            infoManga.updateDate = strUpdate;
            infoManga.isFavorites = lstFavorites.contains(strManga);
            // isNew becomes true when the link is already in the displayed list or earlier in this
            // batch. In that case the entry is dropped and the first occurrence is kept.
            boolean isNew = false;
            for (MangaInfo mi : homeRef.get().arrManga) {
              if (mi.link.contentEquals(infoManga.link)) {
                isNew = true;
                break;
              }
            }
            if (!isNew) {
              for (MangaInfo mi : mangas) {
                if (mi.link.contentEquals(infoManga.link)) {
                  isNew = true;
                  break;
                }
              }
              if (!isNew) {
                mangas.add(infoManga);
              }
            }
          }
        } else {
          // Uses the same second-fetch fallback as template "4", but this layout has no cookie
          // reset.
          String strCurrentURL = urls[0];
          Element elMangas = new HtmlSource(strCurrentURL).getDocumentFromFetch();
          if (elMangas.getElementsByAttributeValueContaining("class", "mangas_content").size() == 0) {
            elMangas = new HtmlSource(strCurrentURL).getDocumentForScript("mangas_content");
          }

          Element pageNavi = elMangas.getElementsByClass("paginator").first();
          if (pageNavi != null) {
            // The maximum page is read from the paginator's data-max_limit attribute. The count is
            // only raised when that value is numeric and larger.
            String strMaxPage = AppHelper.getElementAttr(pageNavi, "data-max_limit");
            if (StringUtil.isNumeric(strMaxPage)) {
              int iMaxPage = Integer.parseInt(strMaxPage);
              if (homeRef.get().iPageCount < iMaxPage) {
                homeRef.get().iPageCount = iMaxPage;
              }
            }
          }

          // If no element has this id, the call on null throws. The outer catch then returns
          // whatever was collected, which is an empty list.
          Element mangasContent = elMangas.getElementById("mangas_content");
          Elements mangaItems = mangasContent.getElementsByClass("manga");
          for (Element mangaHtml : mangaItems) {
            Element imageUrl = mangaHtml.getElementsByTag("img").first();
            Element mangaUrl = mangaHtml.getElementsByTag("a").first();
            Element mangaHeader = mangaHtml.getElementsByClass("manga_header").first();
            Element mangaRate = mangaHtml.getElementsByAttributeValue("data-icon", "avg_rate").first();
            Element mangaGenres = mangaHtml.getElementsByClass("component-manga-categories").first();
            Element mangaViews = mangaHtml.getElementsByAttributeValue("data-stats", "views").first();
            Element mangaSynopsis = mangaHtml.getElementsByClass("manga_synopsis").first();
            String strManga = AppHelper.getElementText(mangaHeader, "");
            String strURL = AppHelper.getElementAttr(mangaUrl, "href");
            strURL = AppHelper.resolveUrl(MangaSiteScraper.mainReferer, strURL);
            String strImg = AppHelper.getElementAttr(imageUrl, "data-src");
            if (strImg.isEmpty()) {
              strImg = AppHelper.getElementAttr(imageUrl, "src");
            }
            strImg = AppHelper.resolveUrl(MangaSiteScraper.mainReferer, strImg);
            String strGenre = AppHelper.getElementText(mangaGenres, "");
            String strRate = AppHelper.getElementText(mangaRate, "") + "/10";
            // Parentheses are removed from the view count, so "(1.2k)" becomes "1.2k".
            String strViews = AppHelper.getElementText(mangaViews, "").replaceAll("\\(|\\)", "");
            String strDesc = AppHelper.getElementText(mangaSynopsis, "");

            if (lstBlockedManga.contains(strManga)) {
              continue;
            }
            MangaInfo infoManga = new MangaInfo();
            infoManga.name = strManga.trim();
            infoManga.link = strURL;
            infoManga.imgLink = strImg;
            infoManga.genres = strGenre;
            infoManga.rate = strRate;
            infoManga.views = strViews;
            infoManga.desc = strDesc;
            infoManga.isFavorites = lstFavorites.contains(strManga);
            boolean isNew = false;
            for (MangaInfo mi : homeRef.get().arrManga) {
              if (mi.link.contentEquals(infoManga.link)) {
                isNew = true;
                break;
              }
            }
            if (!isNew) {
              for (MangaInfo mi : mangas) {
                if (mi.link.contentEquals(infoManga.link)) {
                  isNew = true;
                  break;
                }
              }
              if (!isNew) {
                mangas.add(infoManga);
              }
            }
          }
        }

      } catch (Throwable e) {
        e.printStackTrace();
      }

      return mangas;
    }

    @Override
    public void run() {
      // Order matters: loadingMore is set on the UI thread, the fetch runs on this worker thread,
      // and then the results are posted back. Delivery calls showData, which is the only place
      // loadingMore is cleared.
      try {
        if (homeRef != null) {
          final FragmentHome fg = homeRef.get();
          if (fg != null) {
            fg.getActivity().runOnUiThread(() -> startLoading(fg));
          }
          List<MangaInfo> mangas = fetchMangas(urls);
          // Results are delivered only if the fragment was still reachable at the start, and they
          // are posted through the enclosing fragment's activity.
          if (fg != null && mActivity != null) {
            mActivity.runOnUiThread(() -> deliverResults(fg, mangas));
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
