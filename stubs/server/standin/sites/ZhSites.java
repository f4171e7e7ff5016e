/*
 * Answers simulated web requests from the shared catalogue, routing by host and path in answer and
 * returning null for an unknown path or an id the catalogue lacks. The search-site hosts get a
 * title search page. The mobile host serves page images and chapter reader pages. The main host
 * serves a JSON list filtered by tag id and ordered by the sort code, a keyword search over title
 * and author, covers and detail pages. The list and the keyword search both cut the selected
 * titles into pages of four, so eleven titles make three pages. A reader page carries its image
 * list as a script that packed encodes by replacing each distinct word with its base-62 index, so
 * the first new word becomes "0" and index 62 becomes "10", and wraps the result in an eval
 * function that puts the words back.
 */
package standin.sites;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Catalogue;
import standin.Catalogue.Chapter;
import standin.Catalogue.Manga;
import standin.Site;

/**
 * Stand-in for the Chinese source's site dm5 (app.core.MangaChineseSource template 0, man.appworld.zh),
 * the host its screens reach by plain fetch: on en.dm5.com the list API /dm5.ashx?action=getclasscomics
 * (JSON; tagid = a tag id of the site's table below, sort 2 latest update, 10 most read, 18 newest; at
 * most four to a page, "Count" is the number of pages), the keyword search /search?title=..&amp;page=P
 * (title or author; the first match of page 1 is the featured block), the detail page /manhua-&lt;id&gt;/,
 * covers; on m.dm5.com a chapter /m-&lt;id&gt;-&lt;n&gt;/, whose page list comes in a packed script as the
 * site delivers it, and the pages. The app's search also asks www.manhuagui.com (template 1): its
 * search page /s/&lt;q&gt;.html lists the same titles. Dates read yyyy-MM-dd HH:mm:ss.
 */
public class ZhSites extends Site {

    static final String BASE = "http://en.dm5.com", MOBILE = "http://m.dm5.com";
    static final int PAGE_SIZE = 4;
    /** The site's tag ids (the app's MangaChineseSource.genreIds) for the catalogue's genres. */
    static final Map<String, String> TAGS = Map.ofEntries(Map.entry("31", "Action"), Map.entry("26", "Romance"),
            Map.entry("1", "School-Life"), Map.entry("2", "Adventure"), Map.entry("25", "Sci-fi"), Map.entry("17", "Mystery"),
            Map.entry("37", "Comedy"), Map.entry("14", "Fantasy"), Map.entry("29", "Horror"), Map.entry("20", "Supernatural"),
            Map.entry("4", "Historical"), Map.entry("40", "Mecha"));
    static final Map<String, Comparator<Manga>> ORDER = Map.of("10", Catalogue.BY_VIEWS,
            "18", Catalogue.BY_ADDED);

    @Override
    public List<String> hosts() {
        return List.of("en.dm5.com", "m.dm5.com", "manhuagui.com", "www.manhuagui.com");
    }

    @Override
    public String mangaLink(Manga m) {
        return BASE + "/manhua-" + m.id + "/";
    }

    @Override
    public String coverLink(Manga m) {
        return BASE + "/cover/" + m.id + ".png";
    }

    @Override
    public String chapterLink(Manga m, Chapter c) {
        return BASE + "/m-" + m.id + "-" + c.number + "/";
    }

    @Override
    public String chapterName(Manga m, Chapter c) {
        return "\u7b2c" + c.number + "\u8bdd " + c.title;
    }

    static String time(Chapter c) {
        return c.date + " 00:00:00";
    }

