package standin.sites;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import standin.Catalogue;
import standin.Catalogue.Chapter;
import standin.Catalogue.Manga;
import standin.Site;

/**
 * Stand-in for the French source's ninemanga host fr.ninemanga.com (app.core.MangaSiteScraper
 * template 9, man.appworld.fr; its other templates read chapter pages or updates through a
 * WebView). The listings /category/index|completed|updated|&lt;genre&gt;_N.html and
 * /list/New-Update|New-Book/_N.html, the searches /search/?wd=|name_sel=begin&amp;wd=|author=
 * &amp;page=N.html (without a page, the plain title list the source's whole-list scrape reads), the
 * home page's update block, the detail page /manga/&lt;id&gt;.html, a chapter's pages
 * /chapter/&lt;id&gt;/&lt;n&gt;-&lt;size&gt;-&lt;batch&gt;.html, covers and pages as generated
 * pictures. Labels are the app's own strings (Genre(s):, Author(s):, Summary:).
 */
public class FrSites extends Site {

    static final String BASE = "https://fr.ninemanga.com";
    static final int PAGE_SIZE = 4;

    @Override
    public List<String> hosts() {
        return List.of("fr.ninemanga.com");
    }

    @Override
    public String mangaLink(Manga m) {
        return BASE + "/manga/" + m.id + ".html";
    }

    @Override
    public String coverLink(Manga m) {
        return BASE + "/covers/" + m.id + ".png";
    }

    @Override
    public String chapterLink(Manga m, Chapter c) {
        return BASE + "/chapter/" + m.id + "/" + c.number + ".html";
    }

    @Override
    public String chapterName(Manga m, Chapter c) {
        return m.title + " " + c.number;
    }

    /** Letters only, lower case: "Slice Of Life", "slice+of+life" and "Slice-of-Life" are one genre. */
    static String key(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
    }

    @Override
    public Page answer(Request rq) throws Exception {
        String path = rq.path;
        String[] parts = path.replaceAll("^/+", "").split("/");
        if (path.equals("/")) return home();
        if (parts[0].equals("covers")) {
            Manga m = catalogue.find(parts[1].replace(".png", ""));
            return m == null ? null : Page.png(Catalogue.picture(m.cover, 0));
        }
        if (parts[0].equals("pages")) {
            Manga m = catalogue.find(parts[1]);
            Chapter c = m == null ? null : m.chapter(parts[2]);
            int page = Integer.parseInt(parts[3].replace(".png", ""));
            return c == null || page < 1 || page > c.pages ? null : Page.png(Catalogue.picture(m.cover, page));
        }
        if (parts[0].equals("manga")) {
            Manga m = catalogue.find(parts[1].replace(".html", ""));
            return m == null ? null : detail(m);
        }
        if (parts[0].equals("chapter") && parts.length == 3) {
            Manga m = catalogue.find(parts[1]);
            String[] n = parts[2].replace(".html", "").split("-");
            Chapter c = m == null ? null : m.chapter(n[0]);
            return c == null ? null : chapter(m, c, n.length > 2 ? Integer.parseInt(n[1]) : 10, n.length > 2 ? Integer.parseInt(n[2]) : 1);
        }
        if (parts[0].equals("search")) {
            String wd = rq.param("wd").toLowerCase(Locale.ROOT), author = rq.param("author");
            boolean begin = rq.param("name_sel").equals("begin");
            Predicate<Manga> filter = m -> (author.isEmpty() || m.author.equalsIgnoreCase(author))
                    && (begin ? m.title.toLowerCase(Locale.ROOT).startsWith(wd) : m.title.toLowerCase(Locale.ROOT).contains(wd));
            if (!rq.params.containsKey("page")) return titles(filter);
            return listing(filter, Catalogue.BY_TITLE, Integer.parseInt(rq.param("page").replace(".html", "")));
        }
        // Listings: <list>_<page>.html
        int cut = path.lastIndexOf('_');
        if (cut < 0 || !path.endsWith(".html")) return null;
        String list = path.substring(0, cut);
        int page = Integer.parseInt(path.substring(cut + 1, path.length() - 5));
        switch (list) {
            case "/category/index":
                return listing(m -> true, Catalogue.BY_VIEWS, page);
            case "/category/completed":
                return listing(m -> m.status.equals("Completed"), Catalogue.BY_TITLE, page);
            case "/category/updated":
                return listing(m -> m.status.equals("Ongoing"), Catalogue.BY_TITLE, page);
            case "/list/New-Update/":
                return listing(m -> true, Catalogue.BY_DATE, page);
            case "/list/New-Book/":
                return listing(m -> true, Catalogue.BY_ADDED, page);
            default:
                if (!list.startsWith("/category/")) return null;
                String genre = key(list.substring("/category/".length()));
                return listing(m -> m.genres.stream().anyMatch(g -> key(g).equals(genre)), Catalogue.BY_TITLE, page);
        }
    }

