package app.core;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.MyApplication;
import man.appworld.module.MangaInfo;
import man.appworld.module.MangaInfo.ChapterInfo;
import man.appworld.module.MangaInfo.ImageInfo;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import man.appworld.ru.service.MangaJobService;

/**
 * The Russian source (server "MangaRussian", prefs "MangaRussianInfo"): the host table and the
 * addresses the RU screens build their lists from, the title details, the pages of a chapter, the
 * update check, the remote config and the account sync. Two templates, chosen by siteId: "1" is the
 * native site (the screens parse its list, search and author pages; its title and chapter pages are
 * parsed here), "9" is ninemanga (through ChapterFetcher). Most fields are mutable: loadConfig may
 * change them, so read them at use time.
 */
public class MangaRussianSource {
    private static MangaRussianSource instance;
    public static final String configUrl = AppHelper.SETTING_CONFIG_URL + "russian.tvt";
    public static final String mapUrl = AppHelper.SETTING_DATA_URL + "map_russian.tvt";
    /**
     * The template of the home lists: "1" native site, "9" ninemanga. loadConfig copies into it the
     * first template of listTemplate whose host answers.
     */
    public static String siteId = "1";
    public static String listTemplate = "1;9";
    public static String baseUrl = "https://manga-ru.example";
    /**
     * Covers and chapter pages of the native site. The reader gives pages from this host the chapter
     * address as base URL, so they are requested with it as referer.
     */
    public static String imageBaseUrl = "https://img.manga-ru.example";
    /**
     * The native list; FragmentHome appends a sort order and "&offset=..&max=70". A genre row's URL
     * (nativeSourcePaths) gets "?lang=ru" and the same sort order.
     */
    public static String listBaseUrl = baseUrl + "/list?lang=ru";
    /** The native search by name; the query follows with its spaces as '+'. */
    public static String listUrl = baseUrl + "/search?q=";
    /**
     * Native sort orders, parallel to menu_home's Added, Default, Latest, Popular, New. Main writes
     * one into MANGA_SORT and FragmentHome appends it to the list URL.
     */
    public static String[] sortOrders = {"&sortType=created", "&sortType=name", "&sortType=updated", "&sortType=views", "&sortType=new"};
    /** Native genre rows of the drawer: names, and their list paths on baseUrl at the same index. */
    public static List<String> nativeSources = Arrays.asList("Боевик", "Приключения", "Фэнтези", "Драма", "Романтика",
            "Повседневность", "Меха", "Научная фантастика", "Комедия", "Школа", "Сверхъестественное", "Детектив", "Ужасы", "История");
    public static List<String> nativeSourcePaths = Arrays.asList("/list/genre/action", "/list/genre/adventure", "/list/genre/fantasy",
            "/list/genre/drama", "/list/genre/romance", "/list/genre/slice-of-life", "/list/genre/mecha", "/list/genre/sci-fi",
            "/list/genre/comedy", "/list/genre/school-life", "/list/genre/supernatural", "/list/genre/mystery", "/list/genre/horror",
            "/list/genre/historical");
    /**
     * Static fields initialise in textual order, so ninemangaBase stays above the ninemanga URLs built
     * from it.
     */
    public static String ninemangaBase = "https://ru.ninemanga.com";
    /** ninemanga list bases, parallel to menu_home_alt's Default, Latest, Popular. */
    public static String[] altSortOrders = {ninemangaBase + "/category/index", ninemangaBase + "/list/New-Update/", ninemangaBase + "/list/Hot-Book/"};
    /** The two ninemanga rows under IMPORTANT in the drawer. */
    public static String[] linkTitles = {"Завершённые", "Выходящие"};
    public static String[] linkUrls = {ninemangaBase + "/category/completed", ninemangaBase + "/category/updated"};
    public static String searchUrl = ninemangaBase + "/search/?wd=";
    public static String letterUrl = ninemangaBase + "/search/?name_sel=begin&wd=";
    /** ninemanga drawer rows: words searched by name (FORU) and first letters (STORE). */
    public static List<String> extraSources = nativeSources;
    public static List<String> storeSources = Arrays.asList("А", "Б", "В", "Г", "Д", "Е", "Ж", "З", "И", "К", "Л", "М", "Н", "О",
            "П", "Р", "С", "Т", "У", "Ф", "Х", "Ц", "Ч", "Ш", "Щ", "Э", "Ю", "Я");
    /**
     * The host table: position i is a host whose titles use template cookieTemplates[i]. Main copies the
     * WebView cookies of these hosts, FragmentHome clears them when a page stays blocked.
     */
    public static String[] cookieUrls = {baseUrl, ninemangaBase, "http://ru.addfunny.com"};
    public static int[] cookieTemplates = {1, 9, 9};
    /** Session values of the native site; Main clears them when it starts. */
    public static String sessionCookie = "";
    public static String sessionToken = "";
    /**
     * Below this API level the reader loads native-site pages through the app's image proxy; from it
     * on, with USE_INTERCEPT, it fetches ninemanga pages itself.
     */
    public static int sdkThreshold = 24;
    public static final List<String> adultGenres = Arrays.asList("Хентай", "Эротика", "Этти", "Яой", "Юри", "Hentai", "Adult", "Ecchi", "Smut");