    @Override
    public Page answer(Request rq) throws Exception {
        String path = rq.path.replaceAll("^/+|/+$", "");
        Matcher chapter = Pattern.compile("m-(.+)-(\\w+)").matcher(path);
        int page = rq.param("page").isEmpty() ? 1 : Integer.parseInt(rq.param("page"));
        if (rq.host.endsWith("manhuagui.com")) {
            return path.startsWith("s/") ? bookResults(path.substring(2).replace(".html", "").toLowerCase()) : null;
        } else if (rq.host.equals("m.dm5.com")) {
            if (path.startsWith("pic/")) {
                String[] parts = path.split("/");
                Manga m = catalogue.find(parts[1]);
                Chapter c = m == null ? null : m.chapter(parts[2]);
                int p = c == null ? 0 : Integer.parseInt(parts[3].replace(".png", ""));
                return p < 1 || p > c.pages ? null : Page.png(Catalogue.picture(m.cover, p));
            }
            Manga m = chapter.matches() ? catalogue.find(chapter.group(1)) : null;
            Chapter c = m == null ? null : m.chapter(chapter.group(2));
            return c == null ? null : reader(m, c);
        } else if (path.equals("dm5.ashx")) {
            String genre = TAGS.get(rq.param("tagid"));
            Predicate<Manga> filter = rq.param("tagid").matches("0?") ? m -> true : m -> genre != null && m.hasGenre(genre);
            return list(catalogue.select(filter, ORDER.getOrDefault(rq.param("sort"), Catalogue.BY_DATE)), Integer.parseInt(rq.param("pageindex")));
        } else if (path.equals("search")) {
            String q = rq.param("title").toLowerCase();
            return search(catalogue.select(m -> m.title.toLowerCase().contains(q) || m.author.toLowerCase().contains(q), Catalogue.BY_DATE), page);
        } else if (path.startsWith("cover/")) {
            Manga m = catalogue.find(path.substring(6).replace(".png", ""));
            return m == null ? null : Page.png(Catalogue.picture(m.cover, 0));
        } else if (path.startsWith("manhua-")) {
            Manga m = catalogue.find(path.substring(7));
            return m == null ? null : detail(m);
        }
        return null;
    }

    private String header() {
        StringBuilder nav = new StringBuilder("<div class=\"header\"><a href=\"/\">\u52a8\u6f2b\u5c4b</a>\n<ul class=\"nav\">");
        for (Map.Entry<String, String> tag : new TreeMap<>(TAGS).entrySet()) {
            nav.append("<li><a href=\"/manhua-list-tag").append(tag.getKey()).append("/\">").append(esc(tag.getValue())).append("</a></li>");
        }
        return nav.append("</ul></div>\n").toString();
    }

    private Page list(List<Manga> all, int page) {
        StringBuilder items = new StringBuilder();
        for (Manga m : Catalogue.page(all, page, PAGE_SIZE)) {
            Chapter last = m.latest();
            items.append(items.length() == 0 ? "" : ",").append("{\"Title\":").append(json(m.title)).append(",\"UrlKey\":")
                    .append(json("/manhua-" + m.id + "/")).append(",\"ShowLastPartName\":").append(json(last == null ? "" : chapterName(m, last)))
                    .append(",\"LastPartUrl\":").append(json(last == null ? "" : "/m-" + m.id + "-" + last.number + "/"))
                    .append(",\"ShowConver\":").append(json(coverLink(m))).append(",\"Content\":").append(json(m.description))
                    // The app reads Star 0 as ongoing, any other value as completed.
                    .append(",\"Star\":").append(m.status.equals("Completed") ? 5 : 0)
                    .append(",\"LastUpdateTime\":").append(json(last == null ? "" : time(last))).append(",\"ShowReads\":")
                    .append(json(String.valueOf(m.views))).append(",\"Author\":[").append(json(m.author)).append("]}");
        }
        return Page.json("{\"Count\":" + Catalogue.pageCount(all.size(), PAGE_SIZE) + ",\"UpdateComicItems\":[" + items + "]}");
    }