    private String header() {
        return "<div class=\"header\"><a href=\"" + BASE + "/\">NineManga</a>\n<ul class=\"nav\"><li><a href=\"" + BASE
                + "/category/index_1.html\">Populaire</a></li><li><a href=\"" + BASE + "/list/New-Update/_1.html\">Mises à jour</a></li>"
                + "<li><a href=\"" + BASE + "/list/New-Book/_1.html\">Nouveautés</a></li><li><a href=\"" + BASE
                + "/category/completed_1.html\">Terminé</a></li><li><a href=\"" + BASE + "/category/updated_1.html\">En Cours</a></li></ul>\n"
                + "<form action=\"" + BASE + "/search/\"><input name=\"wd\" type=\"text\"><button>Rechercher</button></form></div>\n";
    }

    /** One page of the filtered, sorted list, in the site's direlist of bookinfo entries. */
    private Page listing(Predicate<Manga> filter, Comparator<Manga> order, int page) {
        List<Manga> all = catalogue.select(filter, order);
        StringBuilder body = new StringBuilder(header()).append("<ul class=\"direlist\">\n");
        for (Manga m : Catalogue.page(all, page, PAGE_SIZE)) {
            Chapter last = m.latest();
            body.append("<li><dl class=\"bookinfo\"><dt><a href=\"").append(mangaLink(m)).append("\"><img src=\"").append(coverLink(m))
                    .append("\"></a></dt>\n<dd><a class=\"bookname\" href=\"").append(mangaLink(m)).append("\">").append(esc(m.title))
                    .append("</a><span>").append(esc(m.status)).append("</span>\n<p>").append(esc(m.description)).append("</p>\n");
            if (last != null) {
                body.append("<a class=\"chaptername\" href=\"").append(chapterLink(m, last)).append("\">")
                        .append(esc(chapterName(m, last))).append("</a>");
            }
            body.append("</dd></dl></li>\n");
        }
        body.append("</ul>\n<ul class=\"pagelist\">");
        for (int i = 1; i <= Catalogue.pageCount(all.size(), PAGE_SIZE); i++) body.append("<li>").append(i).append("</li>");
        return html("Manga - NineManga", body.append("</ul>").toString());
    }

    /** The plain list of titles, one link each. */
    private Page titles(Predicate<Manga> filter) {
        StringBuilder body = new StringBuilder("<h1>Liste des manga</h1>\n<p>Tous les titres du site, par ordre alphabétique. "
                + "Choisissez un titre pour lire sa présentation et ses chapitres en ligne.</p>\n");
        for (Manga m : catalogue.select(filter, Catalogue.BY_TITLE)) {
            body.append("<a href=\"").append(mangaLink(m)).append("\">").append(esc(m.title)).append("</a><br>\n");
        }
        return html("Liste des manga - NineManga", body.toString());
    }

    /** The home page; its update block names the manga updated last, as New-Update's first page does. */
    private Page home() {
        StringBuilder body = new StringBuilder(header()).append("<div class=\"homeupdate\"><ul>\n");
        for (Manga m : Catalogue.page(catalogue.select(m -> true, Catalogue.BY_DATE), 1, PAGE_SIZE)) {
            body.append("<li><a class=\"show_book_desc\" href=\"").append(mangaLink(m)).append("\">").append(esc(m.title)).append("</a></li>\n");
        }
        return html("NineManga", body.append("</ul></div>").toString());
    }

    private Page detail(Manga m) {
        StringBuilder body = new StringBuilder(header()).append("<div class=\"bookintro\"><img itemprop=\"image\" src=\"")
                .append(coverLink(m)).append("\"><h1>").append(esc(m.title)).append("</h1>\n<ul class=\"message\">\n<li>Genre(s): ")
                .append(esc(String.join(", ", m.genres))).append("</li>\n<li>Author(s): ").append(esc(m.author))
                .append("</li>\n<li>Status: <a class=\"red\">").append(esc(m.status)).append("</a></li>\n</ul>\n<p>Summary: ").append(esc(m.description)).append("</p></div>\n<div class=\"silde\"><ul>\n");
        for (Chapter c : m.newestFirst()) {
            body.append("<li><a class=\"chapter_list_a\" href=\"").append(chapterLink(m, c)).append("\">").append(esc(chapterName(m, c)))
                    .append("</a><span>").append(c.date).append("</span></li>\n");
        }
        return html(m.title + " - NineManga", body.append("</ul></div>").toString());
    }

    /** One batch of a chapter's pages (size pages, batch from 1), with the page count the reader reads. */
    private Page chapter(Manga m, Chapter c, int size, int batch) {
        StringBuilder body = new StringBuilder(header()).append("<h1>").append(esc(chapterName(m, c)))
                .append("</h1>\n<div class=\"pic_download\">Pages ").append(c.pages).append("</div>\n");
        for (int p = (batch - 1) * size + 1; p <= Math.min(c.pages, batch * size); p++) {
            body.append("<div class=\"pic_box\"><img src=\"").append(BASE).append("/pages/").append(m.id).append("/").append(c.number)
                    .append("/").append(p).append(".png\"></div>\n");
        }
        return html(chapterName(m, c), body.toString());
    }
}
