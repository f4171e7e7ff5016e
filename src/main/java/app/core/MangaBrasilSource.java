/*
 * Scrapes and caches manga details, chapter lists and page images for several reader sites,
 * choosing a parser per URL by mapping its host to an integer template through the parallel arrays
 * sourceHosts, sourceLinks and sourceTemplates. loadConfig reads a remote rule file that can
 * rewrite hosts, URL patterns, those arrays and many AppHelper flags, so it has to run before the
 * other methods read these static fields. loadMangaDetails and getChapterPages first ask a remote
 * data service for ready results, then fall back to fetching and parsing the site pages, and store
 * or post what they get through MangaJsonStore and AppHelper. getMangaList fills the shared
 * AppHelper.mangaList, guarded by the AppHelper.mangaLoaded flag. syncMangaInfo,
 * importPreferences, scheduleJob and runBackgroundSync drive the periodic refresh and the import
 * of saved account data.
 */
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import man.appworld.AppHelper;
import man.appworld.HtmlSource;
import man.appworld.MyApplication;
import man.appworld.R;
import man.appworld.module.MangaInfo;
import man.appworld.pt.service.MangaJobService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 * All settings live in mutable static fields shared by the whole process; the class has no
 * instance fields, so the object from getInstance only gives callers something to call the
 * instance methods on.
 */
public class MangaBrasilSource {

    /**
     * Remote rule file read by loadConfig; each line of it has the form PREFIX:value.
     */
    public static final String configUrl = AppHelper.SETTING_CONFIG_URL+"brasil.tvt";
    public static final List<String> indexLetters = Arrays.asList("#","A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z");

    /**
     * homeTemplate holds a template number as a string; loadConfig replaces it with the first
     * entry of listTemplate whose host answers, so with the defaults "0;9" template 0 is tried
     * before template 9.
     */
    public static String homeTemplate = "0";
    public static String listTemplate = "0;9";

    public static final String[] emptyArray = new String[]{};

    public static final List<String> adultGenres = Arrays.asList("16", "Josei", "Ecchi", "Seinen", "Hentai", "Mature", "Smut", "Adult", "Adulte", "Adulto");
    public static final String mapConfigUrl = AppHelper.SETTING_DATA_URL + "map_brasil.tvt";

    /**
     * genreNames and genreSlugs are paired by index: both arrays hold 44 entries, and each slug is
     * the lowercase, accent-free, hyphenated form of the name at the same position, such as "Artes
     * Marciais" and "artes-marciais".
     */
    public static final String[] genreNames = {"4Koma", "Ação", "Artes Marciais", "Aventura", "Carros", "Comédia",
            "Crianças", "Culinária", "Dementia", "Demônios", "Drama", "Ecchi", "Escolar", "Espaço",
            "Esportes", "Fantasia", "Ficção", "Gender Bender", "Harem", "Histórico", "Horror", "Jogo",
            "Josei", "Magia", "Mecha", "Militar", "Mistério", "Musical", "Nonsense", "Paródia",
            "Policial", "Psicológico", "Romance", "Samurai", "Seinen", "Shoujo", "Shoujo Ai",
            "Shounen", "Shounen Ai", "Slice of Life", "Sobrenatural", "Super Poderes", "Thriller", "Vampiros"};
    public static final String[] genreSlugs = {"4koma", "acao", "artes-marciais", "aventura", "carros", "comedia",
            "criancas", "culinaria", "dementia", "demonios", "drama", "ecchi", "escolar", "espaco",
            "esportes", "fantasia", "ficcao", "gender-bender", "harem", "historico", "horror", "jogo",
            "josei", "magia", "mecha", "militar", "misterio", "musical", "nonsense", "parodia",
            "policial", "psicologico", "romance", "samurai", "seinen", "shoujo", "shoujo-ai",
            "shounen", "shounen-ai", "slice-of-life", "sobrenatural", "super-poderes", "thriller", "vampiros"};

    public static String hostPattern = "(http|https):\\/\\/([\\w\\d\\.-]|:\\/\\/)+";
    /**
     * Same default as hostPattern, but loadConfig uses it only to move imageBase onto imageHost.
     */
    public static String imageHostPattern = "(http|https):\\/\\/([\\w\\d\\.-]|:\\/\\/)+";

    /**
     * Target hosts for rewriting: mainHost replaces the host of template 0 links, altHost the host
     * of template 9 page links, and imageHost the host in imageBase.
     */
    public static String imageHost = "https://img-host.filestatic2.xyz";
    public static String mainHost = "https://mangahosted.com";
    public static String altHost = "https://br.ninemanga.com";

    public static String popularUrl = "https://mangahosted.com/mangas/mais-visualizados";
    public static String mangasUrl = "https://mangahosted.com/mangas/";
    public static String releasesPageFormat = "https://mangahosted.com/lancamentos/page/%d";
    public static String pagePathFormat = "/page/%d";
    public static String imageBase = "https://img-host.filestatic2.xyz";
    /**
     * searchUrl, listUrls and statusUrls are built from host when the class loads, so they follow
     * a host change only because loadConfig rebuilds them explicitly in the HOST_URL_CHANGE rule.
     */
    public static String host = "https://mangahosted.com";
    public static String searchUrl = host + "/mangas?l=";
    public static String[] listUrls = {popularUrl, host+"/mangas/atualizacoes", host+"/mangas/novos"};
    /**
     * statusUrls and statusFilters are paired by index: the first URL goes with "Completos", the
     * second with "Ativos".
     */
    public static String[] statusUrls = {host+"/mangas/completos", host+"/mangas/ativos"};
    public static final String[] statusFilters = {"Completos", "Ativos"};
    public static final String[] noValues = new String[0];

    public static String findUrl = "https://mangahosted.com/find/";
    public static String coverFormat = "http://s5.mangareader.net/cover/%s/%s-m0.jpg";
    public static String chapterFormat = host + "/manga/%s/%s#1";
    public static String mangaFormat = host + "/manga/%s";
    public static String ninemangaDomain = "a8.ninemanga.com";
    public static boolean cookieEnabled = false;
    public static String legacyNinemangaDomain = "a8.ninemanga.com";
    public static String imageTextDomain = "mangadogs.com";
    /**
     * Semicolon-separated aliases of the main site; templateForUrl tests them with contains, so an
     * entry also matches any longer host that includes it as a substring.
     */
    public static String hostList = "mangahost.site;mangahosted.com;mangahost4.com;mangahost1.com;mangahost2.com;mangahost-br.cc;mangahost-br.com;mangahostbr.net;mangahostbr.com;mangahost.cc;mangahost.com;mangashost.com;mangahost.net;mangashost.com;mangashost.net;mangahosts.com";
    public static String ninemangaHost = "https://br.ninemanga.com";
    public static String ninemangaAuthorUrl = "https://br.ninemanga.com/search/?author=";

    public static String[] ninemangaListUrls = {ninemangaHost+"/category/index", ninemangaHost+"/list/New-Update/", ninemangaHost+"/list/New-Book/"};
    public static String[] ninemangaStatusUrls = {ninemangaHost+"/category/completed", ninemangaHost+"/category/updated"};
    public static String ninemangaSearchUrl = ninemangaHost+"/search/?name_sel=begin&wd=";
    public static String ninemangaWdSearch = "https://br.ninemanga.com/search/?wd=";
    public static String ninemangaCategoryUrl = "https://br.ninemanga.com/category/";
    public static String ninemangaUpdateUrl = "https://br.ninemanga.com/list/New-Update/";

    public static final List<String> categories = Arrays.asList("4-Koma","4koma","AçãO","Action","Adulto","Adulto (18+)","Adulto (YAOI)","Artes Marciais","Aventura","Bara","Carros","Colegial","ComéDia","Comedy","Criancas","Culinaria","Dementia","Demonios","Doujinshi","Drama","Ecchi","Escolar","Espaco","Esporte","Esportes","Fantasia","Fantasy","FicçãO","Gender Bender","HaréM","Hentai","HistóRico","Horror","Isekai","Jogo","Josei","Maduro","Magia","Manhua","Manhwa","Mecha","Medicina","Militar","MistéRio","Musical","Mystery","Nonsense","Novel","OneShot","Parodia","Policial","PsicolóGico","ReencarnaçãO","Romance","Samurai","Scan","Sci-Fi","Seinen","Shoujo","Shoujo Ai","Shoujo-Ai","Shounen","Shounen Ai","Slice Of Life","Smut","Sobrenatural","Super Poderes","Suspense","Terror","Teste 1","Thriller","TragéDia","Vampiros","Webtoon","Wuxia","Xuanhuan","Yaoi","Yaoi (Omegaverse)","Yuri","Zumbi");
    /**
     * statusLabels and categoryUrls are paired by index in the same way as statusFilters and
     * statusUrls.
     */
    public static final String[] statusLabels = {"Completo", "Em tradução"};
    public static final String[] categoryUrls = {ninemangaHost+"/category/completed", ninemangaHost+"/category/updated"};

