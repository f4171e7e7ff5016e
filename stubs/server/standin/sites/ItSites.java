package standin.sites;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
 * Stand-in for the Italian source's first host www.mangaworld.bz (app.core.MangaItalianoSource template 1,
 * the one its config probe tries first; man.appworld.it), read by plain fetch: the latest updates
 * /?page=N, the archive /archive?keyword=&amp;genre=&amp;status=&amp;author=&amp;sort=&amp;page=
 * (genre and status filters, title and author search, four sort orders, paging), the detail page
 * /manga/&lt;id&gt;/, a chapter's pages /manga/&lt;id&gt;/read/&lt;n&gt;, covers and pages as
 * generated pictures. Genres are shown under the Italian names and slugs the app's drawer sends.
 */
public class ItSites extends Site {

    static final String BASE = "https://www.mangaworld.bz";
    static final int PAGE_SIZE = 4;
    static final Map<String, String> GENRES = Map.ofEntries(Map.entry("Action", "Azione"), Map.entry("Adventure", "Avventura"),
            Map.entry("Drama", "Drammatico"), Map.entry("Romance", "Romantico"), Map.entry("Slice-of-Life", "Slice of Life"),
            Map.entry("Comedy", "Commedia"), Map.entry("School-Life", "Scolastico"), Map.entry("Supernatural", "Soprannaturale"),
            Map.entry("Mystery", "Mistero"), Map.entry("Historical", "Storico"));

    @Override
    public List<String> hosts() {
        return List.of("mangaworld.bz", "www.mangaworld.bz");
    }

    @Override
    public String mangaLink(Manga m) {
        return BASE + "/manga/" + m.id + "/";
    }

    @Override
    public String coverLink(Manga m) {
        return BASE + "/covers/" + m.id + ".png";
    }

    @Override
    public String chapterLink(Manga m, Chapter c) {
        return BASE + "/manga/" + m.id + "/read/" + c.number;
    }

    @Override
    public String chapterName(Manga m, Chapter c) {
        return "Capitolo " + c.number;
    }

    static String genre(String g) {
        return GENRES.getOrDefault(g, g);
    }

    static String slug(String name) {
        return name.toLowerCase().replace(' ', '-');
    }

    @Override
    public Page answer(Request rq) throws Exception {
        String[] parts = rq.path.replaceAll("^/+|/+$", "").split("/");
        int page = rq.param("page").isEmpty() ? 1 : Integer.parseInt(rq.param("page"));
        switch (parts[0]) {
            case "":
                return latest(page);
            case "archive":
                return archive(rq, page);
            case "covers": {
                Manga m = catalogue.find(parts[1].replace(".png", ""));
                return m == null ? null : Page.png(Catalogue.picture(m.cover, 0));
            }
            case "pages": {
                Manga m = catalogue.find(parts[1]);
                Chapter c = m == null ? null : m.chapter(parts[2]);
                int p = Integer.parseInt(parts[3].replace(".png", ""));
                return c == null || p < 1 || p > c.pages ? null : Page.png(Catalogue.picture(m.cover, p));
            }
            case "manga": {
                Manga m = catalogue.find(parts[1]);
                if (m == null) return null;
                if (parts.length == 2) return detail(m);
                Chapter c = parts.length == 4 && parts[2].equals("read") ? m.chapter(parts[3]) : null;
                return c == null ? null : chapter(m, c);
            }
            default:
                return null;
        }
    }

    private String header() {
        StringBuilder nav = new StringBuilder("<nav class=\"navbar\"><a href=\"" + BASE + "/\">MangaWorld</a>\n<ul class=\"genres\">");
        for (String g : catalogue.manga.stream().flatMap(m -> m.genres.stream()).map(ItSites::genre).collect(Collectors.toCollection(TreeSet::new))) {
            nav.append("<li><a href=\"").append(BASE).append("/archive?genre=").append(slug(g)).append("\">").append(esc(g)).append("</a></li>");
        }
        return nav.append("</ul></nav>\n").toString();
    }

    /** The home page: latest updates first, with each title's newest chapter. */
    private Page latest(int page) {
        List<Manga> all = catalogue.select(m -> true, Catalogue.BY_DATE);
        StringBuilder body = new StringBuilder(header()).append("<div class=\"comics-grid\">\n");
        for (Manga m : Catalogue.page(all, page, PAGE_SIZE)) {
            Chapter last = m.latest();
            body.append("<div class=\"entry\"><a class=\"thumb\" href=\"").append(mangaLink(m)).append("\"><img src=\"").append(coverLink(m))
                    .append("\"></a>\n<div class=\"content\"><p class=\"name\"><a class=\"manga-title\" href=\"").append(mangaLink(m)).append("\">")
                    .append(esc(m.title)).append("</a></p>\n<div class=\"status\">").append(esc(m.status))
                    .append("</div>\n<div class=\"d-flex flex-wrap flex-row\"><a href=\"").append(last == null ? "" : chapterLink(m, last)).append("\">")
                    .append(last == null ? "" : chapterName(m, last)).append("</a></div></div></div>\n");
        }
        return html("MangaWorld", body.append("</div>").toString());
    }