    private Page search(List<Manga> all, int page) {
        List<Manga> shown = Catalogue.page(all, page, PAGE_SIZE);
        StringBuilder body = new StringBuilder(header());
        for (Manga m : shown) {
            Chapter last = m.latest();
            String lastName = last == null ? "" : esc(chapterName(m, last)), lastLink = last == null ? "" : "/m-" + m.id + "-" + last.number + "/";
            if (page == 1 && m == shown.get(0)) {
                body.append("<div class=\"banner_detail_form mt70\">\n<div class=\"cover\"><a href=\"/manhua-").append(m.id).append("/\" title=\"")
                        .append(esc(m.title)).append("\"><img src=\"").append(coverLink(m)).append("\"></a></div>\n<div class=\"info\"><p class=\"title\"><span>")
                        .append(esc(m.title)).append(" <span class=\"score\"></span></span></p>\n<p class=\"subtitle\">\u4f5c\u8005\uff1a").append(esc(m.author))
                        .append("</p>\n<p class=\"tip\"><span class=\"block\">\u72b6\u6001 ").append(esc(m.status)).append("</span><span class=\"block\">\u9898\u6750 ")
                        .append(esc(String.join(" ", m.genres))).append("</span><span class=\"block\">\u6218\u529b\uff1a").append(m.views)
                        .append("</span></p>\n<p class=\"content\">").append(esc(m.description)).append("</p>\n<div class=\"bottom\"><a class=\"btn-2\" href=\"")
                        .append(lastLink).append("\" title=\"").append(lastName).append("\">").append(lastName).append("</a></div></div></div>\n<ul class=\"mh-list\">\n");
            } else {
                body.append(body.indexOf("mh-list") < 0 ? "<ul class=\"mh-list\">\n" : "").append("<li><div class=\"mh-item\"><a href=\"/manhua-")
                        .append(m.id).append("/\" title=\"").append(esc(m.title)).append("\"><p class=\"mh-cover\" style=\"background-image: url(")
                        .append(coverLink(m)).append(")\"></p></a>\n<div class=\"mh-item-detali\"><h2 class=\"title\">").append(esc(m.title))
                        .append("</h2><p class=\"zl\"><span>").append(m.views).append("</span><span class=\"icon star-0\"></span></p><p class=\"author\">\u4f5c\u8005\uff1a")
                        .append(esc(m.author)).append("</p><p class=\"desc\">").append(esc(m.description)).append("</p><p class=\"chapter\"><a href=\"")
                        .append(lastLink).append("\" title=\"").append(lastName).append("\">").append(lastName).append("</a></p></div></div></li>\n");
            }
        }
        body.append(shown.isEmpty() ? "<p class=\"empty\">\u6ca1\u6709\u627e\u5230\u76f8\u5173\u6f2b\u753b</p>\n" : "</ul>\n").append("<div class=\"page-pagination\">");
        for (int i = 1; i <= Catalogue.pageCount(all.size(), PAGE_SIZE); i++) {
            body.append("<a href=\"?page=").append(i).append("\">").append(i).append("</a>");
        }
        return html("\u641c\u7d22", body.append("</div>").toString());
    }

    private Page detail(Manga m) {
        Chapter last = m.latest();
        StringBuilder body = new StringBuilder(header()).append("<div class=\"banner_detail_form\">\n<div class=\"cover\"><img src=\"")
                .append(coverLink(m)).append("\"></div>\n<div class=\"info\"><p class=\"title\">").append(esc(m.title)).append("<span>")
                .append("</span><span class=\"score\">").append(m.views).append("</span></p>\n<p class=\"subtitle\">\u4f5c\u8005\uff1a").append(esc(m.author))
                .append("</p>\n<p class=\"tip\"><span class=\"block\">\u72b6\u6001\uff1a").append(esc(m.status)).append("</span><span class=\"block\">\u9898\u6750\uff1a")
                .append(esc(String.join(" ", m.genres))).append("</span></p>\n<p class=\"content\">").append(esc(m.description))
                .append("</p></div></div>\n<div class=\"detail-list-title\"><span>\u5171").append(m.chapters.size()).append("\u8bdd</span><span>\u66f4\u65b0\u4e8e ")
                .append(last == null ? "" : last.date).append("</span></div>\n<ul id=\"chapterlistload\">\n");
        for (Chapter c : m.newestFirst()) {
            body.append("<li><a href=\"/m-").append(m.id).append("-").append(c.number).append("/\"><p class=\"title\">").append(esc(chapterName(m, c)))
                    .append("</p><p class=\"tip\">").append(time(c)).append("</p></a></li>\n");
        }
        return html(m.title, body.append("</ul>").toString());
    }

