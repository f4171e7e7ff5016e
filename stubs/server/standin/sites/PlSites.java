/*
 * Answers MangaDex's API, cover, @Home and author-search addresses from the catalogue, but with
 * ids of its own making. Chapter ids are the manga id plus "-ch" and the chapter number, and
 * genres missing from TAGS get name-based UUIDs, where MangaDex gives titles, chapters and tags
 * random UUIDs.
 */
package standin.sites;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import standin.Catalogue;
import standin.Catalogue.Chapter;
import standin.Catalogue.Manga;
import standin.Site;

/**
 * Stand-in for MangaDex, the Polish source's site (app.core.MangaPolishSource template 8 through
 * ChapterFetcher, man.appworld.pl); the catalogue's chapters are its Polish translations, so the
 * lists and feeds answer them for language "pl" only. On api.mangadex.org: the title list and
 * search /manga (availableTranslatedLanguage[], title, includedTags[] by MangaDex tag id,
 * order[title|rating|latestUploadedChapter], limit/offset), a title /manga/&lt;id&gt; with its
 * author, tags and cover, its chapter feed /manga/&lt;id&gt;/feed (newest first), the chapter list
 * /chapter (each with its manga, newest first) and a chapter's MangaDex@Home server
 * /at-home/server/&lt;chapter&gt;, which names the node, hash and page files. On mangadex.org the
 * author search page /search?author=&amp;p= of the site's old layout (.manga-entry rows), on
 * uploads.mangadex.org the covers, on the @Home node the pages, as generated pictures.
 */
public class PlSites extends Site {

    static final String LANG = "pl";
    static final String NODE = "https://node1.mangadex.network";
    /** MangaDex's tag ids of the catalogue's genres that MangaDex has, as the app's drawer sends them. */
    static final Map<String, String> TAGS = Map.ofEntries(Map.entry("action", "391b0423-d847-456f-aff0-8b0cfc03066b"),
            Map.entry("adventure", "87cc87cd-a395-47af-b27a-93258283bbc6"), Map.entry("comedy", "4d32cc48-9f00-4cca-9b5a-a839f0764984"),
            Map.entry("drama", "b9af3a63-f058-46de-a9a0-e0c13906197a"), Map.entry("fantasy", "cdc58593-87dd-415e-bbc0-2ec27bf404cc"),
            Map.entry("historical", "33771934-028e-4cb3-8744-691e866a923e"), Map.entry("horror", "cdad7e68-1419-41dd-bdce-27753074a640"),
            Map.entry("mecha", "50880a9d-5440-4732-9afb-8f457127e836"), Map.entry("mystery", "ee968100-4191-4968-93d3-f82d72be7e46"),
            Map.entry("romance", "423e2eae-a7a2-4a8b-ac03-a8351462d71d"), Map.entry("sci fi", "256c8bd9-4904-4360-bf4f-508a76d67183"),
            Map.entry("slice of life", "e5301a23-ebd9-49dd-a0cb-2add944c7fe9"));
    static final Map<String, Comparator<Manga>> ORDER = Map.of("order[title]", Catalogue.BY_TITLE,
            "order[rating]", Catalogue.BY_VIEWS, "order[latestUploadedChapter]", Catalogue.BY_DATE);

    @Override
    public List<String> hosts() {
        return List.of("mangadex.org", "api.mangadex.org", "uploads.mangadex.org", "node1.mangadex.network");
    }

    @Override
    public String mangaLink(Manga m) {
        return "https://mangadex.org/title/" + m.id;
    }

    @Override
    public String coverLink(Manga m) {
        return "https://uploads.mangadex.org/covers/" + m.id + "/" + m.id + "-cover.png";
    }

    @Override
    public String chapterLink(Manga m, Chapter c) {
        return "https://mangadex.org/chapter/" + chapterId(m, c);
    }

    @Override
    public String chapterName(Manga m, Chapter c) {
        return c.number;
    }

    static String chapterId(Manga m, Chapter c) {
        return m.id + "-ch" + c.number;
    }

    static String tag(String genre) {
        String name = genre.toLowerCase().replace('-', ' ');
        return TAGS.getOrDefault(name, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString());
    }

    /** A chapter's hash on the @Home network, and its page files (hash-named, as MangaDex names them). */
    static String hash(String chapterId) throws Exception {
        return digest(chapterId).substring(0, 32);
    }

