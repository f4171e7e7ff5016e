package standin.sites;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import standin.Catalogue;
import standin.Catalogue.Chapter;
import standin.Catalogue.Manga;
import standin.Site;

/**
 * Stand-in for the Spanish source's default site es.ninemanga.com (app.core.MangaSpanishSource
 * template 9, read through app.core.ChapterFetcher, man.appworld.es): the home page's latest updates,
 * the lists /category/index, /list/New-Update/, /list/New-Book/, /category/completed,
 * /category/updated and /category/&lt;genre&gt; (each &lt;list&gt;_&lt;page&gt;.html), the searches
 * /search/?wd=, ?name_sel=begin&amp;wd= and ?author= (&amp;page=&lt;page&gt;.html), the detail page
 * /manga/&lt;id&gt;.html, a chapter's pages /chapter/&lt;id&gt;/&lt;n&gt;-10-&lt;batch&gt;.html, covers and
 * pages as generated pictures. Labels are those of the app's strings (author, genres_label,
 * summary_label); dates read yyyy-MM-dd HH:mm:ss, a form the app's lists sort by. Every page carries
 * the site's menu, so that none is short enough for HtmlSource to take it for an error page.
 * Also lectortmo.com's title search /library?title= (template 4), the one other host the search
 * screen's merged search reads by plain fetch.
 */
public class EsSites extends Site {

    static final String BASE = "https://es.ninemanga.com";
    static final int PAGE_SIZE = 4, BATCH = 10;
    static final Map<String, Comparator<Manga>> LISTS = Map.of("category/index", Catalogue.BY_VIEWS,
            "list/New-Update/", Catalogue.BY_DATE, "list/New-Book/", Comparator.comparing((Manga m) -> m.chapters.get(0).date).reversed());

