/*
 * Scrapes several Turkish manga sites and merges them into one catalog, with manga details and
 * chapter images. Each host uses one of several page templates, and getSiteType picks the template
 * from the host. loadRemoteConfig rewrites the static host arrays, URLs and flags from a remote
 * KEY:value file, and every other method reads those fields. loadMangaList fills the shared
 * AppHelper.mangaList, refreshMangaInfo fills a MangaInfo, and getPageImages lists a chapter's
 * images. Each of these checks shared internet storage first and may upload what it scraped.
 * Backup import, account sync and job scheduling keep stored data and background updates in step.
 */
package app.core;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.MyApplication;
import man.appworld.R;
import man.appworld.module.MangaInfo;
import man.appworld.tr.service.MangaJobService;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Turkish manga source: host configuration, manga lists, manga details and chapter images.
 */
public class MangaSource {

    /**
     * Single shared instance, created on the first getInstance call; every later call returns this
     * same object.
     */
    private static MangaSource instance;

    /**
     * Singleton factory — returns the singleton instance.
     */
    public static MangaSource getInstance() {
        if (instance == null) { instance = new MangaSource(); }
        return instance;
    }

    /**
     * Remote configuration file URL for this source.
     */
    public static final String configFileUrl = AppHelper.SETTING_CONFIG_URL + "turkish.tvt";

    /**
     * Genre keywords for adult content.
     */
    public static final List<String> adultGenres = Arrays.asList("Ecchi", "Smut", "Josei","Seinen","Yetişkin","Hentai","Mature","Smut","Nudity");

    /**
     * Remote host map file URL for this source.
     */
    public static final String mapConfigFileUrl = AppHelper.SETTING_DATA_URL +"map_turkish.tvt";

    /**
     * Resolves the site template for a URL by comparing its base URL against the host list.
     *
     * @param host the URL or host to resolve
     * @return the template of the matching host (defaultSiteType if no host matches)
     */
	  public static int getSiteType(String host){
        host = AppHelper.extractBaseUrl(host,baseUrl).replace("https", "http").replace("//www.","//");
        // The first matching index wins, and that index is read from hostTemplates, so hostUrls
        // and hostTemplates must stay aligned entry for entry after any config change.
        for (int i = 0;i < hostUrls.length;i++) {
            if(hostUrls[i].replace("https","http").replace("//www.","//").equalsIgnoreCase(host)) {
                return hostTemplates[i];
            }
        }
        // Unknown hosts fall back to defaultSiteType, which starts as template 1, the cookie-based
        // branch in refreshMangaInfo.
        return defaultSiteType;
    }

    // URLs of the first host; replaced by the second host's URLs when useDefaultHosts is set
    public static String directoryUrlFormat = "https://puzzmos.com/directory?type=paging&genre=%s&status=%s";

    /**
     * Sorting suffix that follows directoryUrlFormat; it ends with an empty page parameter, so a
     * number appended to the end fills it. loadRemoteConfig swaps it for sortUrlFormat when
     * useDefaultHosts is true.
     */
    public static String sortingUrlFormat = "&sorting=%s&sorting-type=%s&Sayfa=";

    /**
     * Like the other first-host URLs around it, reassigned by loadRemoteConfig, either to its
     * second-host counterpart or through the HOST_URL_CHANGE rewrite.
     */
    public static String popoverUrl = "https://puzzmos.com/popover";

    public static  String wwwBaseUrl = "http://www.puzzmos.com/";

    /**
     * Fallback passed to AppHelper.extractBaseUrl by getSiteType and the scraping methods, and the
     * key under which loadRemoteConfig stores the USER_AGENT value.
     */
    public static  String baseUrl = "https://puzzmos.com/";

    public static String textListUrl       = "https://puzzmos.com/directory?type=text";

    public static  String siteUrl = "https://puzzmos.com/";

    public static  String authorSearchUrl  = "https://puzzmos.com/directory?author=";

    /**
     * Pattern of the host part that HOST_URL_CHANGE replaces.
     */
    public static String oldHostPattern    = "(http|https):\\/\\/([\\w\\d\\.-]|:\\/\\/)+";

    /**
     * Overwritten by a HOST_URL_CHANGE line, which also substitutes it at once for the first
     * oldHostPattern match in each first-host URL and in updatedListUrlFormat.
     */
    public static String newHostUrl        = "https://manga-tr.com";

    // URLs of the second host
    public static String listUrlFormat     = "https://manga-tr.com/manga-list.html?listType=pagination&group=&artist=&author=&name=&tur=%s&ceviri=%s";

    /**
     * Second-host counterpart of sortingUrlFormat, copied over it when useDefaultHosts is true.
     */
    public static String sortUrlFormat     = "&sort=%s&sort_type=%s&page=";

    public static  String popUrl = "https://manga-tr.com/app/manga/controllers/cont.pop.php";

    public static  String uploadBaseUrl = "https://upload.manga-tr.com";

    /**
     * Also the prefix loadMangaList puts in front of relative links on template-1 list pages, and
     * the value baseUrl takes when useDefaultHosts is true.
     */
    public static String siteRootUrl   = "https://manga-tr.com/";

    public static String allAbcListUrl = "https://manga-tr.com/manga-list.html?listType=allABC";

    public static String rootUrl       = "https://manga-tr.com/";

    public static String authorListUrl = "https://manga-tr.com/manga-list.html?listType=pagination&author=";

    /**
     * Page-numbered update listing read by fetchPopularTitles, which fills %d with 1 to 4;
     * HOST_URL_CHANGE rewrites its host as well.
     */
    public static String updatedListUrlFormat = "https://manga-tr.com/manga-list.html?listType=pagination&sort=last_update&sort_type=DESC&page=%d";

    /**
     * Cookies added for hosts of template 1.
     */
    public static String mangaCookies         = "userId=YOUR_USER_ID;hash=YOUR_HASH";

    public static String emptyText         = "";

    /**
     * When true, the second host's URLs and lists replace the first host's.
     */
    public static boolean useDefaultHosts             = true;

    public static String emptyString       = "";

    public static int defaultCount         = 1;

    /**
     * Link read from the remote configuration.
     */
    public static String linkText          = "";

    /**
     * Manga source site URLs. Each entry defines one content source.
     */
    public static String[] hostUrls = new String[]{
            "https://puzzmos.com",
            "https://manga-tr.com",
            "https://mangadenizi.com",
            "http://manga-v2.mangavadisi.org",
            "http://mangawt.com",
            "https://www.epikmanga.com"
    };
    /**
     * Manga list page of each host.
     */
    public static String[] listLinks = new String[]{
            "https://puzzmos.com/directory?type=text",
            "https://manga-tr.com/manga-list.html?listType=allABC",
            "https://mangadenizi.com/changeMangaList?type=text",
            "http://manga-v2.mangavadisi.org/changeMangaList?type=text",
            "http://mangawt.com/changeMangaList?type=text",
            "https://www.epikmanga.com/seri-listesi?type=text"
    };
    /**
     * Page template of each host.
     */
    public static int[] hostTemplates = new int[]{0,1,2,2,2,3};
    /**
     * Template used for hosts that are not in the host list.
     */
    public static int defaultSiteType  = 1;
    public static String emptyValue        = "";
    /**
     * statusNames and statusValues are replaced together by their Alt arrays when useDefaultHosts
     * is true; each of these pairs has three entries.
     */
    public static String[] statusNames = new String[]{"Tamamlanmış","Devam Ediyor","Durdurulmuş"};
    public static String[] statusValues = new String[]{"Tamamland%C4%B1","Devam%2520Ediyor","Durduruldu"};
    /**
     * Genre labels for the first host, replaced by the different set in genreNamesAlt when
     * useDefaultHosts is true.
     */
    public static String[] genreNames = new String[]{"Aksiyon","Askeri","Bilim Kurgu","Büyü","Cinsiyet Değişimi","Doğa Üstü","Doujinshi","Dövüş Sanatları","Dram","Ecchi","Fantezi","Fantastik","Gerilim","Gizem","Günlük Yaşam","Harem","Josei","Komedi","Korku","Macera","Müzik","Okul Hayatı","One Shot","Oyun","Parodi","Polisiye","Psikolojik","Robotlar","Romantizm","Samuray","Seinen","Shoujo","Shoujo Ai","Shounen","Shounen Ai","Smut","Spor","Süper Güçler","Şeytanlar","Tarihi","Trajedi","Uzay","Vampir","Webtoon","Yaoi","Yuri","Yetişkin"};
    public static String[] sortNames = new String[]{"name","views","lastUpdate"};
    /**
     * The Alt arrays are the second host's lists; loadRemoteConfig copies these references over
     * the first-host fields, so afterwards both fields name the same array objects.
     */
    public static String[] statusNamesAlt = new String[]{"Tamamlanmış","Devam Ediyor","Durdurulmuş"};
    public static String[] statusValuesAlt = new String[]{"1","0","2"};
    public static String[] genreNamesAlt = new String[]{"4-Koma","Action","Adventure","Aliens","Art","Biography","Bishoujo","Bishounen","Comedy","Crime","Demons","Doujinshi","Drama","Ecchi","Fantasy","Gore","Harem","History","Horror","Isekai","Josei","Magic","Manhua","Manhwa","Martial","Mecha","Military","Miscellaneous","Monster","Musical","Mystery","Novel","Nudity","One-Shot","Romance","Psychological","Seinen","School","Sci-fi","Short","Shoujo","Shoujo-Ai","Shounen","Shounen-Ai","Slice of life","Supernatural","Space","Sports","Thriller","Tragedy","Türkçe Novel","Vampires","Violence","War","Webtoon","Western"};
    /**
     * Differs from sortNames only in its last entry, last_update instead of lastUpdate.
     */
    public static String[] sortNamesAlt = new String[]{"name","views","last_update"};