    public static MangaRussianSource getInstance() {
        if (instance == null) {
            instance = new MangaRussianSource();
        }
        return instance;
    }

    /**
     * The template of a title's or chapter's address: that of its host in the table, else 1.
     */
    public static int getSourceType(String link) {
        String base = AppHelper.extractBaseUrl(link, baseUrl).replace("https", "http").replace("//www.", "//");
        for (int i = 0; i < cookieUrls.length; i++) {
            if (cookieUrls[i].replace("https", "http").replace("//www.", "//").equalsIgnoreCase(base)) {
                return cookieTemplates[i];
            }
        }
        return 1;
    }

    private static String hostOfTemplate(String template) {
        for (int i = 0; i < cookieUrls.length; i++) {
            if (String.valueOf(cookieTemplates[i]).equals(template)) {
                return cookieUrls[i];
            }
        }
        return "";
    }

    /**
     * Applies the remote config, one KEY:value a line, to the shared settings in AppHelper and to the
     * templates, then picks the home template.
     */
    public void loadConfig() {
        String config = AppHelper.fetchUrlWithTimeout(configUrl, 5000);
        for (String line : config.split("\n")) {
            int p = line.indexOf(':');
            if (p < 0) {
                continue;
            }
            String value = line.substring(p + 1);
            boolean yes = value.trim().equalsIgnoreCase("YES");
            switch (line.substring(0, p)) {
                case "EXCEPT_LINK": AppHelper.BLOCKED_HOSTS = value; break;
                case "EXCEPT_TEXT": AppHelper.TITLE_MARKER = value; break;
                case "HOST_X_REQUEST": AppHelper.EMPTY_TEXT = value; break;
                case "STRING_CAPCHA": AppHelper.CAPTCHA_PATH = value; break;
                case "STRING_5SECOND": AppHelper.CLOUDFLARE_MARKERS = value; break;
                case "HTTP_ACCEPT": AppHelper.ACCEPT_HEADER = value; break;
                case "HTTP_ACCEPT_LANGUAGE": AppHelper.ACCEPT_ALL = value; break;
                case "CONTAINS_TEXT": AppHelper.HTML_END_MARKER = value; break;
                case "UNCONTAINS_TEXT": AppHelper.MOVING_MESSAGE = value; break;
                case "NUMBER_PAGE": AppHelper.DEFAULT_PAGE_SIZE_TEXT = value; break;
                case "HOST_REPLACE": AppHelper.hostReplace = value; break;
                case "USER_AGENT": AppHelper.putUserAgent(baseUrl, value); break;
                case "USE_HOME_TEMPLATE": siteId = value.trim(); break;
                case "LIST_HOME_TEMPLATE": listTemplate = value.trim(); break;
                case "SHOW_SPLASH_ADS": AppHelper.showSplashAds = yes; break;
                case "USE_HOST": AppHelper.useHost = yes; break;
                case "USE_INFO_HOST": AppHelper.useInfoHost = yes; break;
                case "USE_HOST_UPDATED": AppHelper.useHostUpdated = yes; break;
                case "USE_LIST_HOST": AppHelper.useListHost = yes; break;
                case "USE_HOST_REDIRECT": AppHelper.useHostRedirect = yes; break;
                case "USE_HOST_WEB": AppHelper.useHostWeb = yes; break;
                case "USE_HOME_HOST": AppHelper.useHomeHost = yes; break;
                case "USE_DETAIL_HOST": AppHelper.useDetailHost = yes; break;
                case "AUTO_SYNC": AppHelper.autoSync = yes; break;
                case "USE_INTERCEPT": AppHelper.useIntercept = yes; break;
                case "CHECK_VALID_DATA": AppHelper.checkValidData = yes; break;
            }
        }
        // the first listed template whose host answers becomes the home template
        for (String template : listTemplate.split(";")) {
            String host = hostOfTemplate(template.trim());
            if (!AppHelper.isBlank(host) && AppHelper.isReachable(host)) {
                siteId = template.trim();
                return;
            }
        }
    }

