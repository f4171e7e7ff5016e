package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import man.appworld.module.MangaInfo;

/**
 * Stand-in for the app's own server (AppHelper's URL constants): static files such as the remote config
 * Setting/Config/&lt;lang&gt;.tvt, &lt;package&gt;.msg, the Setting/Data/map_*.tvt name maps and the
 * changelog JSON (file in system property stub.api, default stubs/server/api.json; a file it lacks is a
 * 404, which the app reads as empty), and in memory what the app stores: put_setting.php / get_setting.php
 * per server, manga and chapter, and the account backups per server and account. The VIP list
 * (check_account_vip.php) is empty, so every account is "free": no file or setting fills it, only a test's
 * own call (StandInServer.addVip). mangalist.php and get_image_cover.php answer from the catalogue;
 * get_image.php is the image proxy: it fetches its url (a site of this server) with its referer.
 */
public class DataApi extends Site {

    private final Map<String, String> files = new HashMap<>();
    static final Set<String> VIP = ConcurrentHashMap.newKeySet();
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private final Map<String, byte[]> accounts = new ConcurrentHashMap<>();
    private final Map<String, Long> accountTimes = new ConcurrentHashMap<>();

    @Override
    public List<String> hosts() {
        return List.of("data.api.example", "api.example", "reader-site.example");
    }

    private synchronized void load() throws Exception {
        if (!files.isEmpty()) return;
        JsonObject api = new Gson().fromJson(Files.readString(Path.of(System.getProperty("stub.api", "stubs/server/api.json"))), JsonObject.class);
        for (Map.Entry<String, JsonElement> e : api.getAsJsonObject("files").entrySet()) {
            files.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        }
    }

    @Override
    public Page answer(Request rq) throws Exception {
        load();
        String file = files.get(rq.host + rq.path);
        if (file != null) return rq.path.endsWith(".json") ? Page.json(file) : Page.text(file);
        String server = rq.param("server"), account = server + "/" + rq.param("acc");
        switch (rq.path) {
            case "/get_setting.php":
                return Page.text(settings.getOrDefault(server + "/" + rq.param("manga") + "/" + rq.param("chapter"), ""));
            case "/put_setting.php":
                settings.put(server + "/" + rq.param("manga") + "/" + rq.param("chapter"), rq.param("json_data"));
                return Page.text("Successful");
            case "/put_data_account.php": {
                byte[] zip = rq.files.get("userfile");
                if (zip == null) return Page.text("Failed: no file");
                account = server + "/" + rq.fileNames.get("userfile").replaceFirst("\\.zip$", "");
                accounts.put(account, zip);
                accountTimes.put(account, System.currentTimeMillis());
                return Page.text("Successful");
            }
            case "/get_data_account.php": {
                byte[] zip = accounts.get(account);
                if (zip == null) return null;
                Page page = new Page(200, "application/zip", zip);
                page.headers.put("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                        Instant.ofEpochMilli(accountTimes.get(account)).atOffset(ZoneOffset.UTC)));
                return page;
            }
            case "/get_account_date.php": {
                Long time = accountTimes.get(account);
                return Page.text(time == null ? "" : new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(time)));
            }
            case "/delete_data_account.php":
                accountTimes.remove(account);
                return Page.text(accounts.remove(account) != null ? "Success" : "No data");
            case "/check_account_vip.php":
                return Page.text(VIP.contains(account) ? "vip" : "free");
            case "/get_image.php": {
                HttpURLConnection c = (HttpURLConnection) new URL(rq.param("url")).openConnection();
                c.setRequestProperty("Referer", rq.param("referer"));
                if (c.getResponseCode() != 200) return null;
                try (InputStream in = c.getInputStream()) {
                    return new Page(200, c.getContentType(), in.readAllBytes());
                }
            }
            case "/mangalist.php":
                return Page.json(new Gson().toJson(mangaList(StandInServer.site(rq.param("url")))));
            case "/get_image_cover.php": {
                Catalogue.Manga m = catalogue.findByTitle(rq.param("query"));
                return Page.json(m == null ? "{\"status\":\"fail\"}"
                        : "{\"status\":\"success\",\"thumbnail\":\"https://api.example/cover/" + m.id + ".png\"}");
            }
            default:
                Catalogue.Manga m = rq.path.startsWith("/cover/") ? catalogue.find(rq.path.substring(7).replace(".png", "")) : null;
                return m == null ? null : Page.png(Catalogue.picture(m.cover, 0));
        }
    }

    /** The catalogue as the given site lists it, in the app's MangaInfo form. */
    private List<MangaInfo> mangaList(Site site) {
        List<MangaInfo> list = new ArrayList<>();
        for (Catalogue.Manga m : site == null ? List.<Catalogue.Manga>of() : catalogue.manga) {
            MangaInfo info = new MangaInfo();
            info.name = m.title;
            info.link = site.mangaLink(m);
            info.imgLink = site.coverLink(m);
            info.author = m.author;
            info.genres = String.join(", ", m.genres);
            info.desc = m.description;
            info.status = m.status;
            info.views = String.valueOf(m.views);
            Catalogue.Chapter last = m.latest();
            if (last != null) {
                info.chapter = site.chapterName(m, last);
                info.chapterLink = site.chapterLink(m, last);
                info.updateDate = last.date;
            }
            list.add(info);
        }
        return list;
    }
}