    /**
     * Clears all scheduled background jobs (Marshmallow+).
     *
     * @param context Android context
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void cancelJobs(Context context)
    {
        // Cancels every job this app has scheduled, including the one set up by scheduleUpdateJob;
        // the API-23 requirement comes from the class-based getSystemService call.
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.cancelAll();
    }

    /**
     * Fetches recently updated manga titles from the first four pages of the update listing.
     *
     * @return list of updated manga titles
     */
    public ArrayList<String> fetchPopularTitles()
    {
        // Titles are collected in page order, so entries from page 1 of the descending last_update
        // listing come first.
        ArrayList<String> titles = new ArrayList<>();
        // useHostUpdated is set from the USE_HOST_UPDATED line of the remote config. When it is
        // off, no request is made and the list comes back empty.
        if (!AppHelper.useHostUpdated ) { return titles; }
        // Pages 1 through 4 are requested, and the loop ends early at the first failure.
        int page = 1;
        while (page < 5)
        {
            try
            {
                // Locale.getDefault only affects how the integer page number is formatted into %d.
                HtmlSource htmlSource = new HtmlSource(String.format(Locale.getDefault(), updatedListUrlFormat, page));
                Document document = htmlSource.getDocumentFromFetch();
                // Only span elements with the thumbnail class count as entries; other elements
                // with that class are skipped.
                Elements elements = document.getElementsByClass("thumbnail");
                for (Element element : elements)
                {
                    if (element.tagName().equalsIgnoreCase("span"))
                    {
                        // If an entry lacks a media-body element or a link, first() returns null
                        // and the exception is caught below, which ends the scan but keeps the
                        // titles already gathered.
                        String title = element.getElementsByClass("media-body").first().getElementsByTag("a").first().ownText();
                        // A title that appears on two pages is added only once.
                        if (!titles.contains(title)) { titles.add(title); }
                    }
                }
                page++;
            }
            catch (Throwable ex)
            {
                // Any failure, including a network error, skips the remaining pages; the partial
                // list is still returned.
                ex.printStackTrace(); break;
            }

        }
        return titles;
    }

