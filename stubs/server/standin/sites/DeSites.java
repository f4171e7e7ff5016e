package standin.sites;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import standin.Catalogue;
import standin.Catalogue.Chapter;
import standin.Catalogue.Manga;
import standin.Site;

/**
 * Stand-in for the German source's first host de.ninemanga.com (app.core.MangaDeutschSource
 * type 9, read by plain fetch through app.core.ChapterFetcher; man.appworld.de): the home page's
 * update box, the lists /category/index, /list/New-Update/, /list/New-Book/, /category/completed,
 * /category/updated and /category/&lt;genre&gt; (each as &lt;list&gt;_&lt;page&gt;.html), the
 * search /search/?wd= (also name_sel=begin and author=) with page=&lt;n&gt;.html, the detail page
 * /manga/&lt;id&gt;.html, a chapter's page batches /chapter/&lt;id&gt;/&lt;n&gt;-&lt;size&gt;-&lt;k&gt;.html,
 * covers and pages as generated pictures. Labels are the app's own ("Genre(s):", "Author(s):",
 * "Summary:"), dates "MMM dd, yyyy" in German, as the app's date sort reads them.
 */
public class DeSites extends Site {

    static final String BASE = "https://de.ninemanga.com";
    static final int PAGE_SIZE = 4;
    /** The site shows the catalogue's genres under the German names of the app's drawer. */
    static final Map<String, String> GENRES = Map.of("Adventure", "Abenteuer", "Slice-of-Life", "Slice Of Life",
            "Sci-fi", "Sci-Fi", "School-Life", "Schule", "Historical", "Historisch");
    static final Map<String, Comparator<Manga>> LISTS = Map.of("index", Catalogue.BY_VIEWS, "New-Update", Catalogue.BY_DATE,
            "New-Book", Comparator.comparing((Manga m) -> m.chapters.get(0).date).reversed());
    static final Pattern LIST = Pattern.compile("/(?:category|list)/(.+?)/?_(\\d+)\\.html");
    static final Pattern BATCH = Pattern.compile("/chapter/([\\w-]+)/(\\w+?)(?:-(\\d+)-(\\d+))?\\.html");

    @Override
    public List<String> hosts() {
        return List.of("de.ninemanga.com");
    }

    @Override
    public String mangaLink(Manga m) {
        return BASE + "/manga/" + m.id + ".html";
    }

    @Override
    public String coverLink(Manga m) {
        return BASE + "/cover/" + m.id + ".png";
    }

    @Override
    public String chapterLink(Manga m, Chapter c) {
        return BASE + "/chapter/" + m.id + "/" + c.number + ".html";
    }

    @Override
    public String chapterName(Manga m, Chapter c) {
        return m.title + " " + c.number;
    }

    static String genre(String g) {
        return GENRES.getOrDefault(g, g);
    }

    static String date(String iso) throws Exception {
        return new SimpleDateFormat("MMM dd, yyyy", Locale.GERMAN).format(new SimpleDateFormat("yyyy-MM-dd").parse(iso));
    }

    static int page(String text) {
        String digits = text.replaceAll("\\D", "");
        return digits.isEmpty() ? 1 : Integer.parseInt(digits);
    }

    @Override
    public Page answer(Request rq) throws Exception {
        String[] parts = rq.path.replaceAll("^/+", "").split("/");
        Matcher list = LIST.matcher(rq.path), batch = BATCH.matcher(rq.path);
        if (rq.path.equals("/")) return home();
        if (list.matches()) return listing(list.group(1).replace('+', ' '), Integer.parseInt(list.group(2)));
        if (parts[0].equals("search")) return search(rq);
        if (parts[0].equals("manga") && parts.length == 2) {
            Manga m = catalogue.find(parts[1].replace(".html", ""));
            return m == null ? null : detail(m);
        }
        Manga m = parts.length > 1 ? catalogue.find(parts[1].replace(".png", "")) : null;
        if (parts[0].equals("cover") && m != null) return Page.png(Catalogue.picture(m.cover, 0));
        if (parts[0].equals("pages") && m != null && parts.length == 4) {
            Chapter c = m.chapter(parts[2]);
            int p = page(parts[3]);
            return c == null || p > c.pages ? null : Page.png(Catalogue.picture(m.cover, p));
        }
        if (batch.matches()) {
            m = catalogue.find(batch.group(1));
            Chapter c = m == null ? null : m.chapter(batch.group(2));
            int size = batch.group(3) == null ? c == null ? 0 : c.pages : Integer.parseInt(batch.group(3));
            return c == null ? null : chapter(m, c, size, batch.group(4) == null ? 1 : Integer.parseInt(batch.group(4)));
        }
        return null;
    }

    private String header() {
        StringBuilder nav = new StringBuilder("<div class=\"nav\"><a href=\"" + BASE + "/\">NineManga Deutsch</a>\n<ul class=\"genres\">");
        for (String g : catalogue.manga.stream().flatMap(m -> m.genres.stream()).map(DeSites::genre).collect(Collectors.toCollection(TreeSet::new))) {
            nav.append("<li><a href=\"").append(BASE).append("/category/").append(g.replace(' ', '+')).append("_1.html\">").append(esc(g)).append("</a></li>");
        }
        return nav.append("</ul></div>\n").toString();
    }