    @Override
    public List<String> hosts() {
        return List.of("es.ninemanga.com", "lectortmo.com");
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

    /** Genre names compared without case and punctuation: "Slice+Of+Life" is "Slice-of-Life". */
    static String key(String s) {
        return s.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    static int number(String s) {
        String digits = s.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 1 : Integer.parseInt(digits);
    }

    @Override
    public Page answer(Request rq) throws Exception {
        String path = rq.path;
        if (rq.host.equals("lectortmo.com")) return path.equals("/library") ? library(rq.param("title").toLowerCase()) : null;
        if (path.equals("/") || path.isEmpty()) return home();
        String[] parts = path.replaceAll("^/+", "").split("/");
        if (parts[0].equals("cover") || parts[0].equals("pic")) {
            Manga m = catalogue.find(parts[1].replace(".png", ""));
            if (m == null) return null;
            if (parts[0].equals("cover")) return Page.png(Catalogue.picture(m.cover, 0));
            Chapter c = m.chapter(parts[2]);
            int page = number(parts[3]);
            return c == null || page > c.pages ? null : Page.png(Catalogue.picture(m.cover, page));
        }
        if (parts[0].equals("search")) {
            String words = rq.param("wd").toLowerCase(), author = rq.param("author");
            Predicate<Manga> filter = !author.isEmpty() ? m -> m.author.equalsIgnoreCase(author)
                    : rq.param("name_sel").equals("begin") ? m -> m.title.toLowerCase().startsWith(words)
                    : m -> m.title.toLowerCase().contains(words);
            return listing("Search", catalogue.select(filter, Catalogue.BY_TITLE), number(rq.param("page")));
        }
        if (parts[0].equals("manga") && parts.length == 2) {
            Manga m = catalogue.find(parts[1].replace(".html", ""));
            return m == null ? null : detail(m);
        }
        if (parts[0].equals("chapter") && parts.length == 3) {
            Manga m = catalogue.find(parts[1]);
            String[] n = parts[2].replace(".html", "").split("-");
            Chapter c = m == null ? null : m.chapter(n[0]);
            return c == null ? null : chapter(m, c, n.length == 3 ? Integer.parseInt(n[2]) : 1);
        }
        // A list page: <list>_<page>.html
        int cut = path.lastIndexOf('_');
        if (cut < 0 || !path.endsWith(".html")) return null;
        String list = path.substring(1, cut);
        int page = number(path.substring(cut + 1));
        if (LISTS.containsKey(list)) return listing(list, catalogue.select(m -> true, LISTS.get(list)), page);
        if (!list.startsWith("category/")) return null;
        String name = list.substring(9);
        Predicate<Manga> filter = name.equals("completed") ? m -> m.status.equals("Completed")
                : name.equals("updated") ? m -> m.status.equals("Ongoing")
                : m -> m.genres.stream().anyMatch(g -> key(g).equals(key(name)));
        return listing(name, catalogue.select(filter, Catalogue.BY_DATE), page);
    }

    /** The site's menu: its lists and genres. */
    private String menu() {
        StringBuilder b = new StringBuilder("<div class=\"nav\"><a href=\"/\">Inicio</a> <a href=\"/category/index_1.html\">Lista de manga</a> "
                + "<a href=\"/list/New-Update/_1.html\">Actualizaciones</a> <a href=\"/list/New-Book/_1.html\">Nuevos</a> "
                + "<a href=\"/category/completed_1.html\">Completados</a> <a href=\"/category/updated_1.html\">En curso</a>\n<ul class=\"genres\">");
        catalogue.manga.stream().flatMap(m -> m.genres.stream()).distinct().sorted()
                .forEach(g -> b.append("<li><a href=\"/category/").append(g).append("_1.html\">").append(esc(g)).append("</a></li>"));
        return b.append("</ul></div>\n").toString();
    }

    /** The home page's latest updates: the first page of /list/New-Update/. */
    private Page home() {
        StringBuilder body = new StringBuilder(menu()).append("<div class=\"homeupdate\"><ul>\n");
        for (Manga m : Catalogue.page(catalogue.select(m -> true, Catalogue.BY_DATE), 1, PAGE_SIZE)) {
            body.append("<li><a class=\"show_book_desc\" href=\"/manga/").append(m.id).append(".html\">").append(esc(m.title)).append("</a></li>\n");
        }
        return html("Ninemanga", body.append("</ul></div>").toString());
    }

    private Page listing(String title, List<Manga> all, int page) {
        StringBuilder body = new StringBuilder(menu()).append("<ul class=\"direlist\">\n");
        for (Manga m : Catalogue.page(all, page, PAGE_SIZE)) {
            Chapter last = m.latest();
            body.append("<li><dl class=\"bookinfo\"><dd><a href=\"/manga/").append(m.id).append(".html\"><img src=\"")
                    .append(coverLink(m)).append("\"></a></dd>\n<dt><a class=\"bookname\" href=\"/manga/").append(m.id).append(".html\">")
                    .append(esc(m.title)).append("</a> <span>").append(esc(m.status)).append("</span>\n<p>").append(esc(m.description))
                    .append("</p>\n<a class=\"chaptername\" href=\"").append(chapterLink(m, last)).append("\">").append(esc(chapterName(m, last)))
                    .append("</a></dt></dl></li>\n");
        }
        return html(title + " - Ninemanga", body.append("</ul>").toString());
    }

    private Page detail(Manga m) {
        StringBuilder body = new StringBuilder(menu()).append("<div class=\"bookintro\"><img itemprop=\"image\" src=\"").append(coverLink(m))
                .append("\">\n<ul class=\"message\"><li>Author(s): ").append(esc(m.author)).append("</li><li>Genre(s): ")
                .append(esc(String.join(", ", m.genres))).append("</li><li>Status: <a class=\"red\">").append(esc(m.status))
                .append("</a></li><li>Views: ").append(m.views).append("</li></ul>\n<p>Summary: ").append(esc(m.description))
                .append("</p></div>\n<div class=\"silde\"><ul>\n");
        for (Chapter c : m.newestFirst()) {
            body.append("<li><a href=\"").append(chapterLink(m, c)).append("\">").append(esc(chapterName(m, c)))
                    .append("</a> <span>").append(c.date).append(" 00:00:00</span></li>\n");
        }
        return html(m.title + " - Ninemanga", body.append("</ul></div>").toString());
    }

    /** One batch of a chapter's pages, BATCH a batch; the page count is the last word of .pic_download. */
    private Page chapter(Manga m, Chapter c, int batch) {
        StringBuilder body = new StringBuilder(menu()).append("<div class=\"pic_download\">P\u00e1ginas: ").append(c.pages).append("</div>\n");
        for (int p = (batch - 1) * BATCH + 1; p <= Math.min(c.pages, batch * BATCH); p++) {
            body.append("<div class=\"pic_box\"><img src=\"").append(BASE).append("/pic/").append(m.id).append("/")
                    .append(c.number).append("/").append(p).append(".png\"></div>\n");
        }
        return html(chapterName(m, c) + " - Ninemanga", body.toString());
    }

    /** lectortmo.com's search results: one .element card a title, its cover in the card's style. */
    private Page library(String words) {
        StringBuilder body = new StringBuilder(menu()).append("<div class=\"row\">\n");
        for (Manga m : catalogue.select(m -> m.title.toLowerCase().contains(words), Catalogue.BY_TITLE)) {
            body.append("<div class=\"element\"><a href=\"/library/manga/").append(m.id).append("\"><style>.book-").append(m.id)
                    .append("::before{background-image: url('").append(coverLink(m)).append("');}</style><h4 class=\"thumbnail-title\">")
                    .append(esc(m.title)).append("</h4><span class=\"score\">").append(m.views / 10000.0).append("</span></a></div>\n");
        }
        return html("Biblioteca - TMO", body.append("</div>").toString());
    }
}