    /**
     * Fetches and populates manga details (description, chapters, genres, etc.)
     * from the manga's web page.
     * {@code loadScript=true} loads the page through script rendering and reads all chapter pages.
     */
    public void refreshMangaInfo(String mangaName, MangaInfo mangaInfo, String url, boolean loadScript)
    {
        // Returns at once when this object was loaded less than 10800000 ms (three hours) ago and
        // already has chapters; for example, a loadTime two hours old with 50 chapters makes no
        // request. A manga with no chapters is always fetched again.
        if (System.currentTimeMillis() - mangaInfo.loadTime < 10800000L && mangaInfo.chapterList.size() > 0) { return; }
        // Check shared internet storage first
        MangaInfo memoryManga = AppHelper.fetchMangaInfo("MangaTurkish",mangaName,getSiteType(url));
        // Only use the stored copy if its link belongs to a known host
        if (memoryManga != null && memoryManga.chapterList != null && memoryManga.chapterList.size() > 0 && AppHelper.matchesAnyDomain(hostUrls, memoryManga.link))
        {
            // Each field is copied only when the stored copy has a non-blank value, so a blank
            // remote field never erases a local one; isNew is cleared and the chapter list is
            // replaced as a whole.
            mangaInfo.desc        = AppHelper.isBlank(memoryManga.desc)        ? mangaInfo.desc        : memoryManga.desc;
            mangaInfo.rate        = AppHelper.isBlank(memoryManga.rate)        ? mangaInfo.rate        : memoryManga.rate;
            mangaInfo.views       = AppHelper.isBlank(memoryManga.views)       ? mangaInfo.views       : memoryManga.views;
            mangaInfo.genres      = AppHelper.isBlank(memoryManga.genres)      ? mangaInfo.genres      : memoryManga.genres;
            mangaInfo.author      = AppHelper.isBlank(memoryManga.author)      ? mangaInfo.author      : memoryManga.author;
            mangaInfo.imgLink     = AppHelper.isBlank(memoryManga.imgLink)     ? mangaInfo.imgLink     : memoryManga.imgLink;
            mangaInfo.link        = AppHelper.isBlank(memoryManga.link)        ? mangaInfo.link        : memoryManga.link;
            mangaInfo.isNew       = false;
            mangaInfo.updateDate  = AppHelper.isBlank(memoryManga.updateDate)  ? mangaInfo.updateDate  : memoryManga.updateDate;
            mangaInfo.status      = AppHelper.isBlank(memoryManga.status)      ? mangaInfo.status      : memoryManga.status;
            mangaInfo.chapter     = AppHelper.isBlank(memoryManga.chapter)     ? mangaInfo.chapter     : memoryManga.chapter;
            mangaInfo.chapterLink = AppHelper.isBlank(memoryManga.chapterLink) ? mangaInfo.chapterLink : memoryManga.chapterLink;
            // loadTime is taken from the stored copy, so the freshness check below measures the
            // age of that copy, not of this call.
            mangaInfo.loadTime    = memoryManga.loadTime;
            mangaInfo.chapterList.clear(); mangaInfo.chapterList.addAll(memoryManga.chapterList);
            // If data is still fresh relative to shared storage, return immediately
            if (System.currentTimeMillis() - memoryManga.loadTime < 10800000L)
            {
                // The local save happens only when no entry with this name exists yet, so an
                // existing stored entry is not overwritten from shared storage.
                if (!MangaJsonStore.hasManga(mangaName)) { MangaJsonStore.saveManga(mangaInfo); }
                return;
            }
            // Data is stale relative to shared storage — proceed with full fetch to refresh
        }
        // Working copies start from the current fields, which already include any stale
        // shared-storage values copied above; each scraper branch overwrites only what it finds,
        // and the rest is written back unchanged at the end.
        String mangaDesc = mangaInfo.desc, mangaRate = mangaInfo.rate, mangaViews = mangaInfo.views, mangaGenres = mangaInfo.genres;
        String mangaAuthor = mangaInfo.author, mangaCat = mangaInfo.category, mangaImgLink = mangaInfo.imgLink, mangaLink = url;
        String mangaUpdDate = mangaInfo.updateDate, mangaStatus = mangaInfo.status, mangaNote = mangaInfo.note;
        String chapterName = mangaInfo.chapter, chapterLink = mangaInfo.chapterLink;
        // Trimmed after the shared-storage lookup, so that lookup used the untrimmed name, while
        // the alternative-link map and the list matching below use the trimmed one.
        mangaName = mangaName.trim();
        // Collects freshly scraped chapters; it replaces mangaInfo.chapterList only if it is
        // non-empty, so a failed or empty scrape keeps the old list.
        List<MangaInfo.ChapterInfo> chapterList = new ArrayList<>();

        // Check shared internet storage for pre-cached details
        try {
            // useDetailHost comes from USE_DETAIL_HOST, and the fetch gives up after 20000 ms.
            // The result is used only when it has chapters; otherwise the page is scraped. This
            // path leaves loadTime unchanged.
            if (AppHelper.useDetailHost)
            {
                // The request carries the source name, the space-encoded current link and the
                // stored mangaInfo.name rather than the mangaName argument.
                String mangaDetailData = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.DETAIL_VIEW_URL, "MangaTurkish", AppHelper.urlEncodeSpaces(mangaInfo.link), mangaInfo.name), 20000);
                if (mangaDetailData != null && !mangaDetailData.isEmpty()) {
                    // The parsed result is dereferenced directly; any exception from it or from
                    // the fetch is caught below, and the method falls through to scraping.
                    MangaInfo memManga = MangaJsonStore.parseManga(mangaDetailData);
                    if (memManga.chapterList != null && memManga.chapterList.size() > 0)
                    {
                        mangaInfo.desc        = AppHelper.isBlank(memManga.desc)        ? mangaInfo.desc        : memManga.desc;
                        mangaInfo.rate        = AppHelper.isBlank(memManga.rate)        ? mangaInfo.rate        : memManga.rate;
                        mangaInfo.views       = AppHelper.isBlank(memManga.views)       ? mangaInfo.views       : memManga.views;
                        mangaInfo.genres      = AppHelper.isBlank(memManga.genres)      ? mangaInfo.genres      : memManga.genres;
                        mangaInfo.author      = AppHelper.isBlank(memManga.author)      ? mangaInfo.author      : memManga.author;
                        // Unlike the shared-storage copy above, this path also merges category and
                        // note.
                        mangaInfo.category    = AppHelper.isBlank(memManga.category)    ? mangaInfo.category    : memManga.category;
                        mangaInfo.imgLink     = AppHelper.isBlank(memManga.imgLink)     ? mangaInfo.imgLink     : memManga.imgLink;
                        mangaInfo.link        = AppHelper.isBlank(memManga.link)        ? mangaInfo.link        : memManga.link;
                        mangaInfo.isNew       = false;
                        mangaInfo.updateDate  = AppHelper.isBlank(memManga.updateDate)  ? mangaInfo.updateDate  : memManga.updateDate;
                        mangaInfo.status      = AppHelper.isBlank(memManga.status)      ? mangaInfo.status      : memManga.status;
                        mangaInfo.note        = AppHelper.isBlank(memManga.note)        ? mangaInfo.note        : memManga.note;
                        mangaInfo.chapter     = AppHelper.isBlank(memManga.chapter)     ? mangaInfo.chapter     : memManga.chapter;
                        mangaInfo.chapterLink = AppHelper.isBlank(memManga.chapterLink) ? mangaInfo.chapterLink : memManga.chapterLink;
                        mangaInfo.chapterList.clear(); mangaInfo.chapterList.addAll(memManga.chapterList);
                        if (!MangaJsonStore.hasManga(mangaName)) { MangaJsonStore.saveManga(mangaInfo); }
                        // Returning here skips scraping and the upload to shared storage.
                        return;
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            // Errors from the detail service are only logged; scraping continues with the fields
            // as they stand.
            ex.printStackTrace();
        }

        // Check for alternative link
        if (!AppHelper.isBlank(mangaName) && AppHelper.chapterNameMap.containsKey(mangaName))
        {
            // The map entry is an array of links. Only the last link is used, and it is resolved
            // against the host at the same position: for an array of two links, links[1] is
            // resolved against hostUrls[1].
            String[] links = AppHelper.chapterNameMap.get(mangaName);
            if (links != null && links.length > 0)
            {
                // Get alternative link
                mangaLink = links[links.length-1];
                // Array positions are paired with hostUrls entries, so an array longer than
                // hostUrls throws here and the exception reaches the caller, because no catch
                // surrounds this step.
                mangaLink = AppHelper.resolveUrl(hostUrls[links.length-1], mangaLink);
            }
        }

        // Only template-0 links are checked for reachability. An unreachable link is looked up by
        // name in the combined list, which is loaded first if empty; that load blocks and may take
        // minutes.
        if (getSiteType(mangaLink) == 0 && !AppHelper.isReachable(mangaLink))
        {
            if(AppHelper.mangaList.size() == 0) { loadMangaList(); }
            try
            {
                // Find the new link
                for (MangaInfo mangaItem : AppHelper.mangaList)
                {
                    // Name matching ignores case and stops at the first hit; if no entry matches,
                    // the unreachable link is kept.
                    if(mangaItem.name.equalsIgnoreCase(mangaName)) { mangaLink = mangaItem.link;break; }
                }
            }
            catch (Throwable ex)
            {
                ex.printStackTrace();
            }
        }

        // A null or empty link leaves mangaInfo with only what the shared-storage copy merged
        // earlier.
        if (mangaLink != null && !mangaLink.isEmpty())
        {
            int siteType =  getSiteType(mangaLink);
            // The value returned by AppHelper.extractBaseUrl resolves relative image and chapter
            // links and serves as the cookie-store key.
            String requestLink = AppHelper.extractBaseUrl(mangaLink,baseUrl);
            if (siteType == 0)
            {
                // Template 0 is fetched without script rendering; this branch has no catch, so a
                // missing element raises an exception that reaches the caller.
                HtmlSource htmlSource = new HtmlSource(mangaLink);
                Document document = htmlSource.getDocumentFromFetch();
                Element body = document.body();
                Element infoInner = body.getElementsByClass("thumbnail manga-cover").first();
                Element infoDiv = body.getElementsByClass("col-md-9").first();
                Element descEl = infoDiv.getElementsByTag("p").first();
                // The cover comes from the src of the thumbnail manga-cover element, resolved
                // against requestLink.
                mangaImgLink = AppHelper.resolveUrl(requestLink, infoInner.attr("src").trim());
                // Every occurrence of the heading word is removed before trimming.
                mangaDesc = descEl.text().replaceAll("Tanıtım", "").trim();
                if(AppHelper.isBlank(mangaNote)) { mangaNote = mangaLink.replaceAll(".*/", ""); }
                Element tableInfo = infoDiv.getElementsByTag("table").first();
                Elements tableRows = tableInfo.getElementsByTag("tr");
                // The info table has labels in its first row and values in its second, matched
                // column by column; a table with a single row is ignored.
                if (tableRows.size() > 1)
                {
                    Elements colNames = tableRows.get(0).getElementsByTag("td");
                    Elements colValues = tableRows.get(1).getElementsByTag("td");
                    for (int j = 0; j < colNames.size(); j++)
                    {
                        // colValues is indexed by the label index, so a value row shorter than the
                        // label row throws here.
                        String colName = colNames.get(j).text().trim(); String colValue = colValues.get(j).text().trim();
                        // Labels are matched by prefix, so a label with extra trailing text still
                        // matches; a later matching column overwrites an earlier one.
                        if (colName.startsWith("Yazar")) mangaAuthor = colValue;
                        if (colName.startsWith("Tür")) mangaGenres = colValue;
                    }
                }
                // Chapters come from the element with id bolumler; each row must have a link and
                // at least two cells.
                Element chapterDiv = document.getElementById("bolumler");
                Elements chapterRowArray = chapterDiv.getElementsByTag("tr");
                for (Element chapterRow : chapterRowArray)
                {
                    Element chapterNameEl = chapterRow.getElementsByTag("a").first();
                    String chapterText = chapterNameEl.text().trim();
                    String link = AppHelper.resolveUrl(requestLink, chapterNameEl.attr("href"));
                    Elements cols = chapterRow.getElementsByTag("td");
                    // The date is the row's second-to-last cell; the first row's date fills
                    // mangaUpdDate only when it is still empty.
                    String updDateStr = cols.get(cols.size() - 2).text();
                    if (mangaUpdDate.isEmpty()) {mangaUpdDate = updDateStr;}
                    // Add the object
                    MangaInfo.ChapterInfo chapterInfo = new MangaInfo.ChapterInfo();
                    chapterInfo.name = chapterText; chapterInfo.link = link; chapterInfo.updateDate = updDateStr;
                    chapterList.add(chapterInfo);
                }
            }
            // cookie-based hosts, optionally rendered by script with paged chapter lists
            else if (siteType == 1)
            {
                // Declared outside the try so the finally block can release its web view even when
                // parsing fails.
                HtmlSource htmlSource = null;
                try
                {
                    // Makes sure the cookie string stored for this host carries mangaCookies: if
                    // it lacks userId, a semicolon and mangaCookies are appended, so an empty
                    // entry becomes a leading semicolon followed by mangaCookies.
                    String cookie = AppHelper.cookieStore.get(requestLink);
                    if (cookie == null) { cookie = ""; }
                    if(!cookie.contains("userId")) { cookie += ";" + mangaCookies; }
                    AppHelper.cookieStore.put(requestLink, cookie);
                    // Apply the stored cookies for this host
                    AppHelper.restoreCookies(requestLink);
                    htmlSource = new HtmlSource(mangaLink,true);
                    // With loadScript, getDocumentForScript is given the marker text
                    // class="contents"; without it, a plain fetch is used.
                    Document document; if (loadScript) { document = htmlSource.getDocumentForScript("class=\"contents\""); } else { document = htmlSource.getDocumentFromFetch(); }
                    Element body = document.body();
                    // The cover, description and info tables come from the page body, with the
                    // info taken from the element with id tab1; if tab1 is missing, the later
                    // calls throw and the catch below logs it.
                    Element infoInner = body.getElementsByClass("thumbnail").first();
                    Element infoDiv = body.getElementById("tab1");
                    Element descEl = infoDiv.getElementsByClass("well").first();
                    Elements tableInfoArray = infoDiv.getElementsByTag("table");
                    // Every table under tab1 is read with the same label-row and value-row layout,
                    // so fields can come from different tables, and later tables overwrite earlier
                    // ones.
                    for (Element tableInfo : tableInfoArray)
                    {
                        Elements tableRows = tableInfo.getElementsByTag("tr");
                        if (tableRows.size() > 1)
                        {
                            Elements colNames = tableRows.get(0).getElementsByTag("td");
                            Elements colValues = tableRows.get(1).getElementsByTag("td");
                            for (int j = 0; j < colNames.size(); j++)
                            {
                                String colName = colNames.get(j).text().trim(); String colValue = colValues.get(j).text().trim();
                                if (colName.startsWith("Yazar(lar)")) mangaAuthor = colValue;
                                if (colName.startsWith("Tür(ler)")) mangaGenres = colValue;
                                if (colName.startsWith("Yayınlanma")) mangaStatus = colValue;
                                if (colName.startsWith("İçerik Türü")) mangaCat = colValue;
                            }
                        }
                    }
                    mangaImgLink = infoInner.attr("src");
                    // Spaces in the image path are percent-encoded before resolving; for example,
                    // covers/my title.jpg becomes covers/my%20title.jpg.
                    mangaImgLink = mangaImgLink.replaceAll(" ", "%20");
                    mangaImgLink = AppHelper.resolveUrl(requestLink, mangaImgLink);
                    if (descEl != null)
                    {
                        // Only the first occurrence of the heading word is removed, and everything
                        // from the Gönderen: label to the end is then cut off.
                        mangaDesc = descEl.text().replaceFirst("Tanıtım", "").trim();
                        mangaDesc = mangaDesc.replaceAll("Gönderen:.*", "").trim();
                    }
                    // Chapters are read only when loadScript is true; a plain fetch updates the
                    // details but leaves chapterList empty, so the previous chapter list is kept.
                    if (loadScript)
                    {
                        Element chapterDiv = body.getElementById("results");
                        // noChapters is true when the results element is missing, has no table, or
                        // its last table has no rows.
                        boolean noChapters = chapterDiv == null || chapterDiv.getElementsByTag("table").size() == 0 || chapterDiv.getElementsByTag("table").last().getElementsByTag("tr").size() == 0;
                        // fallbackWeb switches to the AppHelper.WEB_CONTENT_URL endpoint when
                        // chapters are missing and the page lacks the no-chapters notice; when the
                        // notice is shown, that notice text becomes the note instead.
                        boolean fallbackWeb = noChapters && !body.text().contains("Henüz Bölüm Eklenmemiş.");
                        // The endpoint receives the space-encoded link, mangaCookies, an empty
                        // script and the marker text, in that order.
                        if(fallbackWeb) { document = new HtmlSource(String.format(AppHelper.WEB_CONTENT_URL,AppHelper.urlEncodeSpaces(mangaLink),AppHelper.urlEncodeSpaces(mangaCookies),"",AppHelper.urlEncodeSpaces("class=\"contents\""))).getDocumentFromFetch(); body = document.body(); }
                        else if (noChapters) { mangaNote = "Henüz Bölüm Eklenmemiş."; }

                        // The page count comes from the data-page attribute of the last link in
                        // the first pagination1 element; a missing element or a non-numeric value
                        // leaves it at 1, so only the current page is read.
                        int lastPageNumber = 1;
                        try
                        {
                            // Number of the last page
                            lastPageNumber = Integer.valueOf(body.getElementsByClass("pagination1").first().getElementsByTag("a").last().attr("data-page"));
                        }
                        catch (Exception ex) { ex.printStackTrace(); lastPageNumber = 1; }
                        // Page 1 is the document already loaded. Each later page is reached by
                        // clicking the link with that data-page number, either through the
                        // endpoint or by running javascript in the same HtmlSource and waiting for
                        // the active marker, e.g. active">3< for page 3.
                        for (int i = 1;i <= lastPageNumber; i++)
                        {
                            if (i > 1)
                            {
                                if (fallbackWeb) { document = new HtmlSource(String.format(AppHelper.WEB_CONTENT_URL,AppHelper.urlEncodeSpaces(mangaLink),AppHelper.urlEncodeSpaces(mangaCookies),AppHelper.urlEncodeSpaces("document.querySelectorAll('[data-page=\"" + i + "\"]')[0].click();"),AppHelper.urlEncodeSpaces("data-page=\"" + i + "\""))).getDocumentFromFetch(); body = document.body(); }
                                else { htmlSource.resetUrl("javascript:document.querySelectorAll('[data-page=\"" + i + "\"]')[0].click();"); document = htmlSource.getDocumentForScript("active\">" + i + "<"); body = document.body(); }
                            }
                            // get the content on the current page
                            chapterDiv = body.getElementById("results");
                            // A page whose results have no table adds nothing but does not stop
                            // the loop.
                            if (chapterDiv != null && chapterDiv.getElementsByTag("table").size() != 0)
                            {
                                Element chapterTable = chapterDiv.getElementsByTag("table").last();
                                Elements chapterRowArray = chapterTable.getElementsByTag("tr");
                                for (Element chapterRow : chapterRowArray)
                                {
                                    // Rows without a link, such as a header row, are skipped.
                                    Element eltNameArray = chapterRow.getElementsByTag("a").first();
                                    if (eltNameArray != null)
                                    {
                                        String chapterText = eltNameArray.text().trim(); String link = AppHelper.resolveUrl(requestLink, eltNameArray.attr("href"));

                                        // Get the publication date
                                        Elements cols = chapterRow.getElementsByTag("td");
                                        // Here the date is the last cell, unlike the
                                        // second-to-last cell used by template 0.
                                        String updDateStr = cols.last().text();
                                        if (mangaUpdDate.isEmpty()) {mangaUpdDate = updDateStr;}

                                        // Add the object
                                        MangaInfo.ChapterInfo chapterInfo = new MangaInfo.ChapterInfo();
                                        chapterInfo.name = chapterText; chapterInfo.link = link; chapterInfo.updateDate = updDateStr;
                                        // Chapters are de-duplicated by exact link across all
                                        // pages, and the first occurrence is kept.
                                        boolean isExist = false;
                                        for (MangaInfo.ChapterInfo chapter: chapterList) { if (chapter.link.contentEquals(link)){ isExist = true; break; } }
                                        if (!isExist) { chapterList.add(chapterInfo); }
                                    }
                                }
                            }
                        }
                    }

                }
                catch (Throwable ex)
                {
                    // A failure in this branch is logged, and the method continues with whatever
                    // fields and chapters were gathered before it; these are written back and may
                    // be saved below.
                    ex.printStackTrace();
                }
                finally
                {
                    // Releasing the web view in finally covers both the normal path and the
                    // failing one.
                    if (htmlSource != null) { htmlSource.releaseWebView(); }
                }
            }
            else if (siteType == 3)
            {
                // In template 3, the description is every paragraph of the first col-md-12 joined
                // by spaces, and the other fields come from plain-text lines of the col-md-9
                // block.
                HtmlSource htmlSource = new HtmlSource(mangaLink);
                Document document = htmlSource.getDocumentFromFetch();
                Element body = document.body();
                Element infoInner = body.getElementsByClass("thumbnail manga-cover").first();
                Element infoDiv = body.getElementsByClass("col-md-12").first();
                mangaDesc = TextUtils.join(" ", infoDiv.getElementsByTag("p").eachText()).trim();
                Element detailDiv = body.getElementsByClass("col-md-9").first();
                mangaImgLink = AppHelper.resolveUrl(requestLink, infoInner.attr("src").trim());
                // The HTML is stripped to text and split on newlines, so a line containing a label
                // such as Yazar: yields the rest of that line, with the label removed, as the
                // value.
                String[] chapterInfoArray = AppHelper.stripHtml(detailDiv.html()).split("\n");
                for (String chapterInfo : chapterInfoArray)
                {
                    if (chapterInfo.contains("Türler:")) mangaGenres = chapterInfo.replace("Türler:", "").trim();
                    if (chapterInfo.contains("Yazar:")) mangaAuthor = chapterInfo.replace("Yazar:", "").trim();
                    if (chapterInfo.contains("Durum:")) mangaStatus = chapterInfo.replace("Durum:", "").trim();
                }
                //table info
                Element tableInfo = infoDiv.getElementsByTag("table").first();
                // The chapter table is the first table inside the description block, not the
                // details block; rows without a link are skipped, and the date is the last cell.
                Elements chapterRowArray = tableInfo.getElementsByTag("tr");
                for (Element chapterRow : chapterRowArray)
                {
                    Element chapterNameEl = chapterRow.getElementsByTag("a").first();
                    if(chapterNameEl == null) continue;
                    String chapterText = chapterNameEl.text().trim();
                    String link = AppHelper.resolveUrl(requestLink, chapterNameEl.attr("href"));
                    Elements cols = chapterRow.getElementsByTag("td");
                    String updDateStr = cols.last().text();
                    if (mangaUpdDate.isEmpty()) {mangaUpdDate = updDateStr;}
                    // Add the object
                    MangaInfo.ChapterInfo chapterInfo = new MangaInfo.ChapterInfo();
                    chapterInfo.name = chapterText; chapterInfo.link = link; chapterInfo.updateDate = updDateStr;
                    chapterList.add(chapterInfo);
                }
            }
            else
            {
                // Template 2 and every other template value without its own branch: a well
                // description, a dl-horizontal info list and chapter titles in chapter-title-rtl
                // elements. A missing dl-horizontal throws out of the method.
                HtmlSource htmlSource = new HtmlSource(mangaLink);
                Document document = htmlSource.getDocumentFromFetch();
                Element body = document.body();
                if(body.getElementsByClass("well").size() > 0) {
                    // The greedy .*: removes everything up to the last colon, and a leading
                    // Summary (seven characters) is dropped afterwards; for example, Summary A
                    // tale, which has no colon, becomes A tale.
                    mangaDesc = body.getElementsByClass("well").first().text().replaceFirst(".*:", "").trim();
                    mangaDesc = mangaDesc.startsWith("Summary") ? mangaDesc.substring(7).trim() : mangaDesc;
                }
                //table info
                Elements tableInfo = body.getElementsByClass("dl-horizontal").first().children();
                Element eleName;
                for (int i = 0; i < tableInfo.size(); i++)
                {
                    try
                    {
                        eleName = tableInfo.get(i);
                        if (!eleName.tagName().equalsIgnoreCase("dt")) continue;
                        String colName = eleName.text();
                        // Each field accepts two label forms, so the same parser reads pages
                        // labelled in either language.
                        if (colName.startsWith("Durum:") || colName.startsWith("Status")) { mangaStatus = tableInfo.get(i + 1).text().trim(); }
                        if (colName.startsWith("Yazar & Çizer:") || colName.startsWith("Author(s)")) { mangaAuthor = tableInfo.get(i + 1).text().trim(); }
                        if (colName.startsWith("Okuma") || colName.startsWith("Views")) { mangaViews = tableInfo.get(i + 1).text().trim(); }
                        if (colName.startsWith("Kategoriler:") || colName.startsWith("Categories")) { mangaGenres = tableInfo.get(i + 1).text().trim(); }
                    }
                    catch (Throwable ex)
                    {
                        ex.printStackTrace();
                    }
                }
                // Only the exact English words, ignoring case, are mapped to the app's localized
                // status strings; any other value is kept as scraped.
                if(mangaStatus.equalsIgnoreCase("Ongoing")) mangaStatus = AppHelper.getStringRes(R.string.status_ongoing);
                if(mangaStatus.equalsIgnoreCase("Completed")) mangaStatus = AppHelper.getStringRes(R.string.status_completed);
                // The cover is the first img-responsive element anywhere in the body.
                mangaImgLink = AppHelper.resolveUrl(requestLink, body.getElementsByClass("img-responsive").first().attr("src"));
                //list chapter
                Elements eltNameArray = document.getElementsByClass("chapter-title-rtl");
                Elements dateArray = body.getElementsByClass("date-chapter-title-rtl");
                Element cName;
                Element cDate;
                String updDate = "";
                // The overall update date is the first date element, whether or not it belongs to
                // the first name.
                if (dateArray.size() > 0) { mangaUpdDate = dateArray.first().text().trim(); }
                for (int j = 0; j < eltNameArray.size(); j++)
                {
                    cName = eltNameArray.get(j).getElementsByTag("a").first();
                    String chapterText = cName.ownText();
                    // ownText leaves out text inside the link's child elements, so only the link's
                    // own text becomes the name.
                    String addlink = cName.attr("href");
                    // Build correct URL
                    String link = AppHelper.resolveUrl(requestLink + "/manga/", addlink);
                    if (j < dateArray.size()) { cDate = dateArray.get(j); updDate = cDate.text().trim(); }
                    else { updDate = ""; }
                    // Add the object
                    MangaInfo.ChapterInfo chapterInfo = new MangaInfo.ChapterInfo();
                    chapterInfo.name = chapterText; chapterInfo.link = link; chapterInfo.updateDate = updDate;
                    // Add the new chapter into the list
                    chapterList.add(chapterInfo);
                }
            }

            if (chapterList.size() > 0)
            {
                mangaInfo.chapterList.clear();
                mangaInfo.chapterList.addAll(chapterList);
            }
            // Every gathered field is written back even when scraping found nothing; rate is never
            // scraped, so it keeps its previous value.
            mangaInfo.desc = mangaDesc; mangaInfo.rate = mangaRate; mangaInfo.views = mangaViews; mangaInfo.genres = mangaGenres;
            mangaInfo.author = mangaAuthor; mangaInfo.category = mangaCat; mangaInfo.imgLink = mangaImgLink; mangaInfo.link = mangaLink;
            mangaInfo.updateDate = mangaUpdDate; mangaInfo.status = mangaStatus; mangaInfo.note = mangaNote;
            // loadTime is set to now whether or not chapters were found, which starts a new
            // three-hour window for the early return at the top.
            mangaInfo.loadTime = System.currentTimeMillis();

            // Check if manga is completed based on status
            mangaInfo.isCompleted = AppHelper.matchesReservedLabel(mangaInfo.status);

            // Get first one
            if (mangaInfo.chapterList.size() > 0)
            {
                // The first list entry is treated as the latest chapter, and its date, when not
                // blank, overrides the page-level update date.
                chapterName = mangaInfo.chapterList.get(0).name; chapterLink = mangaInfo.chapterList.get(0).link;
                String chapterDate = mangaInfo.chapterList.get(0).updateDate;
                if (!AppHelper.isBlank(chapterDate)) { mangaInfo.updateDate = chapterDate; }
            }
            mangaInfo.chapter = chapterName; mangaInfo.chapterLink = chapterLink;

            // upload data to shared internet storage
            if (AppHelper.useInfoHost)
            {
                // useInfoHost comes from USE_INFO_HOST.
                String mangaInfoData = MangaJsonStore.serializeManga(mangaInfo);
                // The upload carries the trimmed name and the template of the final link.
                AppHelper.postDataInBackground("MangaTurkish",mangaName,siteType,mangaInfoData);
            }

            // save data
            if (!AppHelper.isBlank(mangaName) && chapterList.size() > 0)
            {
                // Saving needs a non-blank name and freshly scraped chapters, and happens only
                // when no stored entry exists; refreshing an existing stored manga is left to
                // callers such as refreshIfStale.
                if (!MangaJsonStore.hasManga(mangaName)) { MangaJsonStore.saveManga(mangaInfo); }
            }
        }
    }

    /**
     * Returns the HTML description text for a specific chapter.
     *
     * @param mangaName manga name
     * @param chapterName chapter name
     * @param chapLink chapter link
     * @return the chapter description HTML, or empty string if unavailable
     */
    public String getDescriptionHtml(String mangaName, String chapterName, String chapLink)
    {
        // Stays empty for templates other than 0, 1 and 3, and whenever any step fails.
        String htmlText = "";
        try
        {
            String link = AppHelper.extractBaseUrl(chapLink,baseUrl);
            int siteType =  getSiteType(chapLink);
            if ( siteType == 0 || siteType == 1 || siteType == 3 )
            {
                if (siteType == 1 )
                {
                    // Template 1 gets the same cookie preparation as in refreshMangaInfo before
                    // the fetch.
                    String cookie = AppHelper.cookieStore.get(link);
                    if (cookie == null) { cookie = ""; }
                    if(!cookie.contains("userId")) { cookie += ";" + mangaCookies; }
                    AppHelper.cookieStore.put(link, cookie);
                }
                HtmlSource htmlSource = new HtmlSource(chapLink);
                Document document = htmlSource.getDocumentFromFetch();
                Element body = document.body();
                // The description is the inner HTML of the element with id well; if there is none,
                // the null dereference is caught and an empty string is returned.
                Element infoDiv = body.getElementById("well");
                htmlText = infoDiv.html();
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        return  htmlText;
    }

    /**
     * Fetches all page images for a given chapter.
     *
     * @param mangaName manga name
     * @param chapName chapter name
     * @param chapLink chapter URL
     * @return list of image info objects (filename, URL, page number)
     */
    public List<MangaInfo.ImageInfo> getPageImages(String mangaName, String chapName, String chapLink)
    {
        // Check shared internet storage first
        List<MangaInfo.ImageInfo> imageUrls = AppHelper.fetchImageList("MangaTurkish",mangaName,chapName,chapLink);
        // A non-empty list from shared storage is returned as is, and nothing is scraped or
        // uploaded.
        if(imageUrls != null && imageUrls.size() > 0) { return imageUrls; }
        imageUrls = new ArrayList<>();
        // Page counter for the last branch; it advances only for kept images, so numbering there
        // has no gaps.
        int imagePageCount = 1;
        try
        {
            String link = AppHelper.extractBaseUrl(chapLink,baseUrl);
            int siteType =  getSiteType(chapLink);
            if (siteType == 0 || siteType == 1 || siteType == 3 )
            {
                //list images
                if (siteType == 1 )
                {
                    String cookie = AppHelper.cookieStore.get(link);
                    if (cookie == null) { cookie = ""; }
                    if(!cookie.contains("userId")) { cookie += ";" + mangaCookies; }
                    AppHelper.cookieStore.put(link, cookie);
                }
                String keys = AppHelper.cookieStore.get(link);
                String keyLink = chapLink.replaceAll(".*manga/","").replaceAll("/.*","");
                if (keys == null) { keys = ""; }
                // Every earlier entry of that form, for this manga or any other, is removed first,
                // so the string holds only one such entry and does not grow with each chapter.
                if (keys.contains("=webtoon;read_type=1;")) { keys = keys.replaceAll("\\;[^\\;]*=webtoon\\;read_type=1\\;",""); }
                keys += ";" + keyLink + "=webtoon;read_type=1;";
                AppHelper.cookieStore.put(link, keys);
                HtmlSource htmlSource = new HtmlSource(chapLink);
                Document document = htmlSource.getDocumentFromFetch();
                Element body = document.body();
                Element imageDiv = body.getElementsByClass("chapter-content").first();
                Elements imageElements = imageDiv.getElementsByTag("img");
                // imageCount rises before the skip test, so skipped images ending in .ico or
                // /468x.jpg leave gaps: if image 2 is skipped, the kept images are numbered 1, 3
                // and 4.
                int imageCount = 0;
                for (Element img : imageElements)
                {
                    imageCount++; String addlink = AppHelper.resolveUrl(link,img.attr("src"));
                    if(addlink.endsWith(".ico") || addlink.endsWith("/468x.jpg")) { continue; }
                    // Characters outside the listed class are removed from the file name,
                    // including spaces, so manga My Manga with chapter Ch 1 and image 3 gives
                    // MyManga/Ch1/3.jpg.
                    String imgName = (mangaName + "/" + chapName + "/" + imageCount + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+","");
                    // Add the object
                    MangaInfo.ImageInfo imageInfo = new MangaInfo.ImageInfo();
                    imageInfo.name = imgName;
                    imageInfo.link = addlink;
                    imageInfo.iNum = imageCount;
                    imageUrls.add(imageInfo);
                }
            }
            else
            {
                HtmlSource htmlSource = new HtmlSource(chapLink);
                Document document = htmlSource.getDocumentFromFetch();
                Element body = document.body();
                // This branch reads images from the element with id all; a page without it returns
                // an empty list.
                if(body.getElementById("all") != null)
                {
                    Elements imageElements = body.getElementById("all").getElementsByClass("img-responsive");
                    for (Element img : imageElements)
                    {
                        String imgName = (mangaName + "/" + chapName + "/" + imagePageCount + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+","");
                        // data-src is preferred, with src as the fallback; an image with neither,
                        // or with the one excluded file suffix, is skipped without using up a
                        // number.
                        String imgSrc = img.attr("data-src").trim();
                        if(imgSrc.isEmpty()) { imgSrc = img.attr("src").trim(); }
                        if(imgSrc.isEmpty() || imgSrc.endsWith("nontonanime.id.jpg")) { continue; }
                        // Image links are resolved against requestLink plus /manga/, the same base
                        // that refreshMangaInfo uses for this template's chapter links.
                        String addlink = AppHelper.resolveUrl(link + "/manga/",imgSrc);
                        // Add the object
                        MangaInfo.ImageInfo imageInfo = new MangaInfo.ImageInfo();
                        imageInfo.name = imgName; imageInfo.link = addlink.trim(); imageInfo.iNum = imagePageCount;
                        imageUrls.add(imageInfo);
                        imagePageCount++;
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            // A failure keeps whatever images were collected before it.
            ex.printStackTrace();
        }
        // upload data to shared internet storage
        if (AppHelper.useHost) {
            String imageListData = MangaJsonStore.serializeImageList(imageUrls);
            AppHelper.postDataAsync("MangaTurkish", mangaName, chapName, imageListData);
        }
        return imageUrls;
    }

    /**
     * Loads the combined manga list of all hosts, waiting first if another task is already loading it.
     * Uses the shared internet storage copy when enabled and removes blocked manga.
     *
     * @return the manga list
     */
    public List<MangaInfo> loadMangaList()
    {
        // The class lock lets only one thread at a time check and build the shared list; a caller
        // that arrives during a load waits on the lock and then finds the list filled.
        synchronized (MangaSource.class)
        {
        // wait while manga list is being loaded by another task
        if (AppHelper.mangaList.size() == 0 && AppHelper.mangaLoaded)
        {
            try
            {
                int count = 0;
                // Polls once a second, at most 120 times (120000 ms in 1000 ms steps), while
                // mangaLoaded stays set, then returns the list as it is, possibly still empty.
                while(count < 120000 && AppHelper.mangaLoaded) { Thread.sleep(1000L); count += 1000; }
                return AppHelper.mangaList;
            }
            catch (Throwable ex) { ex.printStackTrace(); }
        }
        if (AppHelper.mangaList.size() == 0)
        {
            // mangaLoaded marks a load in progress; both ways out of this block, the shared-list
            // return and the end of the method, clear it again.
            AppHelper.mangaLoaded = true;
            // Check if shared internet storage file has been updated to local storage
            try {
                if (AppHelper.useListHost)
                {
                    // Only the first list link is sent to the shared list service, and the reply
                    // is used only if it parses to at least one entry.
                    String mangaListData = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.MANGA_LIST_URL, "MangaTurkish", AppHelper.urlEncodeSpaces(listLinks[0])), 20000);
                    if (mangaListData != null && !mangaListData.isEmpty())
                    {
                        List<MangaInfo> mangaListTmp = MangaJsonStore.parseMangaList(mangaListData);
                        if (mangaListTmp != null && mangaListTmp.size() > 0)
                        {
                            // Remove duplicate using HashSet
                            Set<MangaInfo> setItems = new HashSet<MangaInfo>();
                            // The HashSet drops entries that are equal under MangaInfo's own
                            // equality and loses their order, which the name sort restores;
                            // compareTo is case-sensitive, so uppercase names sort before
                            // lowercase ones.
                            setItems.addAll(mangaListTmp);
                            AppHelper.mangaList.clear();
                            AppHelper.mangaList.addAll(setItems);
                            Collections.sort(AppHelper.mangaList, (s1, s2) -> { return s1.name.compareTo(s2.name);  });

                            // Filter blocked manga
                            List<String> lockTmp = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                            List<MangaInfo> mangaRemove = new ArrayList<MangaInfo>();
                            for (MangaInfo mangaInfo : AppHelper.mangaList) { if (lockTmp.contains(mangaInfo.name)) { mangaRemove.add(mangaInfo); } }
                            AppHelper.mangaList.removeAll(mangaRemove);

                            AppHelper.mangaLoaded = false;
                            return AppHelper.mangaList;
                        }
                    }
                }
            }
            catch (Throwable ex) { ex.printStackTrace(); }

            // Fetch from all hosts
            Map<String, List<MangaInfo>> mapDatas = Collections.synchronizedMap(new HashMap<String, List<MangaInfo>>());
            try
            {
                // Pool sizes come from AppHelper; the queue is unbounded, so extra host tasks wait
                // instead of being rejected.
                ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(AppHelper.CORE_POOL_SIZE, AppHelper.QUEUE_SIZE, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
                for(int i = 0;i < listLinks.length;i++)
                {
                    // index is copied into a final local for the anonymous task, which reads
                    // hostUrls, listLinks and hostTemplates at that same position, so the three
                    // arrays must have equal length.
                    final int index = i;
                    threadPoolExecutor.execute(new Runnable() {
                        @Override
                        public void run()
                        {
                            try
                            {
                                List<MangaInfo> mangaList = new ArrayList<MangaInfo>();
                                HtmlSource htmlSource;
                                Document document;
                                Element infoDiv;
                                String apiListUrl = hostUrls[index];
                                String listLink = listLinks[index];
                                // A blank list link gives an empty list for that host, which is
                                // still stored in the map.
                                if (!AppHelper.isBlank(listLink))
                                {
                                    htmlSource = new HtmlSource(listLink);
                                    document = htmlSource.getDocumentFromFetch();
                                    Element body = document.body();
                                    int siteType = hostTemplates[index];
                                    // The host's configured template, not the page content,
                                    // decides how the list page is parsed.
                                    switch (siteType)
                                    {
                                        case 1:
                                        {
                                            // Template 1: every link in the first row element is a
                                            // manga, and relative links are prefixed with
                                            // siteRootUrl.
                                            infoDiv = body.getElementsByClass("row").first();
                                            Elements mangaElements = infoDiv.getElementsByTag("a");
                                            for (Element urlElement : mangaElements)
                                            {
                                                MangaInfo mangaInfo = new MangaInfo();
                                                mangaInfo.name = urlElement.ownText().trim();
                                                mangaInfo.link = urlElement.attr("href");
                                                if (!mangaInfo.name.isEmpty() && mangaInfo.link != null && !mangaInfo.link.isEmpty())
                                                {
                                                    if (!mangaInfo.link.startsWith("http")) { mangaInfo.link = siteRootUrl + mangaInfo.link; }
                                                    mangaInfo.status = AppHelper.getStringRes(R.string.card_status);
                                                    // The status defaults to the card label and becomes
                                                    // completed when the link's grandparent has exactly
                                                    // the class manga-1.
                                                    if (urlElement.parent().parent().className().equalsIgnoreCase("manga-1")) { mangaInfo.status = AppHelper.getStringRes(R.string.status_completed); }
                                                    if (!AppHelper.isBlank(mangaInfo.name)) { mangaList.add(mangaInfo); }
                                                }
                                            }
                                            break;
                                        }
                                        // Template 2 and any value without its own case: links
                                        // inside manga-list elements, resolved against the host
                                        // plus /manga/.
                                        case 2:
                                        default:
                                        {
                                            Elements mangaElements = body.getElementsByClass("manga-list");
                                            for (Element eleText : mangaElements)
                                            {
                                                Elements textArray = eleText.getElementsByTag("a");
                                                for (Element urlElement : textArray)
                                                {
                                                    MangaInfo mangaInfo = new MangaInfo();
                                                    mangaInfo.name = urlElement.text().trim(); mangaInfo.link = urlElement.attr("href").trim();
                                                    mangaInfo.link = AppHelper.resolveUrl(apiListUrl + "/manga/", mangaInfo.link);
                                                    if (!AppHelper.isBlank(mangaInfo.name)) { mangaList.add(mangaInfo); }
                                                }
                                            }
                                            break;
                                        }
                                        case 3:
                                        {
                                            // Template 3: links inside elements whose id starts
                                            // with char-, resolved against the host URL.
                                            Elements mangaElements = body.getElementsByAttributeValueStarting("id", "char-");
                                            for (Element eleText : mangaElements)
                                            {
                                                Elements textArray = eleText.getElementsByTag("a");
                                                for (Element urlElement : textArray)
                                                {
                                                    MangaInfo mangaInfo = new MangaInfo();
                                                    mangaInfo.name = urlElement.text().trim(); mangaInfo.link = urlElement.attr("href").trim();
                                                    mangaInfo.link = AppHelper.resolveUrl(apiListUrl, mangaInfo.link);
                                                    if (!AppHelper.isBlank(mangaInfo.name)) { mangaList.add(mangaInfo); }
                                                }
                                            }
                                            break;
                                        }
                                        case 0:
                                        {
                                            // Template 0: each element with data-toggle mangapop
                                            // is one entry, and its manga-slug attribute is kept
                                            // as the note.
                                            Elements mangaElements = body.getElementsByAttributeValue("data-toggle", "mangapop");
                                            for (Element eleText : mangaElements)
                                            {
                                                MangaInfo mangaInfo = new MangaInfo();
                                                Element eltName = eleText.getElementsByTag("a").first();
                                                mangaInfo.name = eltName.text().trim(); mangaInfo.link = eltName.attr("href");
                                                mangaInfo.link = AppHelper.resolveUrl(apiListUrl, mangaInfo.link); mangaInfo.note = eleText.attr("manga-slug");
                                                if (!AppHelper.isBlank(mangaInfo.name) && !AppHelper.isBlank(mangaInfo.link) && !AppHelper.isBlank(mangaInfo.name)) {  mangaList.add(mangaInfo); }
                                            }
                                            break;
                                        }
                                    }
                                }
                                // Stored only after the whole page has been parsed, so an
                                // exception anywhere above discards all of that host's entries.
                                mapDatas.put(apiListUrl, mangaList);
                            }
                            catch (Throwable ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
                // shutdown lets queued tasks finish, and awaitTermination waits at most three
                // minutes; merging then proceeds with the hosts that have reported.
                threadPoolExecutor.shutdown();
                threadPoolExecutor.awaitTermination(3, TimeUnit.MINUTES);
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }

            // merge the lists, keeping only unique entries (by name)
            try
            {
                // Hosts are merged in hostUrls order, and a name already taken, compared ignoring
                // case, is skipped, so earlier hosts win: Abc from the first host hides abc from
                // the second.
                List<MangaInfo> mangaListTmp = new ArrayList<MangaInfo>();
                for (String host : hostUrls)
                {
                    if(mapDatas.containsKey(host))
                    {
                        List<MangaInfo> mangas = mapDatas.get(host);
                        for(MangaInfo manga : mangas)
                        {
                            // Entries missing a name or a link are dropped.
                            if(manga == null || AppHelper.isBlank(manga.name) || AppHelper.isBlank(manga.link)) { continue; }
                            boolean exist = false;
                            for(MangaInfo item : mangaListTmp) {  if(item.name.equalsIgnoreCase(manga.name)) { exist = true; break; } }
                            if(!exist) { mangaListTmp.add(manga); }
                        }
                    }
                }
                // The set and sort repeat the shared-list path above, giving the same
                // case-sensitive name order.
                Set<MangaInfo> setItems = new HashSet<MangaInfo>();
                setItems.addAll(mangaListTmp);
                AppHelper.mangaList.clear();
                AppHelper.mangaList.addAll(setItems);
                Collections.sort(AppHelper.mangaList, (s1, s2) -> { return s1.name.compareTo(s2.name);  });
            }
            catch(Throwable ex)
            {
                ex.printStackTrace();
            }

            try
            {
                // Filter blocked manga
                List<String> lockTmp = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                // The block filter is skipped for an empty list, and matching is exact.
                if(lockTmp.size() > 0)
                {
                    List<MangaInfo> mangaRemove = new ArrayList<MangaInfo>();
                    for(MangaInfo mangaInfo : AppHelper.mangaList) { if(lockTmp.contains(mangaInfo.name)) { mangaRemove.add(mangaInfo); } }
                    AppHelper.mangaList.removeAll(mangaRemove);
                }
            }
            catch(Throwable ex)
            {
                ex.printStackTrace();
            }
        }
        // Reached both after a full load and when the wait above ends in an exception; clearing
        // the flag ends the wait for later callers.
        AppHelper.mangaLoaded = false;
        return AppHelper.mangaList;
        }
    }

    // Get properties from the cloud
	 public void loadRemoteConfig()
    {
        // get data from the cloud
        String configData = AppHelper.fetchUrlWithTimeout(configFileUrl,5000);
        // Each line is a KEY:value pair, and each substring offset equals its key's length
        // including the colon; for example, USE_HOST: is nine characters. A null reply makes split
        // throw to the caller.
        String[] arrayConfig = configData.split("\n");
        for (String value : arrayConfig)
        {
            // Every line is tested against every key, so unknown keys are ignored and a repeated
            // key keeps its last value.
            if (value.startsWith("EXCEPT_LINK:")) { AppHelper.BLOCKED_HOSTS = value.substring(12); }
            if (value.startsWith("EXCEPT_TEXT:")) { AppHelper.TITLE_MARKER = value.substring(12); }
            if (value.startsWith("USER_AGENT:")) { AppHelper.putUserAgent(baseUrl,value.substring(11)); }
            if (value.startsWith("HOST_X_REQUEST:")) { AppHelper.EMPTY_TEXT = value.substring(15); }
            if (value.startsWith("STRING_CAPCHA:")) { AppHelper.CAPTCHA_PATH = value.substring(14); }
            if (value.startsWith("STRING_5SECOND:")) { AppHelper.CLOUDFLARE_MARKERS = value.substring(15); }
            if (value.startsWith("SWITCH_HOST:")) {
                // Only YES, in any case, turns this or any other flag on; any other value turns it
                // off.
                useDefaultHosts = value.substring(12).equalsIgnoreCase("YES");
                // The swap happens as soon as this line is read, so HOST_URL_CHANGE lines after it
                // rewrite the second-host values now held in these fields.
                directoryUrlFormat = useDefaultHosts ? listUrlFormat : directoryUrlFormat;
                sortingUrlFormat = useDefaultHosts ? sortUrlFormat : sortingUrlFormat ;
                popoverUrl = useDefaultHosts ? popUrl : popoverUrl;
                wwwBaseUrl = useDefaultHosts ? uploadBaseUrl : wwwBaseUrl;
                baseUrl = useDefaultHosts ? siteRootUrl : baseUrl;
                textListUrl = useDefaultHosts ? allAbcListUrl : textListUrl;
                siteUrl = useDefaultHosts ? rootUrl : siteUrl;
                authorSearchUrl = useDefaultHosts ? authorListUrl : authorSearchUrl;
                genreNames = useDefaultHosts ? genreNamesAlt : genreNames;
                sortNames = useDefaultHosts ? sortNamesAlt : sortNames;
                statusNames = useDefaultHosts ? statusNamesAlt : statusNames;
                statusValues = useDefaultHosts ? statusValuesAlt : statusValues;
            }
            if (value.startsWith("SHOW_SPLASH_ADS:")) { AppHelper.showSplashAds = value.substring(16).equalsIgnoreCase("YES"); }
            if (value.startsWith("HTTP_ACCEPT:")) { AppHelper.ACCEPT_HEADER = value.substring(12); }
            if (value.startsWith("HTTP_ACCEPT_LANGUAGE:")) { AppHelper.ACCEPT_ALL = value.substring(21); }
            // Because the colon is part of each prefix, USE_HOST: does not match a
            // USE_HOST_UPDATED: line.
            if (value.startsWith("USE_HOST:")) { AppHelper.useHost = value.substring(9).equalsIgnoreCase("YES"); }
            if (value.startsWith("USE_INFO_HOST:")) { AppHelper.useInfoHost = value.substring(14).equalsIgnoreCase("YES"); }
            if (value.startsWith("USE_HOST_UPDATED:")) { AppHelper.useHostUpdated = value.substring(17).equalsIgnoreCase("YES"); }
            // HOST_FORMAT_OLD must come before HOST_URL_CHANGE in the file to affect it, since the
            // rewrite runs when its own line is read.
            if (value.startsWith("HOST_FORMAT_OLD:")) { oldHostPattern = value.substring(16); }
            if (value.startsWith("HOST_URL_CHANGE:")) {
                newHostUrl = value.substring(16);
                directoryUrlFormat = directoryUrlFormat.replaceFirst(oldHostPattern,newHostUrl);
                popoverUrl = popoverUrl.replaceFirst(oldHostPattern,newHostUrl);
                wwwBaseUrl = wwwBaseUrl.replaceFirst(oldHostPattern,newHostUrl);
                baseUrl = baseUrl.replaceFirst(oldHostPattern,newHostUrl);
                textListUrl = textListUrl.replaceFirst(oldHostPattern,newHostUrl);
                siteUrl = siteUrl.replaceFirst(oldHostPattern,newHostUrl);
                authorSearchUrl = authorSearchUrl.replaceFirst(oldHostPattern,newHostUrl);
                updatedListUrlFormat = updatedListUrlFormat.replaceFirst(oldHostPattern,newHostUrl);
            }
            if (value.startsWith("USE_LIST_HOST:")) { AppHelper.useListHost = value.substring(14).equalsIgnoreCase("YES"); }
            if (value.startsWith("USE_HOST_REDIRECT:")) { AppHelper.useHostRedirect = value.substring(18).equalsIgnoreCase("YES"); }
            if (value.startsWith("USE_HOST_WEB:")) { AppHelper.useHostWeb = value.substring(13).equalsIgnoreCase("YES"); }
            if (value.startsWith("USE_HOME_HOST:")) { AppHelper.useHomeHost = value.substring(14).equalsIgnoreCase("YES"); }
            if (value.startsWith("USE_DETAIL_HOST:")) { AppHelper.useDetailHost = value.substring(16).equalsIgnoreCase("YES"); }
            if (value.startsWith("AUTO_SYNC:")) { AppHelper.autoSync = value.substring(10).equalsIgnoreCase("YES"); }
            // Host and link lists are split on semicolons and replace the arrays whole, so their
            // order sets the index pairing with hostTemplates that getSiteType and loadMangaList
            // rely on.
            if (value.startsWith("LIST_MANGA_HOST:")) { hostUrls = value.substring(16).split(";"); }
            if (value.startsWith("LIST_MANGA_LINK:")) { listLinks = value.substring(16).split(";"); }
            if (value.startsWith("LIST_MANGA_BLOCK:")) {
                // Names are added to the stored BLOCK list without duplicates and saved; this code
                // never removes a name, so one blocked remotely stays blocked locally after it
                // leaves the config.
                List<String> blockedNames = Arrays.asList(value.substring(17).split(";"));
                if(blockedNames.size() > 0) {
                    ArrayList<String> blockList = AppHelper.getInstance().getPrefs(AppHelper.getInstance().getCurrentActivity()).getStringList("BLOCK");
                    for(String blockedName : blockedNames) { if(!blockList.contains(blockedName)) { blockList.add(blockedName); } }
                    AppHelper.getInstance().getPrefs(AppHelper.getInstance().getCurrentActivity()).putStringList("BLOCK",blockList);
                }
            }
            if (value.startsWith("LIST_MANGA_TEMPLATE:")) {
                String[] arrayTmp = value.substring(20).split(";");
                // The array is assigned only after every entry has parsed, so one bad number, as
                // in 0;1;x, leaves the previous templates in place.
                try {  int[] arrayInt = new int[arrayTmp.length]; for(int i=0;i < arrayTmp.length;i++) { arrayInt[i] = Integer.parseInt(arrayTmp[i]); } hostTemplates = arrayInt; }
                catch (Throwable ex) { ex.printStackTrace(); }
            }
            if (value.startsWith("CONTAINS_TEXT:")) { AppHelper.HTML_END_MARKER = value.substring(14); }
            if (value.startsWith("UNCONTAINS_TEXT:")) { AppHelper.MOVING_MESSAGE = value.substring(16); }
            if (value.startsWith("LINK:")) { linkText = value.substring(5); }
            // Replaces the cookie text that is appended for template-1 hosts.
            if (value.startsWith("MANGA_COOKIES:")) { mangaCookies = value.substring(14); }
        }

        // Switch to the second host's settings when enabled
        if (useDefaultHosts)
        {
            // Applied again after all lines are read, so with useDefaultHosts true (its default
            // unless a SWITCH_HOST line turns it off) these fields end as the second-host values.
            // This also undoes any HOST_URL_CHANGE rewrite of them, leaving updatedListUrlFormat
            // as the only rewritten URL.
            directoryUrlFormat = listUrlFormat;
            sortingUrlFormat = sortUrlFormat;
            popoverUrl = popUrl;
            wwwBaseUrl = uploadBaseUrl;
            baseUrl = siteRootUrl;
            textListUrl = allAbcListUrl;
            siteUrl = rootUrl;
            authorSearchUrl = authorListUrl;
            genreNames = genreNamesAlt;
            sortNames = sortNamesAlt;
            statusNames = statusNamesAlt;
            statusValues = statusValuesAlt;
        }
    }

    /**
     * Refreshes chapter list if manga is not new and not completed
     * and marks the manga as new when its first chapter changed.
     *
     * @param mangaName manga name
     * @return the stored new flag after the refresh, true if the manga was already new or completed, false on error
     */
    public boolean refreshIfStale(String mangaName)
    {
        try
        {
            // Reads the stored copy; a missing entry or any later failure is caught and reported
            // as false.
            MangaInfo mangaInfo = MangaJsonStore.loadManga(mangaName);
            // Manga already marked new or completed are not refreshed, and true is returned for
            // them.
            if (!mangaInfo.isNew && !mangaInfo.isCompleted)
            {
                // check link
                if (mangaInfo.link.isEmpty()) { return false; }
                // get the new chapter list
                refreshMangaInfo(mangaName, mangaInfo, mangaInfo.link, true);
                // The refresh may return early from its three-hour check, in which case this is
                // the unchanged chapter list; an empty list throws at get(0), and the method
                // returns false.
                String mangaChapter = mangaInfo.chapterList.get(0).name;
                // A second read is needed because refreshMangaInfo does not overwrite an existing
                // stored entry, so this copy still holds the earlier chapters; comparing first
                // names, ignoring case, detects a new chapter.
                MangaInfo storedInfo = MangaJsonStore.loadManga(mangaName);
                if (storedInfo.chapterList.size() > 0)
                {
                    if (!mangaChapter.isEmpty() && !mangaChapter.equalsIgnoreCase(storedInfo.chapterList.get(0).name))
                    {
                        // Update New
                        mangaInfo = AppHelper.getInstance().mergeMangaInfo(mangaInfo); mangaInfo.isNew = true;
                        // Only in this case is the refreshed data, combined by mergeMangaInfo,
                        // written over the stored entry; an unchanged first chapter leaves the
                        // stored entry as it was.
                        MangaJsonStore.saveManga(mangaInfo);
                    }
                }
                else
                {
                    // Update New
                    mangaInfo = AppHelper.getInstance().mergeMangaInfo(mangaInfo); mangaInfo.isNew = true;
                    // A stored entry with no chapters counts as new whenever the refresh found
                    // any.
                    MangaJsonStore.saveManga(mangaInfo);
                }
                // The date is saved on every refresh path, whether or not the manga became new.
                AppHelper.saveDate(AppHelper.getInstance().getCurrentActivity(), mangaName, mangaInfo.updateDate);
                // Whether this refresh marked the manga new; the update services notify for it.
                return mangaInfo.isNew;
            }
            return true;
        }
        catch (Throwable ex) { ex.printStackTrace(); }
        return false;
    }

    // Import data

    /**
     * Imports manga data from a backup map into app storage.
     * Handles MANGA- prefixed entries and non-manga preference keys.
     *
     * @param mapArray backup data map (key -> value)
     * @param progressCallback progress updates (50-100)
     */
    public void importBackup(HashMap<String, ?> mapArray, ProgressListener progressCallback)
    {
        // A null map imports nothing and reports no progress.
        if(mapArray == null) { return; }
        try
        {
            // While the keep-menu flag is set, the five stored lists are left as they are;
            // otherwise the backup's lists are merged into them.
            if(!AppHelper.getInstance().isKeepMenu(MyApplication.getContext()))
            {
                AppHelper.getInstance().mergeStringList(mapArray, "FAVORITES");
                AppHelper.getInstance().mergeStringList(mapArray, "FOLLOW");
                AppHelper.getInstance().mergeStringList(mapArray, "BLOCK");
                AppHelper.getInstance().mergeStringList(mapArray, "DOWNLOAD");
                AppHelper.getInstance().mergeStringList(mapArray, "RECENT");
            }
            // The first half of the progress range is reported after the list merge, and the loop
            // below reports the second half.
            if (progressCallback != null) progressCallback.onProgressUpdate(50);
            // The union of the five lists decides which MANGA- entries are imported: only manga
            // named in at least one list are taken from the backup.
            ArrayList<String> mangaList = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            mangaList.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW"));
            mangaList.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK"));
            mangaList.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD"));
            mangaList.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("RECENT"));
            // All writes go through one editor that is committed at the end, so a failure before
            // the commit drops every change from this import.
            final SharedPreferences.Editor editor = AppHelper.getInstance().getPrefsHelper().edit();
            int size = mapArray.keySet().size(); int pos = 0;
            for (String key : mapArray.keySet().toArray(new String[0]))
            {
                Object value = mapArray.get(key);
                // Keys without the MANGA- prefix are imported only when the current preferences
                // lack them, trying an Integer cast, then Boolean, then String; a value of any
                // other type is logged and skipped.
                if (key.startsWith("MANGA-"))
                {
                    // For a key such as MANGA-Abc, the name Abc must appear in the union above.
                    if(mangaList.contains(key.replaceFirst("MANGA-","")))
                    {
                        String mangaData = (String) value;
                        try
                        {
                            String mangaName = key.replaceFirst("MANGA-","");
                            ArrayList<String>  downloadList = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");
                            boolean isExist = MangaJsonStore.hasManga(mangaName);
                            // An existing stored manga is overwritten only when it is not on the
                            // DOWNLOAD list; a manga not yet stored is written as the raw backup
                            // string without parsing.
                            if(isExist)
                            {
                                // Only update stored manga that are not downloaded
                                if(!downloadList.contains(mangaName))
                                {
                                    MangaInfo  mangaInfo = MangaJsonStore.parseManga(mangaData);
                                    // Entries that parse to null or have an empty name are
                                    // skipped.
                                    if (mangaInfo != null && !mangaInfo.name.isEmpty()) { MangaJsonStore.saveMangaToEditor(mangaInfo, editor); }
                                }
                            }
                            else { editor.putString("MANGA-" + mangaName, mangaData); }
                        }
                        catch (Exception ex) { ex.printStackTrace(); }
                    }
                }
                else if (AppHelper.getInstance().getPrefsHelper() == null || !AppHelper.getInstance().getPrefsHelper().hasKey(key))
                {
                    // import non-manga preferences
                    try { editor.putInt(key, (Integer) value); }
                    catch(ClassCastException ex) { try { editor.putBoolean(key, (Boolean) value); } catch(ClassCastException ex1) { try {  editor.putString(key, (String) value); } catch(ClassCastException ex2) { ex2.printStackTrace(); } } }
                }
                // The loop covers the second half of the range: pos*50/size is reported plus 50
                // whenever that quotient is a multiple of 5. With 200 keys, pos 20 gives 1000/200
                // = 5 and reports 55, and pos 21 also gives 5 and reports 55 again.
                pos++; int progress = (pos*50); if (((progress / size) % 5) == 0 && progressCallback != null ) { progressCallback.onProgressUpdate(((progress / size) + 50)); }
            }
            // commit writes synchronously, so the data is stored before the method returns.
            editor.commit();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Imports the account data from the shared internet storage and uploads it again.
     */
    public void syncAccount(Context context)
    {
        // The account key is the Email value stored in the MangaTurkishInfo preferences, or empty
        // when none is saved.
        String email = context.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE).getString("Email", "");
        // The loaded data is imported without progress reporting; a null result makes importBackup
        // return without changes.
        HashMap<String, ?> mapArray = AppHelper.loadAccountData("MangaTurkish",email);
        // Import data
        importBackup(mapArray, null);
        // upload data to shared internet storage
        if(AppHelper.backupAccountData("MangaTurkish", email))
        {
            // The keep-menu flag is cleared only after a successful upload, so later imports merge
            // the stored lists again.
            AppHelper.getInstance().setKeepMenu(context,false);
        }
    }

    /**
     * Schedules the background update job (3 to 5 hours ahead).
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void scheduleUpdateJob(Context context)
    {
        // The job runs MangaJobService under the fixed job id 0.
        ComponentName serviceComponent = new ComponentName(context, MangaJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
        // A minimum latency of 10800000 ms (three hours) and an override deadline of 18000000 ms
        // (five hours) let the system run the job anywhere in that window.
        builder.setMinimumLatency(10800000L);
        builder.setOverrideDeadline(18000000L);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        // All of the app's jobs are cancelled first; a failure there is logged, and scheduling
        // still proceeds.
        try { jobScheduler.cancelAll(); }
        catch (Throwable ex) { ex.printStackTrace(); }
        jobScheduler.schedule(builder.build());
    }
}