    /** The archive: title keyword, genre slug, status and author filters, four sort orders. */
    private Page archive(Request rq, int page) {
        String keyword = rq.param("keyword").toLowerCase(), genre = rq.param("genre"), status = rq.param("status"),
                author = rq.param("author").trim();
        Predicate<Manga> filter = m -> m.title.toLowerCase().contains(keyword)
                && (genre.isEmpty() || m.genres.stream().anyMatch(g -> slug(genre(g)).equals(genre)))
                && (status.isEmpty() || m.status.equalsIgnoreCase(status))
                && (author.isEmpty() || m.author.equalsIgnoreCase(author));
        Comparator<Manga> order = Map.of("newest", Catalogue.BY_ADDED, "most_read", Catalogue.BY_VIEWS, "a-z", Catalogue.BY_TITLE)
                .getOrDefault(rq.param("sort"), Catalogue.BY_DATE);
        List<Manga> all = catalogue.select(filter, order);
        StringBuilder body = new StringBuilder(header()).append("<div class=\"comics-grid\">\n");
        for (Manga m : Catalogue.page(all, page, PAGE_SIZE)) {
            body.append("<div class=\"entry\"><a class=\"thumb\" href=\"").append(mangaLink(m)).append("\"><img src=\"").append(coverLink(m))
                    .append("\"></a>\n<div class=\"content\"><p class=\"name\"><a class=\"manga-title\" href=\"").append(mangaLink(m)).append("\">")
                    .append(esc(m.title)).append("</a></p>\n<div class=\"genres\">Generi: ")
                    .append(esc(m.genres.stream().map(ItSites::genre).collect(Collectors.joining(", "))))
                    .append("</div>\n<div class=\"status\">").append(esc(m.status)).append("</div>\n<div class=\"author\">").append(esc(m.author))
                    .append("</div>\n<div class=\"story\">Trama: ").append(esc(m.description)).append("</div></div></div>\n");
        }
        return html("Archivio - MangaWorld", body.append("</div>").toString());
    }

    private Page detail(Manga m) {
        StringBuilder body = new StringBuilder(header()).append("<div class=\"comic-info\"><div class=\"thumb\"><img src=\"").append(coverLink(m))
                .append("\"></div>\n<div class=\"info\"><h1 class=\"name\">").append(esc(m.title)).append("</h1>\n<div class=\"meta-data\">\n<div><span>Generi:</span>");
        for (String g : m.genres) {
            body.append("<a href=\"").append(BASE).append("/archive?genre=").append(slug(genre(g))).append("\">").append(esc(genre(g))).append("</a> ");
        }
        body.append("</div>\n<div><span>Autore:</span><a href=\"").append(BASE).append("/archive?author=")
                .append(URLEncoder.encode(m.author, StandardCharsets.UTF_8)).append("\">").append(esc(m.author))
                .append("</a></div>\n<div><span>Stato:</span><a href=\"").append(BASE).append("/archive?status=").append(m.status.toLowerCase())
                .append("\">").append(esc(m.status)).append("</a></div>\n</div></div></div>\n<div id=\"noidungm\">").append(esc(m.description))
                .append("</div>\n<div class=\"chapters-wrapper\">\n");
        for (Chapter c : m.newestFirst()) {
            body.append("<div class=\"chapter\"><a href=\"").append(chapterLink(m, c)).append("\"><span>").append(chapterName(m, c))
                    .append("</span><i class=\"chap-date\">").append(c.date).append("</i></a></div>\n");
        }
        return html(m.title + " - MangaWorld", body.append("</div>").toString());
    }

    /** All of a chapter's pages at once (the app asks with ?style=list). */
    private Page chapter(Manga m, Chapter c) {
        StringBuilder body = new StringBuilder(header()).append("<h1>").append(esc(m.title + " " + chapterName(m, c)))
                .append("</h1>\n<div id=\"page\">\n");
        for (int p = 1; p <= c.pages; p++) {
            body.append("<img class=\"page-image\" data-src=\"").append(BASE).append("/pages/").append(m.id).append("/").append(c.number)
                    .append("/").append(p).append(".png\">\n");
        }
        return html(m.title, body.append("</div>").toString());
    }
}