    static String digest(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Override
    public Page answer(Request rq) throws Exception {
        String[] parts = rq.path.replaceAll("^/+|/+$", "").split("/");
        switch (rq.host) {
            case "api.mangadex.org":
                if (parts[0].equals("manga") && parts.length == 1) return list(rq);
                if (parts[0].equals("manga") && parts.length == 2) return manga(catalogue.find(parts[1]));
                if (parts[0].equals("manga") && parts.length == 3 && parts[2].equals("feed")) return feed(rq, catalogue.find(parts[1]));
                if (parts[0].equals("chapter")) return chapters(rq);
                if (parts[0].equals("at-home") && parts.length == 3) return atHome(parts[2]);
                return null;
            case "uploads.mangadex.org": {
                Manga m = parts.length == 3 && parts[0].equals("covers") ? catalogue.find(parts[1]) : null;
                return m == null ? null : Page.png(Catalogue.picture(m.cover, 0));
            }
            case "node1.mangadex.network":
                // /<token>/data/<hash>/<n>-<name>.png
                for (Manga m : catalogue.manga) {
                    for (Chapter c : m.chapters) {
                        // Neither the token nor the data or data-saver path segment is checked, so
                        // the .jpg data-saver names are answered with PNG pictures too.
                        if (parts.length == 4 && parts[2].equals(hash(chapterId(m, c)))) {
                            int page = Integer.parseInt(parts[3].replaceAll("-.*", ""));
                            return page < 1 || page > c.pages ? null : Page.png(Catalogue.picture(m.cover, page));
                        }
                    }
                }
                return null;
            default:
                return parts[0].equals("search") ? authorSearch(rq.param("author")) : null;
        }
    }

    private static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    private static Page json(Object value) {
        return Page.json(new Gson().toJson(value));
    }

    private static Page collection(List<?> all, Request rq) {
        // Limit and offset have no bound, and limit defaults to 10 on every list. MangaDex caps
        // limit at 100, or 500 on a manga feed (where the default is 100), and refuses larger
        // values with a 400 error.
        int limit = Integer.parseInt(rq.params.getOrDefault("limit", "10")), offset = Integer.parseInt(rq.params.getOrDefault("offset", "0"));
        List<?> data = all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
        return json(obj("result", "ok", "response", "collection", "data", data, "limit", limit, "offset", offset, "total", all.size()));
    }

    private Map<String, Object> mangaData(Manga m) {
        List<Object> tags = new ArrayList<>();
        for (String g : m.genres) tags.add(obj("id", tag(g), "type", "tag", "attributes", obj("name", obj("en", g), "group", "genre")));
        Chapter last = m.latest();
        // The author relationship always carries its attributes. MangaDex sends only id and type
        // there unless the request asks for includes[]=author.
        return obj("id", m.id, "type", "manga", "attributes", obj("title", obj("en", m.title), "description", obj("en", m.description),
                "status", m.status.toLowerCase(), "lastChapter", last == null ? "" : last.number, "availableTranslatedLanguages", List.of(LANG),
                "tags", tags), "relationships", List.of(
                obj("id", UUID.nameUUIDFromBytes(m.author.getBytes(StandardCharsets.UTF_8)).toString(), "type", "author", "attributes", obj("name", m.author)),
                obj("id", m.id + "-cover", "type", "cover_art", "attributes", obj("fileName", m.id + "-cover.png"))));
    }

    /** The title list: the manga with chapters in the asked language, filtered by title and tag, sorted and cut by limit/offset. */
    private Page list(Request rq) {
        String title = rq.param("title").toLowerCase(), tag = rq.param("includedTags[]");
        // Without availableTranslatedLanguage[]=pl no title matches, whereas MangaDex then lists
        // titles in every language.
        Predicate<Manga> filter = m -> LANG.equals(rq.param("availableTranslatedLanguage[]")) && m.title.toLowerCase().contains(title)
                && (tag.isEmpty() || m.genres.stream().anyMatch(g -> tag(g).equals(tag)));
        // Only the order key is read, not its value, so asc and desc sort alike. MangaDex honours
        // the direction.
        Comparator<Manga> order = rq.params.keySet().stream().filter(ORDER::containsKey).map(ORDER::get).findFirst().orElse(Catalogue.BY_DATE);
        List<Object> data = new ArrayList<>();
        for (Manga m : catalogue.select(filter, order)) data.add(mangaData(m));
        return collection(data, rq);
    }

    private Page manga(Manga m) {
        return m == null ? null : json(obj("result", "ok", "response", "entity", "data", mangaData(m)));
    }

    private static Map<String, Object> chapterData(Manga m, Chapter c, Object... relationships) {
        String date = c.date + "T00:00:00+00:00";
        return obj("id", chapterId(m, c), "type", "chapter", "attributes", obj("chapter", c.number, "title", c.title,
                "translatedLanguage", LANG, "publishAt", date, "readableAt", date, "createdAt", date, "updatedAt", date, "pages", c.pages),
                "relationships", List.of(relationships));
    }

    private Page feed(Request rq, Manga m) {
        if (m == null) return null;
        List<Object> data = new ArrayList<>();
        // Without translatedLanguage[]=pl the feed, like the chapter list, comes back empty,
        // whereas MangaDex returns chapters in every language.
        if (LANG.equals(rq.param("translatedLanguage[]"))) {
            for (Chapter c : m.newestFirst()) data.add(chapterData(m, c, obj("id", "scanlation-pl", "type", "scanlation_group")));
        }
        return collection(data, rq);
    }

    /** Every chapter in the asked language with its manga, newest first. */
    private Page chapters(Request rq) {
        List<Object[]> all = new ArrayList<>();
        if (LANG.equals(rq.param("translatedLanguage[]"))) {
            for (Manga m : catalogue.manga) for (Chapter c : m.chapters) all.add(new Object[]{m, c});
        }
        // Sorted newest first whatever order[...] parameter the request carries.
        all.sort(Comparator.comparing((Object[] mc) -> ((Chapter) mc[1]).date).reversed());
        List<Object> data = new ArrayList<>();
        for (Object[] mc : all) {
            Manga m = (Manga) mc[0];
            data.add(chapterData(m, (Chapter) mc[1], obj("id", "scanlation-pl", "type", "scanlation_group"),
                    obj("id", m.id, "type", "manga", "attributes", obj("title", obj("en", m.title)))));
        }
        return collection(data, rq);
    }

    /** The @Home node for one chapter: its base URL (node and access token), the chapter's hash and page files. */
    private Page atHome(String chapterId) throws Exception {
        for (Manga m : catalogue.manga) {
            for (Chapter c : m.chapters) {
                if (!chapterId(m, c).equals(chapterId)) continue;
                String hash = hash(chapterId), token = Base64.getUrlEncoder().withoutPadding().encodeToString((digest(chapterId) + digest(hash)).getBytes(StandardCharsets.UTF_8));
                List<String> data = new ArrayList<>(), saver = new ArrayList<>();
                for (int p = 1; p <= c.pages; p++) {
                    String name = digest(hash + p);
                    data.add(p + "-" + name + ".png");
                    saver.add(p + "-" + name + ".jpg");
                }
                return json(obj("result", "ok", "baseUrl", NODE + "/" + token, "chapter", obj("hash", hash, "data", data, "dataSaver", saver)));
            }
        }
        return null;
    }

    /** The site's author search page: one .manga-entry row per manga of the author, by title. */
    private Page authorSearch(String author) {
        StringBuilder body = new StringBuilder("<nav class=\"navbar\"><a class=\"navbar-brand\" href=\"/\">MangaDex</a></nav>\n<div class=\"container\">\n");
        for (Manga m : catalogue.select(x -> x.author.equalsIgnoreCase(author), Catalogue.BY_TITLE)) {
            body.append("<div class=\"manga-entry\" data-id=\"").append(m.id).append("\">\n<div class=\"cover\"><img src=\"").append(coverLink(m))
                    .append("\"></div>\n<div class=\"info\"><a class=\"manga_title\" href=\"/title/").append(m.id).append("/").append(m.id)
                    .append("\">").append(esc(m.title)).append("</a>\n<span title=\"").append(m.views / 1000).append(" votes\">")
                    .append(String.format(java.util.Locale.ROOT, "%.2f", 5 + Math.min(5.0, m.views / 30000.0)))
                    .append("</span> <span title=\"Views\">").append(m.views).append("</span></div>\n<div class=\"desc\">")
                    .append(esc(m.description)).append("</div>\n</div>\n");
        }
        body.append("<nav><ul class=\"pagination\"><li class=\"page-item active\"><a class=\"page-link\" href=\"/search?author=")
                .append(esc(author)).append("&amp;p=1\">1</a></li></ul></nav>\n</div>");
        return html("Search - MangaDex", body.toString());
    }
}