    /** A chapter on the mobile site: its pages are listed by a packed script, which the browser unpacks and runs. */
    private Page reader(Manga m, Chapter c) {
        List<String> pages = new ArrayList<>();
        for (int p = 1; p <= c.pages; p++) {
            pages.add("'" + MOBILE + "/pic/" + m.id + "/" + c.number + "/" + p + ".png'");
        }
        String script = "var newImgs=[" + String.join(",", pages) + "];var imgIndex=0;var pageCount=" + c.pages + ";";
        return html(m.title, header() + "<h1>" + esc(m.title + " " + chapterName(m, c)) + "</h1>\n<div id=\"cp_img\"></div>\n<script>" + packed(script) + "</script>");
    }

    /** Packs a script as function(p,a,c,k,e,d): each word becomes its index in the word list, in base 62. */
    static String packed(String script) {
        List<String> words = new ArrayList<>();
        Matcher word = Pattern.compile("\\b\\w+\\b").matcher(script);
        StringBuffer payload = new StringBuffer();
        while (word.find()) {
            int i = words.indexOf(word.group());
            if (i < 0) {
                i = words.size();
                words.add(word.group());
            }
            word.appendReplacement(payload, base62(i));
        }
        word.appendTail(payload);
        return "eval(function(p,a,c,k,e,d){e=function(c){return(c<a?'':e(parseInt(c/a)))+((c=c%a)>35?String.fromCharCode(c+29):c.toString(36))};"
                + "while(c--)if(k[c])p=p.replace(new RegExp('\\\\b'+e(c)+'\\\\b','g'),k[c]);return p}('"
                + payload.toString().replace("\\", "\\\\").replace("'", "\\'") + "',62," + words.size() + ",'" + String.join("|", words) + "'.split('|'),0,{}))";
    }

    static String base62(int n) {
        String digits = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        return (n < 62 ? "" : base62(n / 62)) + digits.charAt(n % 62);
    }

    /** manhuagui's search page: the titles that contain the query, as .book-result rows. */
    private Page bookResults(String q) {
        StringBuilder body = new StringBuilder(header()).append("<div class=\"book-result\"><ul>\n");
        for (Manga m : catalogue.select(x -> x.title.toLowerCase().contains(q), Catalogue.BY_TITLE)) {
            Chapter last = m.latest();
            body.append("<li><a class=\"bcover\" href=\"/comic/").append(m.id).append("/\" title=\"").append(esc(m.title)).append("\"><img src=\"/cover/")
                    .append(m.id).append(".png\"></a><div class=\"book-score\"><p class=\"score-avg\"><strong>0</strong></p></div>")
                    .append("<div class=\"book-detail\"><dl><dd class=\"tags status\"><span>").append(esc(m.status)).append("</span><span>")
                    .append(last == null ? "" : last.date).append("</span><a href=\"/comic/").append(m.id).append("/\">").append(last == null ? "" : esc(last.title))
                    .append("</a></dd><dd><p>\u7c7b\u578b\uff1a").append(esc(String.join(" ", m.genres))).append("</p><p>\u4f5c\u8005\uff1a").append(esc(m.author))
                    .append("</p><p>\u7b80\u4ecb\uff1a").append(esc(m.description)).append("</p></dd></dl></div></li>\n");
        }
        return html("\u641c\u7d22", body.append("</ul></div>").toString());
    }

    static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