    public static boolean showAdsFlag = false;
    public static boolean syncEnabled = false;
    public static boolean verboseLogging = false;
    /**
     * Set from the API_GET_IMAGE rule in loadConfig; a blank value in that rule leaves it at 1.
     */
    public static int imageApiMode = 1;
    public static String extraText = "";
    public static String linkPrefix = "";

    /**
     * Parallel arrays: index i pairs a host, its search or listing link, and the parser template
     * for it. With the defaults, index 0 uses template 0, indexes 1 and 2 use 9, indexes 3, 5 and
     * 6 use 3, and index 4 uses 4. Loops run up to sourceHosts.length and read sourceTemplates at
     * the same index, so sourceTemplates must be at least as long as sourceHosts after loadConfig
     * replaces them.
     */
    public static String[] sourceHosts = {host, "https://br.ninemanga.com", "https://br.addfunny.com", "https://unionmangas.top", "https://leitor.net", "http://unionmangas.site", "https://unionleitor.top"};
    public static String[] sourceLinks = {host+"/find/", "https://br.ninemanga.com/search/?wd=", "https://br.addfunny.com/search/?wd=", "https://unionmangas.top/assets/busca.php?q=", "https://leitor.net/lib/search/series.json", "", ""};
    public static int[] sourceTemplates = {0, 9, 9, 3, 4, 3, 3};
    public static int defaultTemplate = 0;

    /**
     * Returns the host of the first index whose template matches. With the defaults, template 9
     * gives the host at index 1 even though index 2 also uses 9, and a template found nowhere
     * gives back the fallback.
     */
    public static String hostForTemplate(int template, String fallback) {
        for (int i = 0; i < sourceHosts.length; i++) {
            if (template == sourceTemplates[i]) {
                return sourceHosts[i];
            }
        }
        return fallback;
    }

    private static MangaBrasilSource instance;

    /**
     * The object is created on the first call and reused for every later call.
     */
    public static MangaBrasilSource getInstance() {
        if(instance == null){
            instance = new MangaBrasilSource();
        }
        return instance;
    }

    /**
     * Maps a URL to its parser template by normalizing its base and comparing it with each entry
     * of sourceHosts normalized the same way; a base that matches none gives defaultTemplate.
     */
    public static int templateForUrl(String url) {
        String baseUrl =  AppHelper.extractBaseUrl(url, host);
        baseUrl = baseUrl.replace("https","http").replace("//www.","//");
        String[] split = hostList.split(";");
        for (String s : split) {
            if(baseUrl.contains(s)){
                // Any alias from hostList is first rewritten to mainHost, so old mirror addresses
                // resolve to the template of the current main host.
                baseUrl = baseUrl.replaceAll(hostPattern, mainHost).replace("https","http");
                break;
            }
        }
        for(int i = 0; i < sourceHosts.length; i++) {
            // The comparison ignores case and needs the whole normalized base to be equal, not
            // just a prefix.
            if(sourceHosts[i].replace("https","http").replace("//www.","//").equalsIgnoreCase(baseUrl)) {
                return sourceTemplates[i];
            }
        }
        return defaultTemplate;
    }

