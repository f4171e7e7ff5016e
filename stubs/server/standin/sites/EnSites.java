package standin.sites;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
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
 * Stand-in for the English source's ninemanga sites en.ninemanga.com and en.addfunny.com
 * (app.core.MangaEnglishSource, man.appworld.en), both in the markup ChapterFetcher parses: the lists
 * /category/&lt;index|completed|updated|genre|0-9&gt;_N.html and /list/&lt;New-Update|New-Book&gt;/_N.html,
 * the searches /search/?wd=Q, ?name_sel=begin&amp;wd=L and ?author=A (page in "page=N.html"), the
 * home page's update list, the detail page /manga/&lt;id&gt;.html, a chapter's pages
 * /chapter/&lt;id&gt;/&lt;n&gt;-&lt;size&gt;-&lt;batch&gt;.html, covers and pages as generated pictures.
 */
public class EnSites extends Site {

    static final String BASE = "https://en.ninemanga.com";
    static final int PAGE_SIZE = 4;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.ENGLISH);
    static final Pattern LIST = Pattern.compile("/(category/([^/]+)|list/([^/]+)/)_(\\d+)\\.html");
    static final Pattern CHAPTER = Pattern.compile("/chapter/([^/]+)/([^/-]+)(?:-(\\d+)-(\\d+))?\\.html");

    @Override
    public List<String> hosts() {
        return List.of("en.ninemanga.com", "en.addfunny.com");
    }

    @Override
    public String mangaLink(Manga m) {
        return mangaLink(BASE, m);
    }

    @Override
    public String coverLink(Manga m) {
        return BASE + "/cover/" + m.id + ".png";
    }

    @Override
    public String chapterLink(Manga m, Chapter c) {
        return chapterLink(BASE, m, c);
    }

    @Override
    public String chapterName(Manga m, Chapter c) {
        return m.title + " " + c.number;
    }

    static String mangaLink(String base, Manga m) {
        return base + "/manga/" + m.id + ".html";
    }

    static String chapterLink(String base, Manga m, Chapter c) {
        return base + "/chapter/" + m.id + "/" + c.number + ".html";
    }

    static String date(Chapter c) {
        return LocalDate.parse(c.date).format(DATE);
    }

    /** Genre names compare without case, spaces, '+' and '-' ("Slice+Of+Life" is "Slice-of-Life"). */
    static boolean sameGenre(Manga m, String genre) {
        String wanted = genre.replaceAll("[-+ ]", "").toLowerCase();
        return m.genres.stream().anyMatch(g -> g.replaceAll("[-+ ]", "").toLowerCase().equals(wanted));
    }

    @Override
    public Page answer(Request rq) throws Exception {
        String base = "https://" + rq.host;
        if (rq.path.equals("/") || rq.path.isEmpty()) return home(base);
        if (rq.path.startsWith("/cover/")) {
            Manga m = catalogue.find(rq.path.substring(7).replace(".png", ""));
            return m == null ? null : Page.png(Catalogue.picture(m.cover, 0));
        }
        String[] parts = rq.path.split("/");
        if (rq.path.startsWith("/pages/") && parts.length == 5) {
            Manga m = catalogue.find(parts[2]);
            Chapter c = m == null ? null : m.chapter(parts[3]);
            int page = Integer.parseInt(parts[4].replace(".png", ""));
            return c == null || page < 1 || page > c.pages ? null : Page.png(Catalogue.picture(m.cover, page));
        }
        if (rq.path.startsWith("/manga/")) {
            Manga m = catalogue.find(rq.path.substring(7).replace(".html", ""));
            return m == null ? null : detail(base, m);
        }
        Matcher chapter = CHAPTER.matcher(rq.path);
        if (chapter.matches()) {
            Manga m = catalogue.find(chapter.group(1));
            Chapter c = m == null ? null : m.chapter(chapter.group(2));
            int size = chapter.group(3) == null ? 10 : Integer.parseInt(chapter.group(3));
            int batch = chapter.group(4) == null ? 1 : Integer.parseInt(chapter.group(4));
            return c == null ? null : chapter(base, m, c, size, batch);
        }
        if (rq.path.equals("/search/")) {
            String number = rq.param("page").replaceAll("\\D", "");
            int page = number.isEmpty() ? 1 : Integer.parseInt(number);
            if (!rq.param("author").isEmpty()) {
                return listing(base, m -> m.author.equalsIgnoreCase(rq.param("author")), Catalogue.BY_TITLE, page);
            }
            String wd = rq.param("wd").toLowerCase();
            Predicate<Manga> filter = rq.param("name_sel").equals("begin") ? m -> m.title.toLowerCase().startsWith(wd) : m -> m.title.toLowerCase().contains(wd);
            return listing(base, filter, Catalogue.BY_TITLE, page);
        }
        Matcher list = LIST.matcher(rq.path);
        if (!list.matches()) return null;
        int page = Integer.parseInt(list.group(4));
        if (list.group(3) != null) {
            return list.group(3).equals("New-Update") ? listing(base, m -> true, Catalogue.BY_DATE, page)
                    : list.group(3).equals("New-Book") ? listing(base, m -> true, Catalogue.BY_ADDED, page) : null;
        }
        String category = list.group(2);
        switch (category) {
            case "index": return listing(base, m -> true, Catalogue.BY_TITLE, page);
            case "completed": return listing(base, m -> m.status.equalsIgnoreCase("Completed"), Catalogue.BY_TITLE, page);
            case "updated": return listing(base, m -> m.status.equalsIgnoreCase("Ongoing"), Catalogue.BY_DATE, page);
            case "0-9": return listing(base, m -> Character.isDigit(m.title.charAt(0)), Catalogue.BY_TITLE, page);
            default: return listing(base, m -> sameGenre(m, category), Catalogue.BY_TITLE, page);
        }
    }

    private String header(String base) {
        StringBuilder nav = new StringBuilder("<div class=\"header\"><a href=\"" + base + "/\">Manga Online</a>\n<ul class=\"genres\">");
        for (String genre : catalogue.manga.stream().flatMap(m -> m.genres.stream()).collect(Collectors.toCollection(TreeSet::new))) {
            nav.append("<li><a href=\"").append(base).append("/category/").append(genre.replace(' ', '+')).append("_1.html\">")
                    .append(esc(genre)).append("</a></li>");
        }
        return nav.append("</ul></div>\n").toString();
    }

    private Page home(String base) {
        StringBuilder body = new StringBuilder(header(base)).append("<div class=\"homeupdate\"><ul>\n");
        for (Manga m : catalogue.select(m -> true, Catalogue.BY_DATE)) {
            body.append("<li><a class=\"show_book_desc\" href=\"").append(mangaLink(base, m)).append("\">").append(esc(m.title)).append("</a></li>\n");
        }
        return html("Manga Online", body.append("</ul></div>").toString());
    }

    /** One page of a list; past the last page the list is empty. */
    private Page listing(String base, Predicate<Manga> filter, Comparator<Manga> order, int page) {
        StringBuilder body = new StringBuilder(header(base)).append("<ul class=\"direlist\">\n");
        for (Manga m : Catalogue.page(catalogue.select(filter, order), page, PAGE_SIZE)) {
            Chapter last = m.latest();
            body.append("<li><dl class=\"bookinfo\"><dt><a href=\"").append(mangaLink(base, m)).append("\"><img src=\"").append(base)
                    .append("/cover/").append(m.id).append(".png\"></a></dt>\n<dd><a class=\"bookname\" href=\"").append(mangaLink(base, m))
                    .append("\">").append(esc(m.title)).append("</a><span>").append(esc(m.status)).append("</span></dd>\n<dd><p>")
                    .append(esc(m.description)).append("</p></dd>\n<dd>")
                    .append(last == null ? "" : "<a class=\"chaptername\" href=\"" + chapterLink(base, m, last) + "\">" + esc(chapterName(m, last)) + "</a>")
                    .append("</dd></dl></li>\n");
        }
        return html("Manga Online - manga list", body.append("</ul>").toString());
    }

    private Page detail(String base, Manga m) {
        StringBuilder body = new StringBuilder(header(base)).append("<div class=\"bookintro\">\n<img itemprop=\"image\" src=\"").append(base)
                .append("/cover/").append(m.id).append(".png\">\n<ul class=\"message\">\n<li><b>Genre(s):</b> ");
        for (int i = 0; i < m.genres.size(); i++) {
            body.append(i > 0 ? ", " : "").append("<a href=\"").append(base).append("/category/").append(m.genres.get(i).replace(' ', '+'))
                    .append("_1.html\">").append(esc(m.genres.get(i))).append("</a>");
        }
        body.append("</li>\n<li><b>Author(s):</b> <a href=\"").append(base).append("/search/?author=")
                .append(URLEncoder.encode(m.author, StandardCharsets.UTF_8)).append("\">").append(esc(m.author)).append("</a></li>\n<li><b>Status:</b> <a class=\"red\">")
                .append(esc(m.status)).append("</a></li>\n</ul>\n<p>Summary: ").append(esc(m.description)).append("</p>\n</div>\n<ul class=\"silde\">\n");
        for (Chapter c : m.newestFirst()) {
            body.append("<li><a class=\"chapter_list_a\" href=\"").append(chapterLink(base, m, c)).append("\">").append(esc(chapterName(m, c)))
                    .append("</a><span>").append(date(c)).append("</span></li>\n");
        }
        return html(m.title, body.append("</ul>").toString());
    }

    /** Batch N of a chapter's pages, "size" pages each; the page count is the download label's last word. */
    private Page chapter(String base, Manga m, Chapter c, int size, int batch) {
        StringBuilder body = new StringBuilder(header(base)).append("<h1>").append(esc(chapterName(m, c)))
                .append("</h1>\n<a class=\"pic_download\" href=\"").append(chapterLink(base, m, c)).append("\">Pages ").append(c.pages).append("</a>\n");
        for (int p = (batch - 1) * size + 1; p <= Math.min(c.pages, batch * size); p++) {
            body.append("<div class=\"pic_box\"><img src=\"").append(base).append("/pages/").append(m.id).append("/").append(c.number)
                    .append("/").append(p).append(".png\"></div>\n");
        }
        return html(m.title + " " + c.number, body.toString());
    }
}
