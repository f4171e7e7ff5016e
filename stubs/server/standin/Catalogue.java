package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Stand-in server's input: the manga every stand-in site renders its pages from (file in system property
 * stub.catalogue, default stubs/server/catalogue.json), plus the list helpers the sites share and the
 * generated pictures that stand in for covers and pages.
 */
public final class Catalogue {

    public static final class Manga {
        public String id, title, author, status, description, cover;
        public long views;
        /** The count of comments on the manga's page (FacebookPlugin); none is 0. */
        public int comments;
        public List<String> genres = new ArrayList<>();
        /** Oldest first, as in the file. */
        public List<Chapter> chapters = new ArrayList<>();

        public List<Chapter> newestFirst() {
            List<Chapter> list = new ArrayList<>(chapters);
            Collections.reverse(list);
            return list;
        }

        public Chapter latest() {
            return chapters.isEmpty() ? null : chapters.get(chapters.size() - 1);
        }

        public Chapter chapter(String number) {
            return chapters.stream().filter(c -> c.number.equals(number)).findFirst().orElse(null);
        }

        public boolean hasGenre(String genre) {
            return genres.stream().anyMatch(g -> g.equalsIgnoreCase(genre));
        }
    }

    public static final class Chapter {
        public String number, title, date;
        public int pages;
    }

    /** In the root locale: the app under test sets the JVM's default locale (in Turkish "I" lowers to a dotless "ı"). */
    public static final Comparator<Manga> BY_TITLE = Comparator.comparing(m -> m.title.toLowerCase(Locale.ROOT));
    public static final Comparator<Manga> BY_CHAPTERS = Comparator.comparing((Manga m) -> m.chapters.size()).reversed();
    public static final Comparator<Manga> BY_VIEWS = Comparator.comparing((Manga m) -> m.views).reversed();
    public static final Comparator<Manga> BY_DATE = Comparator.comparing((Manga m) -> m.latest() == null ? "" : m.latest().date).reversed();
    /** Newest book first, by its first chapter's date: the order of the sites' newly added lists. */
    public static final Comparator<Manga> BY_ADDED = Comparator.comparing((Manga m) -> m.chapters.isEmpty() ? "" : m.chapters.get(0).date).reversed();

    public final List<Manga> manga;

    Catalogue(List<Manga> manga) {
        this.manga = manga;
    }

    public static Catalogue load() throws IOException {
        String file = System.getProperty("stub.catalogue", "stubs/server/catalogue.json");
        return new Catalogue(new Gson().fromJson(Files.readString(Path.of(file)), new TypeToken<List<Manga>>() { }.getType()));
    }

    public Manga find(String id) {
        return manga.stream().filter(m -> m.id.equals(id)).findFirst().orElse(null);
    }

    public Manga findByTitle(String title) {
        return manga.stream().filter(m -> m.title.equalsIgnoreCase(title)).findFirst().orElse(null);
    }

    /** The manga that pass the filter, in the given order. */
    public List<Manga> select(Predicate<Manga> filter, Comparator<Manga> order) {
        List<Manga> list = new ArrayList<>();
        manga.stream().filter(filter).sorted(order).forEach(list::add);
        return list;
    }

    /** Page number (from 1) of a list cut into pages of the given size; past the end it is empty. */
    public static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + size));
    }

    public static int pageCount(int count, int size) {
        return Math.max(1, (count + size - 1) / size);
    }

    /** A small PNG in the manga's cover colour, with one white bar per mark (a page number shows as bars). */
    public static byte[] picture(String colour, int marks) throws IOException {
        int rgb = Integer.parseInt(colour.replace("#", ""), 16);
        BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 60; x++) {
                boolean bar = x > 5 && x < 54 && y % 8 > 4 && y / 8 < marks;
                img.setRGB(x, y, bar ? 0xffffff : rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
