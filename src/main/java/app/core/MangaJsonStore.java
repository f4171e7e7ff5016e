/*
 * Keeps MangaInfo records as Gson JSON in the app preferences, under the key "MANGA-" plus the
 * manga name. Save and update paths serialize into those keys, merging with the stored copy
 * through AppHelper when one already exists, and load paths check the key before decoding. Parse
 * and serialize helpers catch every Throwable, print it and return a fallback instead of throwing.
 */
package app.core;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import man.appworld.AppHelper;
import man.appworld.module.MangaInfo;

public class MangaJsonStore {
    private static Gson gson = new Gson();

    public MangaJsonStore() {
    }

    public static void saveManga(MangaInfo manga) {
        try {
            String json = gson.toJson(manga, MangaInfo.class);
            storeMangaJson(json, manga.name);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * On failure this returns an empty list, while parseImageList returns null in the same case,
     * so callers must handle both.
     */
    public static List<MangaInfo> parseMangaList(String json) {
        try {
            Type type = new TypeToken<List<MangaInfo>>() {}.getType();
            return gson.fromJson(json, type);
        } catch (Throwable e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static List<MangaInfo.ImageInfo> parseImageList(String json) {
        try {
            Type type = new TypeToken<List<MangaInfo.ImageInfo>>() {}.getType();
            return gson.fromJson(json, type);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }


    public static MangaInfo loadManga(String name) {
        try {
            // Returns null both when no record is stored and when decoding fails.
            if (!hasManga(name))
                return null;


            String json = AppHelper.getInstance().getPrefsHelper().getString("MANGA-" + name);
            return gson.fromJson(json, MangaInfo.class);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public static MangaInfo parseManga(String json) {
        try {
            return gson.fromJson(json, MangaInfo.class);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean hasManga(String name) {
        // With no preferences helper every manga counts as absent, so loads return null and
        // isMangaFlagged returns false.
        if (AppHelper.getInstance().getPrefsHelper() == null)
            return false;

        return AppHelper.getInstance().getPrefsHelper().hasKey("MANGA-" + name);
    }

    public static boolean isMangaFlagged(String name) {
        MangaInfo manga = loadManga(name);
        // A missing or unreadable record reads as not new.
        if (manga == null)
            return false;

        return manga.isNew;
    }

    public static String serializeImageList(List<MangaInfo.ImageInfo> images) {
        try {
            Type type = new TypeToken<List<MangaInfo.ImageInfo>>() {}.getType();
            return gson.toJson(images, type);
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }
    
    public static String serializeManga(MangaInfo manga) {
        try {
            return gson.toJson(manga, MangaInfo.class);
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void updateManga(MangaInfo info) {
        MangaInfo to_be_saved = info;
        // An existing record is merged through mergeFromRemote before saving; a first save of a
        // name stores info exactly as given.
        if (hasManga(info.name))
            to_be_saved = AppHelper.getInstance().mergeFromRemote(info);

        saveManga(to_be_saved);
    }

    public static void saveMangaToEditor(MangaInfo manga, SharedPreferences.Editor editor) {
        MangaInfo to_be_saved = manga;
        // Unlike updateManga, this merges with mergeToRemote and writes into the caller's editor,
        // which persists only once the caller commits or applies it.
        if (hasManga(manga.name))
            to_be_saved = AppHelper.getInstance().mergeToRemote(manga);

        String json = gson.toJson(to_be_saved, MangaInfo.class);
        // NUL characters and "amp;amp;" are stripped from both key name and JSON, so a name
        // "A&amp;amp;B" is stored under "MANGA-A&B".
        String name = to_be_saved.name.replaceAll("\\x00", "").replaceAll("amp;amp;", "");
        editor.putString("MANGA-" + name, json.replaceAll("\\x00", "").replaceAll("amp;amp;", ""));
    }

    public static void storeMangaJson(String json, String name) {
        // Does nothing when the preferences helper is not set.
        if (AppHelper.getInstance().getPrefsHelper() != null)
            AppHelper.getInstance().getPrefsHelper().putString("MANGA-" + name, json);
    }
}