    /**
     * Cancels every job this app has registered with the scheduler, not only the one set up by
     * scheduleJob.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void cancelJobs(Context context) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.cancelAll();
    }

    /**
     * Collects unique release titles from the first two release pages, in page order, or returns
     * an empty list when the useHostUpdated flag is off.
     */
    public ArrayList<String> getRecentTitles() {
        ArrayList<String> recentTitles = new ArrayList<>();
        if(!AppHelper.useHostUpdated){
            return recentTitles;
        }
        // The loop covers pages 1 and 2 only; each page number is put into releasesPageFormat.
        for(int page = 1; page < 3; ++page) {
            try {
                String link = String.format(Locale.getDefault(),releasesPageFormat, page);
                ArrayList<Element> linha = new HtmlSource(link).getDocumentFromFetch().getElementsByClass("line-lancamentos w-row");
                for(Element elLinha : linha) {
                    // A row without the expected title element throws here, which ends the loop
                    // through the catch below.
                    String name = elLinha.getElementsByClass("title-1").first().getElementsByTag("a").first().text();
                    if(!recentTitles.contains(name)) {
                        recentTitles.add(name);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // After a failure the later pages are skipped, but titles already collected are
                // still returned.
                break;
            }
        }
        return recentTitles;
    }

    /**
     * Fills manga in place from, in order: a cached result that is less than three hours old, a
     * remote lookup service, a detail service, and finally scraping the site page with the parser
     * chosen by templateForUrl. Fields that a step cannot find keep their earlier values, and the
     * chapter list is replaced only when a non-empty one was found.
     */
    public void loadMangaDetails(String referer, MangaInfo manga, String link) {
        // 10800000 ms is three hours; a manga loaded within that time that already has chapters is
        // left untouched, with no network call.
        if (System.currentTimeMillis() - manga.loadTime < 10800000L && manga.chapterList.size() > 0) {
            return;
        }
        MangaInfo m = AppHelper.fetchMangaInfo("MangaBrasil", referer, templateForUrl(link));
        // A remote result is used only when it has chapters and its link belongs to one of the
        // hosts in sourceHosts.
        if(m != null && m.chapterList != null && m.chapterList.size() > 0 && AppHelper.matchesAnyDomain(MangaBrasilSource.sourceHosts, m.link)) {
            // Merge rule used throughout: a non-blank remote field replaces the local one, and a
            // blank one keeps the local value.
            manga.desc = AppHelper.isBlank(m.desc)?manga.desc:m.desc;
            manga.rate = AppHelper.isBlank(m.rate)?manga.rate:m.rate;
            manga.views = AppHelper.isBlank(m.views)?manga.views:m.views;
            manga.genres = AppHelper.isBlank(m.genres)?manga.genres:m.genres;
            manga.author = AppHelper.isBlank(m.author)?manga.author:m.author;
            manga.imgLink = AppHelper.isBlank(m.imgLink)?manga.imgLink:m.imgLink;
            manga.link = AppHelper.isBlank(m.link)?manga.link:m.link;
            manga.isNew = false;
            manga.updateDate = AppHelper.isBlank(m.updateDate)?manga.updateDate:m.updateDate;
            manga.status = AppHelper.isBlank(m.status)?manga.status:m.status;
            manga.chapter = AppHelper.isBlank(m.chapter)?manga.chapter:m.chapter;
            manga.chapterLink = AppHelper.isBlank(m.chapterLink)?manga.chapterLink:m.chapterLink;
            manga.loadTime = m.loadTime;
            manga.chapterList.clear();
            manga.chapterList.addAll(m.chapterList);
            // Returns only when the remote copy itself is under three hours old; otherwise the
            // merged values become the starting point for the scraping below.
            if(System.currentTimeMillis() - m.loadTime < 10800000L) {
                if(!MangaJsonStore.hasManga(referer)) {
                    MangaJsonStore.saveManga( manga);
                }
                return;
            }
        }
        // Snapshot of the current fields; each parser below overwrites only what it finds, and the
        // common tail writes all of them back to manga.
        String desc = manga.desc;
        String rate = manga.rate;
        String views = manga.views;
        String genres = manga.genres;
        String author = manga.author;
        String imgLink = manga.imgLink;
        String updateDate = manga.updateDate;
        String status = manga.status;
        String chapter = manga.chapter;
        String chapterLink = manga.chapterLink;
        // The trimmed referer is the cache key used with MangaJsonStore and chapterNameMap.
        String refererUrl = referer.trim();
        List<MangaInfo.ChapterInfo> chapterList = new ArrayList<>();

        try {
            if(AppHelper.useDetailHost) {
                // Asks the detail service with a 20 second timeout; a reply with a non-empty
                // chapter list is merged with the same rule as above and ends the method.
                String content = AppHelper.fetchUrlWithTimeout(String.format(AppHelper.DETAIL_VIEW_URL,"MangaBrasil",AppHelper.urlEncodeSpaces(manga.link),manga.name), 20 * 1000);
                if (content != null && !content.isEmpty()) {
                    MangaInfo remoteManga = MangaJsonStore.parseManga(content);
                    if (remoteManga.chapterList != null && remoteManga.chapterList.size() > 0) {
                        manga.desc = AppHelper.isBlank(remoteManga.desc)?manga.desc:remoteManga.desc;
                        manga.rate = AppHelper.isBlank(remoteManga.rate)?manga.rate:remoteManga.rate;
                        manga.views = AppHelper.isBlank(remoteManga.views)?manga.views:remoteManga.views;
                        manga.genres = AppHelper.isBlank(remoteManga.genres)?manga.genres:remoteManga.genres;
                        manga.author = AppHelper.isBlank(remoteManga.author)?manga.author:remoteManga.author;
                        manga.imgLink = AppHelper.isBlank(remoteManga.imgLink)?manga.imgLink:remoteManga.imgLink;
                        manga.link = AppHelper.isBlank(remoteManga.link)?manga.link:remoteManga.link;
                        manga.isNew = false;
                        manga.updateDate = AppHelper.isBlank(remoteManga.updateDate)?manga.updateDate:remoteManga.updateDate;
                        manga.status = AppHelper.isBlank(remoteManga.status)?manga.status:remoteManga.status;
                        manga.chapter = AppHelper.isBlank(remoteManga.chapter)?manga.chapter:remoteManga.chapter;
                        manga.chapterLink = AppHelper.isBlank(remoteManga.chapterLink)?manga.chapterLink:remoteManga.chapterLink;
                        manga.chapterList.clear();
                        manga.chapterList.addAll(remoteManga.chapterList);
                        if(!MangaJsonStore.hasManga(refererUrl)) {
                            MangaJsonStore.saveManga( manga);
                        }
                        return;
                    }
                }
            }
        } catch (Throwable ex) {
            // Any failure of the detail service is logged and falls through to scraping the site.
            ex.printStackTrace();
        }

        // When the referer has an entry in chapterNameMap, the link is rebuilt from its last id
        // and the host at the same position in sourceHosts. For an entry holding two ids, the
        // second id is resolved against sourceHosts[1].
        if(!AppHelper.isBlank(refererUrl) && AppHelper.chapterNameMap.containsKey(refererUrl)){
            String[] modsId = AppHelper.chapterNameMap.get(refererUrl);
            if(modsId != null && modsId.length > 0){
                String modId = modsId[modsId.length - 1];
                String modName = MangaBrasilSource.sourceHosts[modsId.length - 1];
                link = AppHelper.resolveUrl(modName, modId);
            }
        }

        // With no link there is nothing to scrape, so manga keeps whatever the remote steps above
        // merged into it.
        if(link == null || link.isEmpty()) {
            return;
        }
        try {
            // Base of the page URL, used to turn relative image and chapter links into absolute
            // ones.
            String baseLink = AppHelper.extractBaseUrl(link, host);
            int template = MangaBrasilSource.templateForUrl(link);
            if(template == 0) {
                // Template 0 pages are always fetched from mainHost, whichever alias the stored
                // link uses.
                link = link.replaceAll(hostPattern, mainHost);
                Document document = new HtmlSource(link).getDocumentFromFetch();
                Element first = document.body();
                Node image = first.getElementsByClass("image-3").first();
                Iterator<Element> iterator;
                Element dataFeatherText = first.getElementsByClass("text-block-3").last();
                Element nameElement = first.getElementsByClass("heading-4").first();
                Element bsInfoElement = first.getElementsByClass("w-col w-col-7").first();
                // The info column is optional; without it, genres, author, status and description
                // keep their earlier values.
                if(bsInfoElement != null) {
                    Elements liElement = bsInfoElement.getElementsByTag("li");
                    Element geElement = bsInfoElement.getElementsByClass("tags").first();
                    Element summaryElement = bsInfoElement.getElementsByClass("paragraph").first();
                    genres = AppHelper.joinHtmlChildren(geElement, ", ", "");
                    for(Element element : liElement) {
                        String trim = element.text().trim();
                        // List items are recognized by their "Autor:" and "Status:" prefixes, and
                        // the value is the rest of the text.
                        if(trim.startsWith("Autor:")) {
                            author = trim.replace("Autor:", "").trim();
                        }
                        if(trim.startsWith("Status:")) {
                            status = trim.replace("Status:", "").trim();
                        }
                    }
                    if(summaryElement != null && summaryElement.getElementsByTag("p").size() > 0) {
                        // The description is the last paragraph of the summary with the localized
                        // summary label removed.
                        desc = summaryElement.getElementsByTag("p").last().text().replace(AppHelper.getStringRes(R.string.summary_label), "").trim();
                    }
                }
                views = AppHelper.getElementText(dataFeatherText, "");
                // The rate is the text of the heading element with "/5" appended, so an empty
                // element still gives "/5".
                rate = AppHelper.getElementText(nameElement, "") + "/5";
                // The cover is read only when no image link is known yet; the data-path attribute
                // is tried before src, and the result is resolved against imageBase.
                if(AppHelper.isBlank(imgLink)) {
                    imgLink = image.attr("data-path");
                    if(AppHelper.isBlank(imgLink)) {
                        imgLink = image.attr("src");
                    }
                    imgLink = AppHelper.resolveUrl(imageBase, imgLink);
                }
                // No null checks follow: a missing chapters block throws, the catch below logs it,
                // and any chapters parsed before the failure stay in chapterList and are still
                // installed by the common tail.
                iterator = document.getElementsByClass("chapters").first().children().iterator();
                while(iterator.hasNext()) {
                    Element element = iterator.next();
                    Element popTitle = element.getElementsByClass("pop-title").first();
                    Element chapterAnchor = element.getElementsByClass("pop-content").first().getElementsByTag("a").last();
                    Element dateElement = element.getElementsByClass("pop-content").first().getElementsByTag("small").first();
                    String name = popTitle.text().trim();
                    // A short title is taken for a bare number: if the localized chapter word has
                    // 8 characters, a title "12" is at most 8 long and becomes that word followed
                    // by " #12".
                    if(name.length() <= AppHelper.getStringRes(R.string.chapter).length())
                        name = AppHelper.getStringRes(R.string.chapter) + " #" + name;
                    String chapterUrl = chapterAnchor.attr("href").trim();
                    // Everything up to "Adicionado em" and everything from the first "<" are cut,
                    // leaving only the date text.
                    String date = dateElement.text().replaceAll(".*Adicionado em", "").replaceAll("<.*", "").trim();
                    // The first chapter on the page supplies the update date when none is known
                    // yet.
                    if(updateDate.isEmpty()) updateDate = date;
                    MangaInfo.ChapterInfo chapterInfo = new MangaInfo.ChapterInfo();
                    chapterInfo.name = name;
                    chapterInfo.link = chapterUrl;
                    chapterInfo.updateDate = date;
                    chapterList.add(chapterInfo);
                }
            } else if (template == 9){
                // Template 9 parsing is done by ChapterFetcher, which writes straight into manga;
                // its fields are then copied into the locals so the common tail writes the same
                // values back.
                ChapterFetcher.parseSiteDetails(manga, link);
                chapterList.addAll(manga.chapterList);
                desc = manga.desc;
                rate = manga.rate;
                views = manga.views;
                genres = manga.genres;
                author = manga.author;
                imgLink = manga.imgLink;
                link = manga.link;
                updateDate = manga.updateDate;
                status = manga.status;
                chapter = manga.chapter;
                chapterLink = manga.chapterLink;
            } else if (template == 3) {
                Element bodyElement = (new HtmlSource(link).getDocumentFromFetch()).body();
                // Template 3 pages have no null checks; a missing thumbnail throws and the catch
                // leaves the locals as they were.
                imgLink = bodyElement.getElementsByClass("img-thumbnail").first().attr("src");
                imgLink = AppHelper.resolveUrl(baseLink, imgLink);
                ArrayList<Element> liElement = bodyElement.getElementsByClass("media-heading manga-perfil");
                for (Element heading : liElement)
                {
                    String headingText = heading.text().trim();
                    if (headingText.startsWith("Autor:")) {
                        // The greedy ".*:" removes everything up to the last colon, so "Autor: A:
                        // B" yields "B".
                        author = headingText.replaceFirst(".*:", "").trim();
                    }
                    if (headingText.startsWith("Gênero(s):")) {
                        genres = headingText.replaceFirst(".*:", "").trim();
                    }
                    if (headingText.startsWith("Status:")) {
                        status = headingText.replaceFirst(".*:", "").trim();
                    }
                }
                Element element = bodyElement.getElementsByClass("panel-body").first();
                if(element != null) desc = element.text().trim();
                // Each release row gives one chapter: its first anchor holds the name and link,
                // and its last span holds the date.
                Iterator<Element> iterator = bodyElement.getElementsByClass("row lancamento-linha").iterator();
                while (iterator.hasNext()) {
                    Element next = iterator.next();
                    Element chapterAnchor = next.getElementsByTag("a").first();
                    Element dateElement = next.getElementsByTag("span").last();
                    String name = chapterAnchor.text().trim();
                    String chapterUrl = AppHelper.resolveUrl(baseLink, chapterAnchor.attr("href"));
                    // ownText takes only the text directly inside the span, without the text of
                    // nested elements.
                    String date = dateElement.ownText();
                    if(updateDate.isEmpty()) updateDate = date;
                    MangaInfo.ChapterInfo ch = new MangaInfo.ChapterInfo();
                    ch.name = name;
                    ch.link = chapterUrl;
                    ch.updateDate = date;
                    chapterList.add(ch);
                }
            } else if (template == 4) {
                // Template 4 reads the series block by class names, then loads the chapter list
                // from a paged JSON endpoint instead of the HTML page.
                Element bodyElement = (new HtmlSource(link).getDocumentFromFetch()).body();
                Element dataElement = bodyElement.getElementById("series-data");
                imgLink = dataElement.getElementsByClass("series-img").first().getElementsByTag("img").first().attr("src");
                genres = dataElement.getElementsByClass("carousel").first().text().trim();
                desc = dataElement.getElementsByClass("series-desc").first().text().trim();
                author = dataElement.getElementsByClass("series-author").first().ownText().trim();
                rate = dataElement.getElementsByClass("score-number").first().text().trim();
                // The total chapter count is read from a span; non-numeric text throws and drops
                // the whole template 4 parse.
                int count = Integer.parseInt(bodyElement.getElementsByClass("container-box default color-brown").first().getElementsByTag("span").first().text());
                // The series id is the last path segment of the link, and %d is filled with the
                // page number for each request.
                String urlPage = baseLink+"/series/chapters_list.json?page=%d&id_serie="+link.replaceAll(".*/","");
                List<MangaInfo.ChapterInfo> cachedInfo = new ArrayList<>();
                // Chapters already stored for this referer are reused, but only if the first
                // stored chapter link maps to template 4; otherwise they came from another source
                // and are dropped.
                if(MangaJsonStore.hasManga(refererUrl)) {
                    cachedInfo = MangaJsonStore.loadManga(refererUrl).chapterList;
                    if(cachedInfo.size() > 0) {
                        int curTemplate = templateForUrl(cachedInfo.get(0).link);
                        if(curTemplate != 4) {
                            cachedInfo.clear();
                        }
                    }
                }
                // Pages of 30 chapters that are not cached yet
                count = (int) Math.ceil((count - cachedInfo.size()) / 30.0);
                // With 95 chapters and 10 cached, (95 - 10) / 30.0 = 2.83 rounds up to 3 pages,
                // requested as pages 1 to 3. Because the queue is unbounded, ThreadPoolExecutor
                // never starts more threads than the core size.
                ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(AppHelper.CORE_POOL_SIZE, AppHelper.QUEUE_SIZE, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
                // Filled by the page tasks in whatever order they finish; the sort below gives a
                // copy of it a fixed order.
                final List<MangaInfo.ChapterInfo> finalChapterList = Collections.synchronizedList(new ArrayList<MangaInfo.ChapterInfo>());
                // Set when a task cannot be submitted, so the method neither waits for the pool
                // nor keeps partial results.
                boolean submitFailed = false;
                for (int i = 1; i <= count; i++) {
                    try {
                        final String foxurl = String.format(urlPage, i);
                        // Each task fetches one page and adds its chapters to the shared
                        // synchronized list.
                        mThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                try
                                {
                                    String responseString = new HtmlSource(foxurl).fetchHtmlDefault();
                                    JSONObject jSONObject = new JSONObject(responseString);
                                    JSONArray chapters = jSONObject.getJSONArray("chapters");
                                    for (int i = 0; i < chapters.length(); i++) {
                                        JSONObject jSONObject2 = (JSONObject) chapters.get(i);
                                        String name = jSONObject2.getString("number");
                                        name = AppHelper.getStringRes(R.string.chapter) + " " + name;
                                        JSONObject jSONObject3 = jSONObject2.getJSONObject("releases");
                                        // Only the first release listed under a chapter is used
                                        // for its link.
                                        String key = jSONObject3.keys().next();
                                        String link1 = jSONObject3.getJSONObject(key).getString("link");
                                        String link2 = AppHelper.resolveUrl(baseLink, link1);
                                        String date = jSONObject2.getString("date");
                                        // id_chapter becomes iNum, the only key the merged list is
                                        // sorted by.
                                        int iNum = jSONObject2.getInt("id_chapter");
                                        MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
                                        chapter.name = name;
                                        chapter.link = link2;
                                        chapter.updateDate = date;
                                        chapter.iNum = iNum;
                                        finalChapterList.add(chapter);
                                    }
                                }
                                catch (Throwable e) {
                                    // A failed page only loses its own chapters; the other pages
                                    // still add theirs.
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        // A rejected submission clears everything collected so far and stops
                        // submitting further pages.
                        finalChapterList.clear();
                        submitFailed = true;
                        break;
                    }
                }
                if (!submitFailed) {
                    try
                    {
                        mThreadPool.shutdown();
                        // shutdown lets the queued pages finish; the wait is capped at five
                        // minutes, and an interruption clears the collected chapters.
                        mThreadPool.awaitTermination(5, TimeUnit.MINUTES);
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                        finalChapterList.clear();
                    }
                }
                List<MangaInfo.ChapterInfo> sortedChapters;
                // Iterating a synchronizedList needs the list's own lock, so the copy is taken
                // inside a synchronized block.
                synchronized (finalChapterList) {
                    sortedChapters = new ArrayList<>(finalChapterList);
                }
                Collections.sort(sortedChapters, new Comparator<MangaInfo.ChapterInfo>()
                {
                    @Override
                    public int compare(MangaInfo.ChapterInfo s1, MangaInfo.ChapterInfo s2)
                    {
                        // Sorts newest first, by descending id_chapter.
                        return s2.iNum - s1.iNum;
                    }
                });
                // New chapters are prepended until the first cached name appears. For example,
                // fetched chapters 103 down to 98 with a cache starting at 100 add 103, 102 and
                // 101, followed by the whole cache.
                for (MangaInfo.ChapterInfo chapterInfo : sortedChapters) {
                    if(cachedInfo.size() > 0 && chapterInfo.name.equalsIgnoreCase(cachedInfo.get(0).name)) {
                        break;
                    }
                    chapterList.add(chapterInfo);
                }
                if(cachedInfo.size() > 0) chapterList.addAll(cachedInfo);
                final int chapterSize = chapterList.size();
                // After the merge, the newest chapter supplies the update date.
                if(chapterSize > 0) updateDate = chapterList.get(0).updateDate;
            } else {
                // Default parser for any other template: a page with a definition list of label
                // and value pairs and a chapters list.
                Document documentFromFetch = new HtmlSource(link).getDocumentFromFetch();
                Element bsElement = documentFromFetch.body();
                Node image = bsElement.getElementsByClass("img-responsive").first();
                Element summaryElement = bsElement.getElementsByClass("well").first().getElementsByTag("p").first();
                Element nameElement = bsElement.getElementsByClass("chapter-title-rtl").first().getElementsByTag("a").first();
                Element dataElement = bsElement.getElementsByClass("dl-horizontal").first();
                desc = summaryElement.text();
                chapter = nameElement.text();
                // A chapter title that starts with "#" gets a leading space.
                if(chapter.startsWith("#")) {
                    chapter = " " + chapter;
                }
                String ling = nameElement.attr("href");
                chapterLink = AppHelper.resolveUrl(baseLink, ling);
                imgLink = image.attr("src");
                // Each label is followed by its value, so the value is read at index i + 1; a
                // label in the last position would read past the end and throw.
                for (int i = 0; i < dataElement.children().size(); i++) {
                    Element tempElement = (Element) dataElement.children().get(i);
                    String tempText = tempElement.text().trim();
                    if(tempText.equalsIgnoreCase("Genere")) {
                        genres = ((Element)dataElement.children().get(i + 1)).text();
                    }
                    if(tempElement.text().trim().equalsIgnoreCase("Stato")) {
                        status = ((Element)dataElement.children().get(i + 1)).text();
                        // The site's "Ongoing" and "Complete" are replaced by the app's localized
                        // status strings, and any other value is kept as it is.
                        if(status.equalsIgnoreCase("Ongoing")) status = AppHelper.getStringRes(R.string.card_status);
                        if(status.equalsIgnoreCase("Complete")) status = AppHelper.getStringRes(R.string.card_ended);
                    }
                    if(tempElement.text().trim().equalsIgnoreCase("Autore")) {
                        author = ((Element)dataElement.children().get(i + 1)).text();
                    }
                    if(tempElement.text().trim().equalsIgnoreCase("Visite")) {
                        views = ((Element)dataElement.children().get(i + 1)).text() + " visite";
                    }
                }
                // The update date comes from the first date element on the page.
                updateDate = bsElement.getElementsByClass("date-chapter-title-rtl").first().text().trim();
                Elements waElement = documentFromFetch.getElementsByClass("chapters").first().getElementsByTag("li");
                for (Element element : waElement) {
                    // List items without an anchor, such as headers, are skipped.
                    if(element.getElementsByTag("a").size() == 0) continue;
                    Element nElement = element.getElementsByTag("a").first();
                    // Name and remark both come from the same first anchor, so the chapter's desc
                    // repeats its name.
                    Element raElement = element.getElementsByTag("a").first();
                    String name = nElement.text().trim();
                    if(name.startsWith("#")) {
                        // Titles that start with "#" get the fixed prefix "Capitolo ".
                        name = "Capitolo " + name;
                    }
                    String remarks = raElement.text().trim();
                    String link1 = nElement.attr("href");
                    link1 = AppHelper.resolveUrl(baseLink, link1);
                    String date = element.getElementsByClass("date-chapter-title-rtl").first().text().trim();
                    MangaInfo.ChapterInfo chapterItem = new MangaInfo.ChapterInfo();
                    chapterItem.name = name;
                    chapterItem.desc = remarks;
                    chapterItem.link = link1;
                    chapterItem.updateDate = date;
                    chapterList.add(chapterItem);
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        // A failed or empty scrape leaves the existing chapter list in place instead of clearing
        // it.
        if(chapterList.size() > 0) {
            manga.chapterList.clear();
            manga.chapterList.addAll(chapterList);
        }
        // The other fields are always written back, but each still holds its earlier value unless
        // a parser changed it.
        manga.desc = desc;
        manga.rate = rate;
        manga.views = views;
        manga.genres = genres;
        manga.author = author;
        manga.imgLink = imgLink;
        manga.link = link;
        manga.updateDate = updateDate;
        manga.status = status;
        // loadTime is set even when scraping failed, so the three-hour check at the top also holds
        // off retries for a manga that already has chapters.
        manga.loadTime = System.currentTimeMillis();
        manga.isCompleted = AppHelper.matchesReservedLabel(manga.status);
        // The newest chapter, at index 0, sets the latest chapter name, link and, when not blank,
        // the update date.
        if(manga.chapterList.size() > 0) {
            chapter = manga.chapterList.get(0).name;
            chapterLink = manga.chapterList.get(0).link;
            String mangaDate = manga.chapterList.get(0).updateDate;
            if(!AppHelper.isBlank(mangaDate)) {
                manga.updateDate = mangaDate;
            }
        }
        manga.chapter = chapter;
        manga.chapterLink = chapterLink;

        if(AppHelper.useInfoHost) {
            // When the info host is enabled, the finished record is serialized and posted in the
            // background under the referer and template.
            String json2 = MangaJsonStore.serializeManga(manga);
            AppHelper.postDataInBackground("MangaBrasil", refererUrl, templateForUrl(link), json2);
        }
        // The record is stored only when chapters were scraped and no entry exists yet for this
        // referer; an existing entry is not overwritten here.
        if(!AppHelper.isBlank(refererUrl) && chapterList.size() > 0) {
            if(!MangaJsonStore.hasManga(refererUrl)) {
                MangaJsonStore.saveManga( manga);
            }
        }
    }

    /**
     * Returns the page images of a chapter, each named name/folder/N.jpg with N counted from 1. A
     * ready list from the remote service wins; otherwise the chapter page is parsed by template,
     * and a result whose size disagrees with the expected total is returned as an empty list.
     */
    public List<MangaInfo.ImageInfo> getChapterPages(String name, String folder, String link) {
        List<MangaInfo.ImageInfo> imageList = AppHelper.fetchImageList("MangaBrasil", name, folder, link);
        if(imageList != null && imageList.size() > 0) {
            return imageList;
        }
        int total = 0;
        int count = 0;
        imageList = new ArrayList<>();
        try {
            String baseLink = AppHelper.extractBaseUrl(link, host);
            int template = templateForUrl(link);
            if(template == 0) {
                link = link.replaceAll(hostPattern, mainHost);
                Document bsElement = new HtmlSource(link).getDocumentFromFetch();
                String sourceString = bsElement.root().outerHtml();
                // The marker is 15 characters long, so status + 15 is the first character inside
                // the quoted array literal.
                int status = sourceString.indexOf("var images = [\"");
                if(status > 0) {
                    // The array text is cut at the first "\"]" and parsed as an HTML fragment, so
                    // the img tags inside its strings become elements.
                    sourceString = sourceString.substring(status + 15, sourceString.indexOf("\"]"));
                    Document body = Jsoup.parseBodyFragment(sourceString);
                    Elements imagesElements = body.getElementsByTag("img");
                    for (Element element : imagesElements) {
                        count++;
                        String imageName = name + "/" + folder + "/" + count + ".jpg";
                        // Removes every run of characters that is not a word character, a letter
                        // from the given range, a digit, "_", "/", "." or "-". Java's \w is ASCII
                        // only here, so "My Título/Ch 1/3.jpg" becomes "MyTtulo/Ch1/3.jpg".
                        imageName = imageName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        String imageUrl2 = element.attr("src");
                        MangaInfo.ImageInfo const2 = new MangaInfo.ImageInfo();
                        const2.name = imageName;
                        const2.link = imageUrl2;
                        const2.iNum = count;
                        imageList.add(const2);
                    }
                } else {
                    // Without the inline array the page is fetched again with getDocumentDefault
                    // and images are read from the slideshow block.
                    Element outIn3Element = new HtmlSource(link).getDocumentDefault().body();
                    Element kalleElement = outIn3Element.getElementsByClass("read-slideshow").first();
                    Elements imagesElements = kalleElement.getElementsByTag("img");
                    for (Element element: imagesElements) {
                        // Images inside a preload wrapper are skipped, so they do not take a page
                        // number.
                        if(element.parent().className().equalsIgnoreCase("preload")) {
                            continue;
                        }
                        count++;
                        String image1Name = name + "/" + folder + "/" + count + ".jpg";
                        image1Name = image1Name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        String price2Element = element.getElementsByTag("img").first().attr("src");
                        MangaInfo.ImageInfo const3 = new MangaInfo.ImageInfo();
                        const3.name = image1Name;
                        const3.link = price2Element;
                        const3.iNum = count;
                        imageList.add(const3);
                    }
                }
                total = imageList.size();
            } else if(template == 9){
                // Template 9 pages are fetched in parallel by ChapterFetcher from altHost,
                // replacing the link's first host.
                imageList.addAll(ChapterFetcher.fetchPagesParallel(name, folder, link.replaceFirst(hostPattern, altHost)));
                total = imageList.size();
            } else if(template == 3){
                Element linkElement = new HtmlSource(link).getDocumentFromFetch().body();
                Element image2Element = linkElement.getElementsByClass("col-sm-12 text-center").first();
                Elements imageList2Element = image2Element.getElementsByTag("img");
                for (Element imageElement: imageList2Element) {
                    String image3Element = imageElement.attr("src").trim();
                    // Only images whose path contains /leitor/mangas/ count as pages; other images
                    // on the page are skipped and take no number.
                    if(!image3Element.contains("/leitor/mangas/")) {
                        continue;
                    }
                    count++;
                    String image3Name = name + "/" + folder + "/" + count + ".jpg";
                    image3Name = image3Name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    String imageLink = AppHelper.resolveUrl(baseLink, image3Element);
                    MangaInfo.ImageInfo const5 = new MangaInfo.ImageInfo();
                    const5.name = image3Name;
                    const5.link = imageLink;
                    const5.iNum = count;
                    imageList.add(const5);
                }
                total = imageList.size();
            } else if(template == 4){
                Element element2 = new HtmlSource(link).getDocumentFromFetch().body();
                String str = element2.html();
                // The token is the text between the first "?token=" in the page HTML (7
                // characters) and the next "&".
                int pos = str.indexOf("?token=") + 7;
                int end = str.indexOf("&", pos);
                String token = str.substring(pos, end);
                // The release id is the path segment just before "/capitulo-": for
                // ".../leitor/x/123/capitulo-5" it is "123".
                String id = link.replaceAll("/capitulo-.*","").replaceAll(".*/","");
                String requestUrl = baseLink+"/leitor/pages.json?key="+token+"&id_release="+id;
                String sourceString = new HtmlSource(requestUrl).fetchHtmlDefault();
                JSONObject imagesJson = new JSONObject(sourceString);
                JSONArray imagesArray = imagesJson.getJSONArray("images");
                for(int i = 0; i < imagesArray.length(); i++){
                    count++;
                    String mangaImage = imagesArray.getString(i);
                    String image2Name = name + "/" + folder + "/" + count + ".jpg";
                    image2Name = image2Name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    // Escaped slashes "\/" in the JSON strings are turned back into "/" before the
                    // URL is resolved.
                    mangaImage = mangaImage.replaceAll("\\\\/","/");
                    String imageLink = AppHelper.resolveUrl(baseLink, mangaImage);
                    MangaInfo.ImageInfo const5 = new MangaInfo.ImageInfo();
                    const5.name = image2Name;
                    const5.link = imageLink;
                    const5.iNum = count;
                    imageList.add(const5);
                }
                total = imageList.size();
            } else {
                Element linkElement = new HtmlSource(link).getDocumentFromFetch().body();
                Element image2Element = linkElement.getElementById("all");
                Elements imageList2Element = image2Element.getElementsByTag("img");
                // Here the total is set before the loop, so an exception in the middle leaves
                // fewer entries than the total and the list is discarded below; the other
                // templates set the total after their loop, so a failure there leaves it at 0 and
                // any partial list is discarded the same way.
                total = imageList2Element.size();
                for (Element imageElement: imageList2Element) {
                    count++;
                    String image3Name = name + "/" + folder + "/" + count + ".jpg";
                    image3Name = image3Name.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    String image3Element = imageElement.attr("data-src").trim();
                    String imageLink = AppHelper.resolveUrl(baseLink, image3Element);
                    MangaInfo.ImageInfo const5 = new MangaInfo.ImageInfo();
                    const5.name = image3Name;
                    const5.link = imageLink;
                    const5.iNum = count;
                    imageList.add(const5);
                }
            }
        } catch (Throwable e){
            e.printStackTrace();
        }

        // A partial page list is never returned; callers get an empty list instead.
        if(total != imageList.size()) {
            return new ArrayList<>();
        }

        if(AppHelper.useHost) {
            // When the upload flag is set, the list is posted asynchronously under the name and
            // folder.
            AppHelper.postDataAsync("MangaBrasil", name, folder, MangaJsonStore.serializeImageList(imageList));
        }
        return imageList;
    }

    /**
     * Builds the shared title list in AppHelper.mangaList, from the remote list service when it
     * answers, else by scraping the template 2 sources in parallel, and removes blocked titles in
     * both cases. The mangaLoaded flag tells concurrent callers that a load is running.
     */
    public List<MangaInfo> getMangaList() {
        MangaInfo manga;
        // An empty list with the flag set means another call is loading; this one polls once a
        // second for up to two minutes until the flag clears, then returns the shared list as it
        // stands.
        if(AppHelper.mangaList.size() == 0 && AppHelper.mangaLoaded) {
            try {
                int time = 0;
                while (time < 2 *60* 1000 && AppHelper.mangaLoaded == true) {
                    Thread.sleep(1000);
                    time += 1000;
                }
                return AppHelper.mangaList;
            }
            catch (Throwable e){
                e.printStackTrace();
            }
        }
        if(AppHelper.mangaList.size() == 0){
            // Setting the flag before loading makes other callers wait instead of starting a
            // second load.
            AppHelper.mangaLoaded = true;
            try {
                if(AppHelper.useListHost) {
                    // The remote list is requested with the first source link and a 20 second
                    // timeout.
                    String fooFool = String.format(AppHelper.MANGA_LIST_URL, "MangaBrasil", AppHelper.urlEncodeSpaces(sourceLinks[0]));
                    String findHTML = AppHelper.fetchUrlWithTimeout(fooFool,20 * 1000);
                    if(findHTML != null && !findHTML.isEmpty()) {
                        List<MangaInfo> foxmangadata = MangaJsonStore.parseMangaList(findHTML);
                        if (foxmangadata != null && foxmangadata.size() > 0) {
                            Set<MangaInfo> mangaSet = new HashSet<>();
                            // Duplicates are dropped through a HashSet, so equality is whatever
                            // MangaInfo defines; the set loses order, which the sort by name
                            // restores.
                            mangaSet.addAll(foxmangadata);
                            AppHelper.mangaList.clear();
                            AppHelper.mangaList.addAll(mangaSet);
                            // compareTo on names is case-sensitive, so uppercase names sort before
                            // lowercase ones.
                            Collections.sort(AppHelper.mangaList, (z1, z2) -> z1.name.compareTo(z2.name));
                            List<String> blockList = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                            List<MangaInfo> delList = new ArrayList<>();
                            for (int i = 0; i < AppHelper.mangaList.size(); i++) {
                                manga = AppHelper.mangaList.get(i);
                                if (blockList.contains(manga.name)) {
                                    delList.add(manga);
                                }
                            }
                            AppHelper.mangaList.removeAll(delList);
                            // The flag is cleared before returning early, releasing any waiting
                            // callers.
                            AppHelper.mangaLoaded = false;
                            return AppHelper.mangaList;
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Results are keyed by host so the merge below can read them in sourceHosts order,
            // whatever order the threads finish in.
            final Map<String,List<MangaInfo>> domainsList = new ConcurrentHashMap<>();
            try {
                ThreadPoolExecutor foxthreads = new ThreadPoolExecutor(AppHelper.CORE_POOL_SIZE, AppHelper.QUEUE_SIZE, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
                for (int index = 0; index < sourceLinks.length; index++) {
                    // Only sources whose template is 2 are submitted, so the branch below for
                    // template 2 is the one that runs in these tasks.
                    if (sourceTemplates[index] == 2) {
                        final int foxindex = index;
                        foxthreads.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final List<MangaInfo> foxList = new ArrayList<>();
                                    final String domain = sourceHosts[foxindex];
                                    final String foolink = sourceLinks[foxindex];
                                    // A source with a blank link contributes nothing and adds no
                                    // map entry.
                                    if(AppHelper.isBlank(foolink)) return;
                                    final String responseString = new HtmlSource(foolink).fetchHtmlDefault();
                                    Document foxsire = Jsoup.parse(responseString);
                                    Element alternateelement = foxsire.body();
                                    if (sourceTemplates[foxindex] == 2) {
                                        Elements titlebn = alternateelement.getElementsByTag("a");
                                        for (Element foxmangalist : titlebn) {
                                            MangaInfo manga = new MangaInfo();
                                            manga.name = foxmangalist.text().trim();
                                            manga.link = foxmangalist.attr("href").trim();
                                            if (manga.link.isEmpty()) continue;
                                            // Relative anchor links are resolved against the
                                            // source host; anchors with an empty href or blank
                                            // text are skipped.
                                            manga.link = AppHelper.resolveUrl(domain, manga.link);
                                            if(AppHelper.isBlank(manga.name)) continue;
                                            foxList.add(manga);
                                        }
                                    } else if(sourceTemplates[foxindex] == 1) {
                                        // nothing to parse for this template
                                    } else if(sourceTemplates[foxindex] == 3) {
                                        // nothing to parse for this template
                                    } else {
                                        Elements titlebn = alternateelement.getElementsByTag("a");
                                        for (Element foxmangalist : titlebn) {
                                            MangaInfo manga = new MangaInfo();
                                            manga.name = foxmangalist.text().trim();
                                            manga.link = foxmangalist.attr("href").trim();
                                            if (manga.link.isEmpty()) continue;
                                            manga.link = AppHelper.resolveUrl(domain, manga.link);
                                            if(AppHelper.isBlank(manga.name)) continue;
                                            foxList.add(manga);
                                        }
                                    }
                                    domainsList.put(domain, foxList);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
                foxthreads.shutdown();
                // The wait is capped at three minutes; sources not finished by then are missing
                // from the merge.
                foxthreads.awaitTermination(3, TimeUnit.MINUTES);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            try {
                List<MangaInfo> destList = new ArrayList<>();
                // Sources are merged in sourceHosts order and a title already present under any
                // casing is skipped, so the earliest host wins for each name.
                for (String source : sourceHosts) {
                    if (domainsList.containsKey(source)) {
                        for (MangaInfo pair : domainsList.get(source)) {
                            if (pair == null) continue;
                            if(AppHelper.isBlank(pair.name) || AppHelper.isBlank(pair.link)) continue;
                            boolean found = false;
                            for (MangaInfo mangaItem : destList) {
                                if (mangaItem.name.equalsIgnoreCase(pair.name)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) destList.add(pair);
                        }
                    }
                }
                Set<MangaInfo> uniqueSet = new HashSet<>();
                uniqueSet.addAll(destList);
                AppHelper.mangaList.clear();
                AppHelper.mangaList.addAll(uniqueSet);
                Collections.sort(AppHelper.mangaList, (z1, z2) -> z1.name.compareTo(z2.name));
            } catch (Throwable e){
                e.printStackTrace();
            }

            try {
                // Titles found in the stored BLOCK list are removed by exact, case-sensitive name.
                List<String> blockList = AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK");
                if(blockList.size() > 0){
                    List<MangaInfo> blockedItems = new ArrayList<>();
                    for (int i = 0; i < AppHelper.mangaList.size(); i++) {
                        MangaInfo manga2 = AppHelper.mangaList.get(i);
                        if (blockList.contains(manga2.name)) {
                            blockedItems.add(manga2);
                        }
                    }
                    AppHelper.mangaList.removeAll(blockedItems);
                }
            } catch (Throwable e){
                e.printStackTrace();
            }
        }
        // Cleared on every path that reaches here, including when the list was already filled and
        // nothing was loaded.
        AppHelper.mangaLoaded = false;
        return AppHelper.mangaList;
    }

    /**
     * Applies each line of the remote rule file whose start matches a known prefix, stores the
     * value after it, then picks homeTemplate. Rules run in file order and a later line with the
     * same prefix overrides an earlier one.
     */
    public void loadConfig() {
        String connectionTask = AppHelper.fetchUrlWithTimeout(configUrl,5 * 1000);
        String[] rules = connectionTask.split("\n");
        for(String rule:rules){
            if(rule.startsWith("EXCEPT_LINK:")){
                // Each substring index equals the prefix length, for example 12 for
                // "EXCEPT_LINK:", so the value is everything after the colon.
                AppHelper.BLOCKED_HOSTS = rule.substring(12);
            }
            if(rule.startsWith("EXCEPT_TEXT:")){
                AppHelper.TITLE_MARKER = rule.substring(12);
            }
            if(rule.startsWith("USER_AGENT:")){
                AppHelper.putUserAgent(host, rule.substring(11));
            }
            if(rule.startsWith("HOST_X_REQUEST:")){
                AppHelper.EMPTY_TEXT = rule.substring(15);
            }
            if(rule.startsWith("STRING_CAPCHA:")){
                AppHelper.CAPTCHA_PATH = rule.substring(14);
            }
            if(rule.startsWith("STRING_5SECOND:")){
                AppHelper.CLOUDFLARE_MARKERS = rule.substring(15);
            }
            if(rule.startsWith("USE_HOME_TEMPLATE:")){
                homeTemplate = rule.substring(18);
            }
            if(rule.startsWith("LIST_HOME_TEMPLATE:")){
                listTemplate = rule.substring(19);
            }
            if(rule.startsWith("COOKIE:")){
                // Boolean rules count as true only for "YES" in any letter case; any other value
                // sets false.
                cookieEnabled = rule.substring(7).equalsIgnoreCase("YES");
            }
            if(rule.startsWith("NUMBER_PAGE:")){
                AppHelper.DEFAULT_PAGE_SIZE_TEXT = rule.substring(12);
            }
            if(rule.startsWith("IMAGE_TEXT:")){
                imageTextDomain = rule.substring(11);
            }
            if(rule.startsWith("SHOW_SPLASH_ADS:")){
                AppHelper.showSplashAds = rule.substring(16).equalsIgnoreCase("YES");
            }
            if(rule.startsWith("HTTP_ACCEPT:")){
                AppHelper.ACCEPT_HEADER = rule.substring(12);
            }
            if(rule.startsWith("HTTP_ACCEPT_LANGUAGE:")){
                AppHelper.ACCEPT_ALL = rule.substring(21);
            }
            if(rule.startsWith("USE_HOST:")){
                AppHelper.useHost = rule.substring(9).equalsIgnoreCase("YES");
            }
            if(rule.startsWith("USE_INFO_HOST:")){
                AppHelper.useInfoHost = rule.substring(14).equalsIgnoreCase("YES");
            }
            if(rule.startsWith("USE_HOST_UPDATED:")){
                AppHelper.useHostUpdated = rule.substring(17).equalsIgnoreCase("YES");
            }
            if(rule.startsWith("USE_LIST_HOST:")){
                AppHelper.useListHost = rule.substring(14).equalsIgnoreCase("YES");
            }
            if(rule.startsWith("USE_HOST_REDIRECT:")){
                AppHelper.useHostRedirect = rule.substring(18).equalsIgnoreCase("YES");
            }
            if(rule.startsWith("USE_DETAIL_HOST:")){
                AppHelper.useDetailHost = rule.substring(16).equalsIgnoreCase("YES");
            }
            if(rule.startsWith("AUTO_SYNC:")){
                AppHelper.autoSync = rule.substring(10).equalsIgnoreCase("YES");
            }
            if(rule.startsWith("HOST_X_REQUEST:")){
                AppHelper.EMPTY_TEXT = rule.substring(15);
            }
            if(rule.startsWith("API_GET_IMAGE:")){
                // A blank value keeps the current mode, while a non-numeric one throws out of the
                // loop and leaves the remaining rules unapplied.
                String imageMode = rule.substring(14).trim();
                if(imageMode.length() > 0) {
                    imageApiMode = Integer.parseInt(imageMode);
                }
            }
            if(rule.startsWith("USE_INTERCEPT:")){
                AppHelper.useIntercept = rule.substring(14).equalsIgnoreCase("YES");
            }
            if(rule.startsWith("TEXT:")){
                AppHelper.TITLE_MARKER = rule.substring(5);
            }
            if(rule.startsWith("HOST_FORMAT_OLD:")){
                // HOST_URL_CHANGE rewrites URLs with the hostPattern that is current at that
                // moment, so HOST_FORMAT_OLD, and HOST_IMG_CHANGE for imageBase, take effect on
                // the rewrite only if they come earlier in the file.
                hostPattern = rule.substring(16);
            }
            if(rule.startsWith("HOST_IMG_FORMAT_OLD:")){
                imageHostPattern = rule.substring(20);
            }
            if(rule.startsWith("HOST_URL_CHANGE_9:")){
                altHost = rule.substring(18);
            }
            if(rule.startsWith("HOST_URL_CHANGE:")){
                // Every URL derived from the old host is rewritten or rebuilt from the new one;
                // fields that are not listed here keep their old host.
                mainHost = rule.substring(16);
                popularUrl = popularUrl.replaceFirst(hostPattern,mainHost);
                mangasUrl = mangasUrl.replaceFirst(hostPattern,mainHost);
                pagePathFormat = "/page/%d";
                imageBase = imageBase.replaceFirst(imageHostPattern,imageHost);
                host = host.replaceFirst(hostPattern,mainHost);
                searchUrl = host + "/mangas?l=";
                findUrl = findUrl.replaceFirst(hostPattern,mainHost);
                // The second list URL is rebuilt with a different path than the one the field
                // starts with.
                listUrls = new String[]{popularUrl, host+"/lancamentos", host+"/mangas/novos"};
                statusUrls = new String[]{host+"/mangas/completos", host+"/mangas/ativos"};
                releasesPageFormat = releasesPageFormat.replaceFirst(hostPattern,mainHost);
            }
            if(rule.startsWith("HOST_IMG_CHANGE:")){
                imageHost = rule.substring(16);
            }
            if(rule.startsWith("HOST_LIST_OLD:")){
                hostList = rule.substring(14);
            }
            if(rule.startsWith("CHECK_VALID_DATA:")){
                AppHelper.checkValidData = rule.substring(17).equalsIgnoreCase("YES");
            }
            if(rule.startsWith("LIST_MANGA_HOST:")){
                // The host, link and template arrays are replaced by separate rules, so the file
                // has to supply lists of matching length to keep their indexes aligned.
                sourceHosts = rule.substring(16).split(";");
            }
            if(rule.startsWith("LIST_MANGA_LINK:")){
                sourceLinks = rule.substring(16).split(";");
            }
            if(rule.startsWith("LIST_MANGA_BLOCK:")){
                // Names from the rule are added to the stored BLOCK list without duplicates;
                // existing entries are kept.
                List<String> foxlist = Arrays.asList(rule.substring(17).split(";"));
                if(foxlist.size() > 0){
                    ArrayList<String> blocklist = AppHelper.getInstance().getPrefs(AppHelper.getInstance().getCurrentActivity()).getStringList("BLOCK");
                    for (String foxname:foxlist){
                        if(!blocklist.contains(foxname)){
                            blocklist.add(foxname);
                        }
                    }
                    AppHelper.getInstance().getPrefs(AppHelper.getInstance().getCurrentActivity()).putStringList("BLOCK",blocklist);
                }
            }
            if(rule.startsWith("LIST_MANGA_TEMPLATE:")){
                // The template list is replaced only if every entry parses as an integer;
                // otherwise the previous array stays.
                String[] foxlist = rule.substring(20).split(";");
                try {
                    int[] tmp = new int[foxlist.length];
                    for(int i = 0; i < foxlist.length; i++) {
                        tmp[i] = Integer.parseInt(foxlist[i]);
                    }
                    sourceTemplates = tmp;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if(rule.startsWith("CONTAINS_TEXT:")){
                AppHelper.HTML_END_MARKER = rule.substring(14);
            }
            if(rule.startsWith("UNCONTAINS_TEXT:")){
                AppHelper.MOVING_MESSAGE = rule.substring(16);
            }
            if(rule.startsWith("LINK:")){
                linkPrefix = rule.substring(5);
            }
        }

        // Use the first listed template whose host is reachable
        String[] templates = listTemplate.split(";");
        // Tries the templates in listTemplate order. With "0;9", the host for template 0 is
        // checked first, and template 9 is used only if that host is blank or unreachable; if none
        // answers, homeTemplate keeps its earlier value.
        for(String template:templates){
            try {
                // This local host hides the static field of the same name.
                String host = hostForTemplate(Integer.parseInt(template),"");
                if(!AppHelper.isBlank(host) && AppHelper.isReachable(host)){
                    homeTemplate = template;
                    return;
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Refreshes one stored manga and reports whether it now counts as new. Returns true at once
     * for entries already new or completed, false when there is no link or on any failure.
     */
    public boolean syncMangaInfo(String source) {
        try{
            MangaInfo manga = MangaJsonStore.loadManga(source);
            if(manga.isNew || manga.isCompleted) {
                return true;
            }
            if(manga.link.isEmpty()) {
                return false;
            }
            // loadMangaDetails changes the in-memory copy and does not overwrite an existing
            // stored entry, so the second load below still gives the chapters that were stored
            // before.
            loadMangaDetails(source, manga, manga.link);
            // The newest chapter name is compared by name, not by link; an empty chapter list
            // throws here and the method returns false.
            String lastChapterLink = manga.chapterList.get(0).name;
            MangaInfo storedManga = MangaJsonStore.loadManga(source);
            if(storedManga.chapterList.size() > 0) {
                // A different newest chapter, ignoring case, marks the manga new and saves the
                // merged record.
                if(!lastChapterLink.isEmpty() && !lastChapterLink.equalsIgnoreCase(storedManga.chapterList.get(0).name)) {
                    manga = AppHelper.getInstance().mergeMangaInfo(manga);
                    manga.isNew = true;
                    MangaJsonStore.saveManga( manga);
                }
            } else {
                // A stored entry without chapters is treated as changed as well.
                manga = AppHelper.getInstance().mergeMangaInfo(manga);
                manga.isNew = true;
                MangaJsonStore.saveManga( manga);
            }
            // The update date is recorded for the source after every check that gets this far,
            // whether or not the manga changed.
            AppHelper.saveDate(AppHelper.getInstance().getCurrentActivity(), source, manga.updateDate);
            // True when this check marked the series new.
            return manga.isNew;
        } catch (Throwable e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Imports backed-up preferences into the local store and reports progress: 50 after the string
     * lists are merged, then from 50 up to 100 across the entries.
     */
    public void importPreferences(HashMap<String, ?> entries, ProgressListener progressListener) {
        if(entries == null) return;
        try {

            // The named lists are merged only when the keep-menu flag is not set.
            if(!AppHelper.getInstance().isKeepMenu(MyApplication.getContext())) {
                AppHelper.getInstance().mergeStringList(entries,"FAVORITES");
                AppHelper.getInstance().mergeStringList(entries,"FOLLOW");
                AppHelper.getInstance().mergeStringList(entries,"BLOCK");
                AppHelper.getInstance().mergeStringList(entries,"DOWNLOAD");
                AppHelper.getInstance().mergeStringList(entries,"RECENT");
            }

            if(progressListener != null) {
                progressListener.onProgressUpdate(50);
            }

            // Combined names from all five lists; a stored manga record is imported only when its
            // name appears in one of them.
            ArrayList<String> listMangaInfo = AppHelper.getInstance().getPrefsHelper().getStringList("FAVORITES");
            listMangaInfo.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("FOLLOW"));
            listMangaInfo.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("BLOCK"));
            listMangaInfo.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD"));
            listMangaInfo.addAll(AppHelper.getInstance().getPrefsHelper().getStringList("RECENT"));
            SharedPreferences.Editor editor = AppHelper.getInstance().getPrefsHelper().edit();
            int total = entries.keySet().size();
            int step = 0;
            String[] keys = entries.keySet().toArray(new String[]{});
            for (String key : keys) {
                Object val = entries.get(key);
                if (key.startsWith("MANGA-")) {
                    // Keys have the form MANGA-<name>, and the name is what is checked against the
                    // combined list.
                    if (listMangaInfo.contains(key.replaceFirst("MANGA-",""))) {
                        String val2 = (String) val;
                        try {
                            String MangaName = key.replaceFirst("MANGA-", "");
                            ArrayList<String> downloadlist = AppHelper.getInstance().getPrefsHelper().getStringList("DOWNLOAD");
                            // An existing record is replaced from the backup unless the manga is
                            // in the download list; a missing record is written as the raw JSON
                            // string.
                            if (MangaJsonStore.hasManga(MangaName)) {
                                if (!downloadlist.contains(MangaName)) {
                                    MangaInfo tempInfo = MangaJsonStore.parseManga(val2);
                                    if(tempInfo != null && !tempInfo.name.isEmpty()) {
                                        MangaJsonStore.saveMangaToEditor(tempInfo, editor);
                                    }
                                }
                            } else {
                                editor.putString("MANGA-" + MangaName, val2);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else if (AppHelper.getInstance().getPrefsHelper() == null || !AppHelper.getInstance().getPrefsHelper().hasKey(key)) {
                    // Try the value as int, then boolean, then string
                    try {
                        // The value's type is found by trying casts in turn: Integer, then
                        // Boolean, then String; a value of any other type is skipped.
                        editor.putInt(key, (Integer) val);
                    } catch (ClassCastException notInt) {
                        try {
                            editor.putBoolean(key, (Boolean) val);
                        } catch (ClassCastException notBoolean) {
                            try {
                                editor.putString(key, (String) val);
                            } catch (ClassCastException notString) {
                                notString.printStackTrace();
                            }
                        }
                    }
                }
                step ++;
                // With 200 entries, step 20 gives progress 1000, and 1000 / 200 = 5 passes the % 5
                // check, so the listener gets 55; updates come only when the integer percentage is
                // a multiple of 5.
                int progress = (step * 50);
                if(progress / total % 5 == 0 && progressListener != null) {
                    progressListener.onProgressUpdate((progress / total) + 50);
                }
            }
            // All writes go through one editor and are committed together at the end.
            editor.commit();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void scheduleJob(Context context) {
        ComponentName serviceName = new ComponentName(context, MangaJobService.class);
        // The job id is fixed at 0, so scheduling again replaces the earlier job.
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
        // 10800000 ms is three hours of minimum delay, and the 18000000 ms deadline is five hours.
        builder.setMinimumLatency(10800000L);
        builder.setOverrideDeadline(18000000L);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        try {
            // Clears every job of the app first; a failure here is logged and scheduling still
            // goes ahead.
            jobScheduler.cancelAll();
        } catch (Throwable e){
            e.printStackTrace();
        }
        jobScheduler.schedule(builder.build());
    }

    /**
     * Loads the account data saved under the stored e-mail, imports it without a progress
     * listener, then runs a backup and clears the keep-menu flag when the backup reports success.
     */
    public void runBackgroundSync(Context context) {
        SharedPreferences xime = context.getSharedPreferences("MangaBrasilInfo",Context.MODE_PRIVATE);
        String email = xime.getString("Email","");
        HashMap<String, ?> data = AppHelper.loadAccountData("MangaBrasil",email);
        importPreferences(data, null);
        if(AppHelper.backupAccountData("MangaBrasil",email)) {
            AppHelper.getInstance().setKeepMenu(context,false);
        }
    }
}
