/*
 * Models a manga, its chapters and each chapter's page images as Serializable objects that Gson
 * fills from JSON. Each field accepts either a descriptive key or a single-letter alternate key,
 * so readable and compact JSON both map onto the same object, while Gson writes the descriptive
 * key when serializing. A MangaInfo owns a list of ChapterInfo, and each ChapterInfo owns a list
 * of ImageInfo. Every field starts with a non-null default, so keys missing from the JSON leave
 * empty strings, zeros, false or empty lists.
 */
package man.appworld.module;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MangaInfo implements Serializable {
    /**
     * The alternate letters restart at a in each class, so "a" means name here but link in
     * ChapterInfo and ImageInfo.
     */
    @SerializedName(value = "Name", alternate = {"a"})
    public String name = "";

    @SerializedName(value = "Link", alternate = {"b"})
    public String link = "";

    @SerializedName(value = "Genres", alternate = {"c"})
    public String genres = "";

    @SerializedName(value = "Author", alternate = {"d"})
    public String author = "";

    @SerializedName(value = "Desc", alternate = {"e"})
    public String desc = "";

    @SerializedName(value = "Chapter", alternate = {"f"})
    public String chapter = "";

    @SerializedName(value = "ChapterLink", alternate = {"g"})
    public String chapterLink = "";

    @SerializedName(value = "ImgLink", alternate = {"h"})
    public String imgLink = "";

    @SerializedName(value = "Rate", alternate = {"i"})
    public String rate = "";

    @SerializedName(value = "Views", alternate = {"j"})
    public String views = "";

    @SerializedName(value = "Storage", alternate = {"k"})
    public String storage = "";

    @SerializedName(value = "UpdateDate", alternate = {"l"})
    public String updateDate = "";

    @SerializedName(value = "Status", alternate = {"m"})
    public String status = "";

    @SerializedName(value = "isNew", alternate = {"n"})
    public boolean isNew = false;

    @SerializedName(value = "isFavorites", alternate = {"o"})
    public boolean isFavorites = false;

    @SerializedName(value = "isDownloading", alternate = {"p"})
    public boolean isDownloading = false;

    /**
     * Starts as an empty list; a key that is present with an explicit JSON null makes Gson store
     * null here instead of keeping the default.
     */
    @SerializedName(value = "ChapterList", alternate = {"q"})
    public List<ChapterInfo> chapterList = new ArrayList<MangaInfo.ChapterInfo>();

    @SerializedName(value = "MangaID", alternate = {"r"})
    public String mangaId = "";

    @SerializedName(value = "NameEN", alternate = {"s"})
    public String nameEn = "";

    @SerializedName(value = "Score", alternate = {"t"})
    public String score = "";

    @SerializedName(value = "Category", alternate = {"u"})
    public String category = "";

    @SerializedName(value = "Copyright", alternate = {"v"})
    public String copyright = "";

    @SerializedName(value = "isCompleted", alternate = {"x"})
    public boolean isCompleted = false;

    @SerializedName(value = "LoadTime", alternate = {"y"})
    public long loadTime = 0;

    @SerializedName(value = "Note", alternate = {"z"})
    public String note = "";

    /**
     * One chapter of a manga. AddDownload treats downloadStatus 2 as already downloaded and never
     * changes it, sets 1 for a chapter queued for download and 0 for one left out.
     */
    public static class ChapterInfo implements Serializable {
        @SerializedName(value = "Link", alternate = {"a"})
        public String link = "";

        @SerializedName(value = "Name", alternate = {"b"})
        public String name = "";

        @SerializedName(value = "DownloadStatus", alternate = {"c"})
        public int downloadStatus = 0;

        @SerializedName(value = "DownloadNumber", alternate = {"d"})
        public int downloadNumber = 0;

        /**
         * AddDownload reads isRead both to decide how far to pre-mark chapters for download and
         * where to scroll the list.
         */
        @SerializedName(value = "isRead", alternate = {"e"})
        public boolean isRead = false;

        /**
         * The JSON keys fPosX and fPosY differ from the field names posX and posY, so matching
         * goes by the annotation, not the field name.
         */
        @SerializedName(value = "fPosX", alternate = {"f"})
        public float posX = 0;

        @SerializedName(value = "fPosY", alternate = {"g"})
        public float posY = 0;

        @SerializedName(value = "ImageList", alternate = {"h"})
        public List<ImageInfo> imageList = new ArrayList<MangaInfo.ImageInfo>();

        @SerializedName(value = "UpdateDate", alternate = {"i"})
        public String updateDate = "";

        @SerializedName(value = "Desc", alternate = {"j"})
        public String desc = "";

        @SerializedName(value = "iNum", alternate = {"k"})
        public int iNum = 0;

        @SerializedName(value = "fRead", alternate = {"l"})
        public float fRead = 0;

        @SerializedName(value = "DownloadError", alternate = {"m"})
        public String downloadError = "";

        @SerializedName(value = "ChapContent", alternate = {"n"})
        public String chapContent = "";
    }

    /**
     * One page image of a chapter, with its own a, b, c alternate keys starting over at a.
     */
    public static class ImageInfo implements Serializable {
        @SerializedName(value = "Link", alternate = {"a"})
        public String link = "";

        @SerializedName(value = "Name", alternate = {"b"})
        public String name = "";

        @SerializedName(value = "iNum", alternate = {"c"})
        public int iNum = 0;
    }
}