    private String rows(List<Manga> manga) {
        StringBuilder body = new StringBuilder("<ul class=\"direlist\">\n");
        for (Manga m : manga) {
            Chapter last = m.latest();
            body.append("<li><dl class=\"bookinfo\"><dt><a href=\"/manga/").append(m.id).append(".html\"><img src=\"").append(coverLink(m))
                    .append("\"></a></dt>\n<dd><a class=\"bookname\" href=\"/manga/").append(m.id).append(".html\">").append(esc(m.title))
                    .append("</a><span>").append(esc(m.status)).append("</span><p>").append(esc(m.description)).append("</p>\n<a class=\"chaptername\" href=\"")
                    .append(chapterLink(m, last)).append("\">").append(esc(chapterName(m, last))).append("</a></dd></dl></li>\n");
        }
        return body.append("</ul>\n").toString();
    }

    /** The home page: its box of the latest updates, as the first page of /list/New-Update/ lists them. */
    private Page home() {
        StringBuilder body = new StringBuilder(header()).append("<div class=\"homeupdate\"><ul>\n");
        for (Manga m : Catalogue.page(catalogue.select(m -> true, Catalogue.BY_DATE), 1, PAGE_SIZE)) {
            body.append("<li><a class=\"show_book_desc\" href=\"/manga/").append(m.id).append(".html\">").append(esc(m.title)).append("</a></li>\n");
        }
        return html("NineManga Deutsch", body.append("</ul></div>").toString());
    }

    /** A list page: one of the three orders, a status or a genre, most viewed first. */
    private Page listing(String key, int page) {
        Predicate<Manga> filter = key.equals("completed") ? m -> m.status.equals("Completed")
                : key.equals("updated") ? m -> m.status.equals("Ongoing")
                : LISTS.containsKey(key) ? m -> true : m -> m.genres.stream().anyMatch(g -> genre(g).equalsIgnoreCase(key));
        List<Manga> all = catalogue.select(filter, LISTS.getOrDefault(key, Catalogue.BY_VIEWS));
        return html(key + " - NineManga", header() + rows(Catalogue.page(all, page, PAGE_SIZE)));
    }

    /** Title words, a first letter (name_sel=begin, "0-9" for digits) or an author, by title. */
    private Page search(Request rq) {
        String words = rq.param("wd").trim().toLowerCase(), author = rq.param("author").trim();
        Predicate<Manga> filter = !author.isEmpty() ? m -> m.author.equalsIgnoreCase(author)
                : !rq.param("name_sel").equals("begin") ? m -> m.title.toLowerCase().contains(words)
                : words.equals("0-9") ? m -> Character.isDigit(m.title.charAt(0)) : m -> m.title.toLowerCase().startsWith(words);
        List<Manga> all = catalogue.select(filter, Catalogue.BY_TITLE);
        return html("Suche - NineManga", header() + rows(Catalogue.page(all, page(rq.param("page")), PAGE_SIZE)));
    }

    private Page detail(Manga m) throws Exception {
        StringBuilder body = new StringBuilder(header()).append("<div class=\"bookintro\"><p>").append(esc(m.title)).append("</p><p>Summary: ")
                .append(esc(m.description)).append("</p></div>\n<img itemprop=\"image\" src=\"/cover/").append(m.id).append(".png\">\n<ul class=\"message\">\n<li>Genre(s): ")
                .append(esc(m.genres.stream().map(DeSites::genre).collect(Collectors.joining(", ")))).append("</li>\n<li>Author(s): ").append(esc(m.author))
                .append("</li>\n<li>Status: <a class=\"red\" href=\"/category/").append(m.status.equals("Completed") ? "completed" : "updated").append("_1.html\">")
                .append(esc(m.status)).append("</a></li>\n</ul>\n<div class=\"silde\"><ul>\n");
        for (Chapter c : m.newestFirst()) {
            body.append("<li><a class=\"chapter_list_a\" href=\"/chapter/").append(m.id).append("/").append(c.number).append(".html\">")
                    .append(esc(chapterName(m, c))).append("</a><span>").append(date(c.date)).append("</span></li>\n");
        }
        return html(m.title + " - NineManga", body.append("</ul></div>").toString());
    }

    /** One batch of a chapter's pages: size pages to a batch, batch k from 1. */
    private Page chapter(Manga m, Chapter c, int size, int k) {
        StringBuilder body = new StringBuilder(header()).append("<h1>").append(esc(chapterName(m, c))).append("</h1>\n<div class=\"pic_download\">Seiten: ")
                .append(c.pages).append("</div>\n");
        for (int p = (k - 1) * size + 1; p <= Math.min(c.pages, k * size); p++) {
            body.append("<div class=\"pic_box\"><img src=\"").append(BASE).append("/pages/").append(m.id).append("/").append(c.number).append("/").append(p)
                    .append(".png\"></div>\n");
        }
        return html(chapterName(m, c) + " - NineManga", body.toString());
    }
}