    /**
     * Titles updated lately on the home template's site, newest first. Empty unless the config turns
     * USE_HOST_UPDATED on.
     */
    public ArrayList<String> getUpdatedTitles() {
        ArrayList<String> titles = new ArrayList<>();
        if (!AppHelper.useHostUpdated) {
            return titles;
        }
        try {
            if (siteId.equals("9")) {
                for (MangaInfo m : ChapterFetcher.parseListingPage(new String[]{altSortOrders[1]}, new ArrayList<>())) {
                    titles.add(m.name);
                }
            } else {
                Document doc = new HtmlSource(listBaseUrl + sortOrders[2] + "&offset=0&max=70").getDocumentFromFetch();
                for (Element tile : doc.getElementsByClass("tiles row").first().getElementsByAttributeValueStarting("class", "tile col-")) {
                    String title = tile.getElementsByClass("desc").first().getElementsByTag("a").first().text().trim();
                    if (!titles.contains(title)) {
                        titles.add(title);
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return titles;
    }

    /** Fills info's blank-or-stale fields from a copy the app's server gave. */
    private static void takeRemote(MangaInfo info, MangaInfo remote) {
        info.desc = AppHelper.isBlank(remote.desc) ? info.desc : remote.desc;
        info.rate = AppHelper.isBlank(remote.rate) ? info.rate : remote.rate;
        info.views = AppHelper.isBlank(remote.views) ? info.views : remote.views;
        info.genres = AppHelper.isBlank(remote.genres) ? info.genres : remote.genres;
        info.author = AppHelper.isBlank(remote.author) ? info.author : remote.author;
        info.note = AppHelper.isBlank(remote.note) ? info.note : remote.note;
        info.imgLink = AppHelper.isBlank(remote.imgLink) ? info.imgLink : remote.imgLink;
        info.link = AppHelper.isBlank(remote.link) ? info.link : remote.link;
        info.isNew = false;
        info.updateDate = AppHelper.isBlank(remote.updateDate) ? info.updateDate : remote.updateDate;
        info.status = AppHelper.isBlank(remote.status) ? info.status : remote.status;
        info.chapter = AppHelper.isBlank(remote.chapter) ? info.chapter : remote.chapter;
        info.chapterLink = AppHelper.isBlank(remote.chapterLink) ? info.chapterLink : remote.chapterLink;
        info.chapterList.clear();
        info.chapterList.addAll(remote.chapterList);
    }

    /**
     * Refreshes info in place: cover, description, author (and the author's page in note), genres,
     * status, views and the chapter list, newest first. A title loaded under 3 hours ago that has
     * chapters is left as it is. A title not stored yet is stored.
     */
    public void loadMangaInfo(String name, MangaInfo info, String defaultLink) {
        if (System.currentTimeMillis() - info.loadTime < 3600000 * 3 && info.chapterList.size() > 0) {
            return;
        }
        String trimmedName = name.trim();
        MangaInfo cached = AppHelper.fetchMangaInfo("MangaRussian", name, getSourceType(defaultLink));
        // the server's copy counts only with chapters and a link on one of the hosts
        if (cached != null && cached.chapterList != null && cached.chapterList.size() > 0 && AppHelper.matchesAnyDomain(cookieUrls, cached.link)) {
            takeRemote(info, cached);
            info.loadTime = cached.loadTime;
            if (System.currentTimeMillis() - cached.loadTime < 3600000 * 3) {
                if (!MangaJsonStore.hasManga(trimmedName)) {
                    MangaJsonStore.saveManga(info);
                }
                return;
            }
        }
        try {
            if (AppHelper.useDetailHost) {
                String json = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.DETAIL_VIEW_URL, "MangaRussian", AppHelper.urlEncodeSpaces(info.link), info.name), 20000);
                MangaInfo detail = AppHelper.isBlank(json) ? null : MangaJsonStore.parseManga(json);
                if (detail != null && detail.chapterList != null && detail.chapterList.size() > 0) {
                    takeRemote(info, detail);
                    if (!MangaJsonStore.hasManga(trimmedName)) {
                        MangaJsonStore.saveManga(info);
                    }
                    return;
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // the name map may give the title's newer address, resolved against the host at its position
        String mangaLink = defaultLink;
        String[] entry = AppHelper.chapterNameMap.get(trimmedName);
        if (entry != null && entry.length > 0 && entry.length <= cookieUrls.length) {
            mangaLink = AppHelper.resolveUrl(cookieUrls[entry.length - 1], entry[entry.length - 1]);
        }
        if (AppHelper.isBlank(mangaLink)) {
            return;
        }
        List<ChapterInfo> list = new ArrayList<>();
        try {
            if (getSourceType(mangaLink) == 9) {
                // parseSiteDetails fills info itself
                ChapterFetcher.parseSiteDetails(info, mangaLink);
                list.addAll(info.chapterList);
                mangaLink = info.link;
            } else {
                String glink = AppHelper.extractBaseUrl(mangaLink, baseUrl);
                Document doc = new HtmlSource(mangaLink).getDocumentFromFetch();
                info.imgLink = AppHelper.resolveUrl(imageBaseUrl, AppHelper.getElementAttr(doc.getElementsByClass("manga-cover").first(), "src"));
                info.desc = AppHelper.getElementText(doc.getElementsByClass("manga-description").first(), info.desc);
                // one row a value, each after its label
                for (Element row : doc.getElementsByClass("manga-meta").first().children()) {
                    String text = AppHelper.getElementText(row, "");
                    String value = text.replaceFirst("^[^:]*:", "").trim();
                    if (text.startsWith("Автор:")) {
                        info.author = value;
                        info.note = AppHelper.resolveUrl(glink, AppHelper.getElementAttr(row.getElementsByTag("a").first(), "href"));
                    } else if (text.startsWith("Жанры:")) {
                        info.genres = AppHelper.joinHtmlChildren(row, ", ", info.genres);
                    } else if (text.startsWith("Статус:")) {
                        info.status = value;
                    } else if (text.startsWith("Просмотров:")) {
                        info.views = value;
                    }
                }
                for (Element row : doc.getElementsByClass("chapters-list").first().getElementsByTag("tr")) {
                    Element anchor = row.getElementsByTag("a").first();
                    if (anchor == null) {
                        continue;
                    }
                    ChapterInfo ci = new ChapterInfo();
                    ci.name = AppHelper.getElementText(anchor, "");
                    ci.link = AppHelper.resolveUrl(glink, AppHelper.getElementAttr(anchor, "href"));
                    ci.updateDate = AppHelper.getElementText(row.getElementsByClass("date").first(), "");
                    list.add(ci);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // a scrape that found no chapters keeps the chapter list there was
        if (list.size() > 0) {
            info.chapterList.clear();
            info.chapterList.addAll(list);
        }
        info.link = mangaLink;
        info.loadTime = System.currentTimeMillis();
        info.isCompleted = AppHelper.matchesReservedLabel(info.status);
        // element 0 is the latest chapter
        if (info.chapterList.size() > 0) {
            info.chapter = info.chapterList.get(0).name;
            info.chapterLink = info.chapterList.get(0).link;
            if (!AppHelper.isBlank(info.chapterList.get(0).updateDate)) {
                info.updateDate = info.chapterList.get(0).updateDate;
            }
        }
        if (AppHelper.useInfoHost) {
            AppHelper.postDataInBackground("MangaRussian", trimmedName, getSourceType(mangaLink), MangaJsonStore.serializeManga(info));
        }
        if (!AppHelper.isBlank(trimmedName) && list.size() > 0 && !MangaJsonStore.hasManga(trimmedName)) {
            MangaJsonStore.saveManga(info);
        }
    }

    /**
     * The pages of a chapter, numbered from 1, each with its local name "manga/chapter/N.jpg"; empty
     * when the chapter cannot be read.
     */
    public List<ImageInfo> getChapterImages(String name, String chapter, String url) {
        List<ImageInfo> cached = AppHelper.fetchImageList("MangaRussian", name, chapter, url);
        if (cached != null && cached.size() > 0) {
            return cached;
        }
        List<ImageInfo> result = new ArrayList<>();
        try {
            if (getSourceType(url) == 9) {
                result.addAll(ChapterFetcher.fetchPagesParallel(name, chapter, url));
            } else {
                Document doc = new HtmlSource(url).getDocumentFromFetch();
                int page = 1;
                for (Element image : doc.getElementById("pages").getElementsByTag("img")) {
                    String link = AppHelper.getElementAttr(image, "data-src");
                    if (AppHelper.isBlank(link)) {
                        link = AppHelper.getElementAttr(image, "src");
                    }
                    ImageInfo ii = new ImageInfo();
                    ii.name = (name + "/" + chapter + "/" + page + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    ii.link = AppHelper.resolveUrl(imageBaseUrl, link);
                    ii.iNum = page++;
                    result.add(ii);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
            return new ArrayList<>();
        }
        if (AppHelper.useHost && result.size() > 0) {
            AppHelper.postDataAsync("MangaRussian", name, chapter, MangaJsonStore.serializeImageList(result));
        }
        return result;
    }

    /**
     * For a stored title that is neither new nor completed: refreshes its details and, when the
     * latest chapter differs from the stored one, marks it new. True when it marked it new.
     */
    public boolean checkUpdated(String name) {
        try {
            MangaInfo info = MangaJsonStore.loadManga(name);
            if (info == null || info.isNew || info.isCompleted || info.link.isEmpty()) {
                return false;
            }
            MangaInfo stored = MangaJsonStore.loadManga(name);
            loadMangaInfo(name, info, info.link);
            String latest = info.chapterList.get(0).name;
            AppHelper.saveDate(MyApplication.getContext(), name, info.updateDate);
            if (stored.chapterList.size() == 0 || !latest.equalsIgnoreCase(stored.chapterList.get(0).name)) {
                info = AppHelper.getInstance().mergeMangaInfo(info);
                info.isNew = true;
                MangaJsonStore.saveManga(info);
                return true;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return false;
    }

    /**
     * Merges a backup: the lists, the manga records of listed manga not stored yet, and the settings
     * not set here. Progress goes to 50 after the lists and to 100 at the end.
     */
    public void syncData(HashMap<String, ?> data, ProgressListener listener) {
        if (data == null) {
            return;
        }
        PrefsHelper prefs = AppHelper.getInstance().getPrefs(MyApplication.getContext());
        String[] lists = {"FAVORITES", "FOLLOW", "BLOCK", "DOWNLOAD", "RECENT"};
        for (String list : lists) {
            AppHelper.getInstance().mergeStringList(data, list);
        }
        if (listener != null) {
            listener.onProgressUpdate(50);
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : data.keySet()) {
            Object value = data.get(key);
            if (prefs.hasKey(key)) {
                continue;
            }
            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            }
        }
        editor.apply();
        if (listener != null) {
            listener.onProgressUpdate(100);
        }
    }

    /**
     * Imports the account copy on the app's server, then uploads the merged data.
     */
    public void syncAccount(Context context) {
        String email = context.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE).getString("Email", "");
        syncData(AppHelper.loadAccountData("MangaRussian", email), null);
        if (AppHelper.backupAccountData("MangaRussian", email)) {
            AppHelper.getInstance().setKeepMenu(context, false);
        }
    }

    /**
     * A one-shot job (id 0) of the RU job service, run between 3 and 5 hours from now; the service
     * schedules the next one. It replaces every job this app has pending.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void scheduleUpdateJob(Context ctx) {
        JobInfo.Builder builder = new JobInfo.Builder(0, new ComponentName(ctx, MangaJobService.class));
        builder.setMinimumLatency(3600000 * 3);
        builder.setOverrideDeadline(3600000 * 5);
        JobScheduler scheduler = ctx.getSystemService(JobScheduler.class);
        try {
            scheduler.cancelAll();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        scheduler.schedule(builder.build());
    }

    /** Drops every job this app has scheduled. */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void cancelNotification(Context ctx) {
        ctx.getSystemService(JobScheduler.class).cancelAll();
    }
}
