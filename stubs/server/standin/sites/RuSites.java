package standin.sites;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import standin.Catalogue;
import standin.Catalogue.Chapter;
import standin.Catalogue.Manga;
import standin.Site;

/**
 * Stand-in for the Russian source's native site (app.core.MangaRussianSource template 1, man.appworld.ru),
 * manga-ru.example with its image host img.manga-ru.example: the tile lists /list, /list/genre/G and
 * /list/person/A (sortType, and paging by offset/max in pages of four), the search /search?q=, the
 * title page /&lt;id&gt;, a chapter's pages /&lt;id&gt;/vol1/&lt;n&gt;, covers and pages as generated pictures.
 */
public class RuSites extends Site {

    static final String BASE = "https://manga-ru.example";
    static final String IMG = "https://img.manga-ru.example";
    static final int PAGE_SIZE = 4;

    @Override
    public List<String> hosts() {
        return List.of("manga-ru.example", "img.manga-ru.example");
    }

    @Override
    public String mangaLink(Manga m) {
        return BASE + "/" + m.id;
    }

    @Override
    public String coverLink(Manga m) {
        return IMG + "/covers/" + m.id + ".png";
    }

    @Override
    public String chapterLink(Manga m, Chapter c) {
        return BASE + "/" + m.id + "/vol1/" + c.number;
    }

    @Override
    public String chapterName(Manga m, Chapter c) {
        return "Глава " + c.number + " - " + c.title;
    }

    static String slug(String s) {
        return s.toLowerCase().replace(' ', '-');
    }

    @Override
    public Page answer(Request rq) throws Exception {
        String[] parts = rq.path.replaceAll("^/+|/+$", "").split("/");
        if (rq.host.startsWith("img.")) {
            Manga m = catalogue.find(parts[parts.length > 1 ? 1 : 0].replace(".png", ""));
            if (m == null) return null;
            if (parts[0].equals("covers")) return Page.png(Catalogue.picture(m.cover, 0));
            Chapter c = parts.length == 4 ? m.chapter(parts[2]) : null;
            int page = c == null ? 0 : Integer.parseInt(parts[3].replace(".png", ""));
            return page < 1 || page > c.pages ? null : Page.png(Catalogue.picture(m.cover, page));
        }
        if (parts[0].isEmpty() || parts[0].equals("list")) {
            String kind = parts.length > 2 ? parts[1] : "";
            String value = parts.length > 2 ? parts[2] : "";
            Predicate<Manga> filter = m -> kind.equals("genre") ? m.genres.stream().anyMatch(g -> slug(g).equals(value))
                    : !kind.equals("person") || slug(m.author).equals(value);
            Comparator<Manga> order = Map.of("created", Comparator.comparing((Manga m) -> catalogue.manga.indexOf(m)).reversed(),
                    "updated", Catalogue.BY_DATE, "views", Catalogue.BY_VIEWS, "new", Catalogue.BY_ADDED)
                    .getOrDefault(rq.param("sortType"), Catalogue.BY_TITLE);
            return listing(rq, catalogue.select(filter, order));
        }
        if (parts[0].equals("search")) {
            String q = rq.param("q").toLowerCase();
            return listing(rq, catalogue.select(m -> m.title.toLowerCase().contains(q), Catalogue.BY_TITLE));
        }
        Manga m = catalogue.find(parts[0]);
        if (m == null) return null;
        if (parts.length == 1) return detail(m);
        Chapter c = parts.length == 3 ? m.chapter(parts[2]) : null;
        return c == null ? null : chapter(m, c);
    }

    private String header() {
        StringBuilder nav = new StringBuilder("<div class=\"header\"><a href=\"" + BASE + "/list\">Манга по-русски</a>\n<ul class=\"genres\">");
        for (String genre : catalogue.manga.stream().flatMap(m -> m.genres.stream()).collect(Collectors.toCollection(TreeSet::new))) {
            nav.append("<li><a href=\"/list/genre/").append(slug(genre)).append("\">").append(esc(genre)).append("</a></li>");
        }
        return nav.append("</ul></div>\n").toString();
    }

