package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.sites.ArSites;
import standin.sites.DeSites;
import standin.sites.EnSites;
import standin.sites.EsSites;
import standin.sites.FrSites;
import standin.sites.IdSites;
import standin.sites.ItSites;
import standin.sites.PlSites;
import standin.sites.PtSites;
import standin.sites.RuSites;
import standin.sites.TrSites;
import standin.sites.ViSites;
import standin.sites.ZhSites;
import standin.sites.ThSites;

/**
 * Stand-in server for the app's own data API (data.api.example ...) and for each source's manga sites,
 * none of which can be reached here. It serves HTTP on :80 and HTTPS on :443 of the loopback address in
 * system property stub.ip (default 127.0.0.1); the request's Host header picks the Site that answers.
 * The JVM reaches it through two files that setup() writes into stub.dir (default target/stub):
 * "hosts" (every site host name to stub.ip, for -Djdk.net.hosts.file) and "stub.p12" (a keytool-made
 * keystore with those names as SAN entries, for -Djavax.net.ssl.trustStore, password "standin").
 * Run with no argument it starts serving; with "setup" it only writes the two files.
 */
public final class StandInServer {

    /** Every site served. A language adds its one line here. */
    static final List<Site> SITES = List.of(new DataApi(), new FacebookPlugin(),
            new ArSites(), new DeSites(), new EnSites(), new EsSites(), new FrSites(), new IdSites(), new PtSites(),
            new RuSites(), new ThSites(), new TrSites(), new ViSites(), new ZhSites(),
            new ItSites(), new PlSites());

    public static final String PASSWORD = "standin";
    private static final Map<String, Site> BY_HOST = new HashMap<>();
    private static boolean started;
    private static final Map<String, Map<String, String>> LAST = new ConcurrentHashMap<>();
    private static final AtomicInteger VISITORS = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        setup();
        if (args.length == 0) {
            start();
            System.out.println("Stand-in server on " + ip() + ":80 and :443");
        }
    }

    static String ip() {
        return System.getProperty("stub.ip", "127.0.0.1");
    }

    static Path dir() {
        return Path.of(System.getProperty("stub.dir", "target/stub"));
    }

    /** Writes the hosts file, and the keystore when it is missing or its host names changed. */
    public static void setup() throws IOException, InterruptedException {
        Files.createDirectories(dir());
        List<String> hosts = SITES.stream().flatMap(s -> s.hosts().stream()).collect(Collectors.toList());
        Files.writeString(dir().resolve("hosts"), "127.0.0.1 localhost\n" + ip() + " " + String.join(" ", hosts) + "\n");
        String san = hosts.stream().map(h -> "dns:" + h).collect(Collectors.joining(","));
        Path store = dir().resolve("stub.p12"), names = dir().resolve("stub.p12.names");
        if (Files.exists(store) && Files.exists(names) && Files.readString(names).equals(san)) return;
        Files.deleteIfExists(store);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in server", "-ext", "SAN=" + san, "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        Files.writeString(names, san);
    }

    /**
     * Starts the server once per JVM. Robolectric loads test classes in its own class loaders, so the
     * call is handed to this class as the system class loader holds it, whose flag then counts once.
     */
    public static synchronized void start() {
        try {
            Class<?> shared = StandInServer.class;
            try {
                shared = ClassLoader.getSystemClassLoader().loadClass(shared.getName());
            } catch (ClassNotFoundException e) {
                // not on the system class path (exec:java): this copy is the only one
            }
            if (shared != StandInServer.class) {
                shared.getMethod("start").invoke(null);
                return;
            }
            if (started) return;
            started = true;
            setup();
            Catalogue catalogue = Catalogue.load();
            for (Site site : SITES) {
                site.catalogue = catalogue;
                site.hosts().forEach(h -> BY_HOST.put(h, site));
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(dir().resolve("stub.p12").toFile())) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(kmf.getKeyManagers(), null, null);
            // The JDK's TLS sets up its curve list once per JVM through the first "EC" provider; under
            // Robolectric that is Conscrypt, which cannot, so it is set up here with Conscrypt put aside.
            Provider conscrypt = Security.getProvider("Conscrypt");
            int at = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
            Security.removeProvider("Conscrypt");
            try {
                tls.createSSLEngine();
            } finally {
                if (conscrypt != null) Security.insertProviderAt(conscrypt, at);
            }
            InetAddress address = InetAddress.getByName(ip());
            HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            for (HttpServer server : List.of(HttpServer.create(new InetSocketAddress(address, 80), 0), https)) {
                server.createContext("/", StandInServer::handle);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
            }
        } catch (BindException e) {
            System.err.println("Stand-in server: " + ip() + " is served already (" + e.getMessage() + ")");
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in server did not start", e);
        }
    }

    /** The site that serves the given address, or null. */
    static Site site(String url) {
        return BY_HOST.get(url.replaceFirst("^\\w+://", "").replaceFirst("[:/?].*", "").replaceFirst("^www\\.", "").toLowerCase());
    }

    /** The headers of the last request to a host (names in lower case), for tests of what the app sent. */
    public static Map<String, String> lastHeaders(String host) {
        return LAST.get(host);
    }

    /** Makes an account ("&lt;server&gt;/&lt;email&gt;") VIP for the rest of the run: only tests of the VIP check call it. */
    public static void addVip(String account) {
        DataApi.VIP.add(account);
    }

    private static void handle(HttpExchange ex) throws IOException {
        Site.Page page;
        String cookie = "";
        try (InputStream in = ex.getRequestBody()) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "")
                    .replaceFirst("^www\\.", "").toLowerCase();
            Site.Request rq = new Site.Request(ex.getRequestMethod(), host, ex.getRequestURI().getPath(),
                    ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), in.readAllBytes());
            ex.getRequestHeaders().forEach((name, values) -> rq.headers.put(name.toLowerCase(), String.join("; ", values)));
            LAST.put(host, rq.headers);
            cookie = rq.headers.getOrDefault("cookie", "");
            Site site = BY_HOST.get(host);
            page = site == null ? null : site.answer(rq);
        } catch (Exception e) {
            e.printStackTrace();
            page = new Site.Page(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (page == null) page = new Site.Page(404, "text/html", "<html><body><h1>404 Not Found</h1></body></html>".getBytes(StandardCharsets.UTF_8));
        // Like most sites, each one remembers its visitor by a cookie.
        if (page.type.startsWith("text/html") && !cookie.contains("visitor=")) {
            page.headers.put("Set-Cookie", "visitor=" + VISITORS.incrementAndGet() + "; Path=/");
        }
        ex.getResponseHeaders().set("Content-Type", page.type);
        page.headers.forEach(ex.getResponseHeaders()::set);
        boolean head = ex.getRequestMethod().equals("HEAD") || page.body.length == 0;
        ex.sendResponseHeaders(page.status, head ? -1 : page.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(page.body);
        }
    }
}