    /** The tiles of one page: offset / max + 1, four titles a page; the search shows all at once. */
    private Page listing(Request rq, List<Manga> all) {
        boolean paged = !rq.path.startsWith("/search");
        int max = rq.params.containsKey("max") ? Integer.parseInt(rq.param("max")) : PAGE_SIZE;
        int page = rq.params.containsKey("offset") ? Integer.parseInt(rq.param("offset")) / max + 1 : 1;
        StringBuilder body = new StringBuilder(header()).append("<div class=\"tiles row\">\n");
        for (Manga m : paged ? Catalogue.page(all, page, PAGE_SIZE) : all) {
            body.append("<div class=\"tile col-sm-6\">\n<div class=\"img\"><a href=\"/").append(m.id).append("\"><img class=\"lazy\" data-original=\"")
                    .append(coverLink(m)).append("\" title=\"").append(esc(m.title)).append("\"></a></div>\n<div class=\"desc\">\n<h3><a href=\"/")
                    .append(m.id).append("\" title=\"").append(esc(m.title)).append("\">").append(esc(m.title))
                    .append("</a></h3>\n<div class=\"tile-info\">\n<a class=\"person-link\" href=\"/list/person/").append(slug(m.author)).append("\">")
                    .append(esc(m.author)).append("</a>\n");
            for (String genre : m.genres) {
                body.append("<a class=\"element-link\" href=\"/list/genre/").append(slug(genre)).append("\">").append(esc(genre)).append("</a>\n");
            }
            body.append("<div class=\"small\"><span>Просмотров:</span> ").append(m.views).append("</div>\n</div>\n</div>\n</div>\n");
        }
        body.append("</div>\n<div class=\"pagination\">");
        for (int i = 1; paged && i <= Catalogue.pageCount(all.size(), PAGE_SIZE); i++) {
            body.append("<a href=\"").append(rq.path).append("?sortType=").append(rq.param("sortType")).append("&offset=")
                    .append((i - 1) * max).append("&max=").append(max).append("\">").append(i).append("</a> ");
        }
        return html("Каталог манги", body.append("</div>").toString());
    }

    private Page detail(Manga m) {
        StringBuilder body = new StringBuilder(header()).append("<div class=\"manga-page\">\n<h1 class=\"manga-title\">").append(esc(m.title))
                .append("</h1>\n<img class=\"manga-cover\" src=\"").append(coverLink(m)).append("\">\n<div class=\"manga-meta\">\n<p>Автор: <a class=\"person-link\" href=\"/list/person/")
                .append(slug(m.author)).append("\">").append(esc(m.author)).append("</a></p>\n<p>Жанры:");
        for (String genre : m.genres) {
            body.append(" <a class=\"element-link\" href=\"/list/genre/").append(slug(genre)).append("\">").append(esc(genre)).append("</a>");
        }
        body.append("</p>\n<p>Статус: ").append(esc(m.status)).append("</p>\n<p>Просмотров: ").append(m.views)
                .append("</p>\n</div>\n<div class=\"manga-description\">").append(esc(m.description)).append("</div>\n<table class=\"chapters-list\">\n");
        for (Chapter c : m.newestFirst()) {
            body.append("<tr><td><a href=\"/").append(m.id).append("/vol1/").append(c.number).append("\">").append(esc(chapterName(m, c)))
                    .append("</a></td><td class=\"date\">").append(c.date).append("</td></tr>\n");
        }
        return html(m.title, body.append("</table>\n</div>").toString());
    }

    private Page chapter(Manga m, Chapter c) {
        StringBuilder body = new StringBuilder(header()).append("<h1>").append(esc(m.title + " " + chapterName(m, c))).append("</h1>\n<div id=\"pages\">\n");
        for (int p = 1; p <= c.pages; p++) {
            body.append("<img src=\"").append(IMG).append("/pages/").append(m.id).append("/").append(c.number).append("/").append(p).append(".png\">\n");
        }
        return html(m.title, body.append("</div>").toString());
    }
}
