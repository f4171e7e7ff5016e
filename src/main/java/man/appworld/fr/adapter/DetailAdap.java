package man.appworld.fr.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import man.appworld.R;

import java.io.File;
import java.util.ArrayList;

import app.core.MangaJsonStore;
import man.appworld.AppHelper;
import man.appworld.fr.activity.Chapter;
import man.appworld.fr.activity.Detail;
import man.appworld.module.ChapterHolder;
import man.appworld.module.MangaInfo;

import org.apache.commons.io.FileUtils;

/**
 * Adapter hiển thị danh sách chapter trong màn hình chi tiết truyện,
 * có swipe để đánh dấu đã đọc, reset dữ liệu chapter,
 * và mở màn hình đọc chapter khi người dùng chọn một chapter.
 */
public class DetailAdap extends RecyclerView.Adapter<ChapterHolder> {

    // Vị trí dòng đang được chọn để đổi màu nền.
    private int selected_position = 0;

    // Context dùng để truy cập resource và mở màn hình khác.
    private Context context;

    // Đối tượng truyện chứa danh sách chapter cần hiển thị.
    private MangaInfo manga;

    // Cờ cho biết adapter đang ở trạng thái chờ dữ liệu hay không.
    public boolean isLoading = true;

    /**
     * selectedPosition is the data index of the highlighted row. isLoading starts true, so a
     * loader row is shown until it is cleared.
     */
    public DetailAdap(Context context, MangaInfo manga, int selectedPosition) {
        this.context = context;
        selected_position = selectedPosition;
        this.manga = manga;
    }

    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Tạo layout phù hợp tùy theo viewType.

        View v;
        // viewType 1 is a chapter row and 0 is the loader row. The loader holder gets a null
        // context.
        if (viewType == 1)
            v =   LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chapter_detail, parent, false);
        else
            v =   LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);

        if (viewType == 1)
            return new ChapterHolder(context, v);
        else
            return new ChapterHolder(null, v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ChapterHolder holder, int position) {
        // While loading, adapter position 0 is the loader row, so positions shift down by one.
        // Position 1 shows chapter 0, and the loader becomes -1 and is rejected below.
        if (isLoading){
            position = position - 1;
        }

        if (position >= manga.chapterList.size()) return;
        if (position < 0) return;

        final MangaInfo.ChapterInfo ch = manga.chapterList.get(position);
        if (ch == null)
            return;

        // swipe

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.swipeLayout.setClickToClose(true);

        // Thêm vùng kéo ở hai bên item.
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.itemView.findViewById(R.id.bottom_wrapper));
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.itemView.findViewById(R.id.bottom_wrapper_2));

        // swipe button
        ImageButton btnDelete = holder.swipeLayout.findViewById(R.id.btnClear);

        ImageButton btnUnmark = holder.swipeLayout.findViewById(R.id.btnRead);

        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                // Khi menu swipe mở ra, chạy hiệu ứng Tada cho hai nút thao tác.
                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(layout.findViewById(R.id.btnClear));

                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .playOn(layout.findViewById(R.id.btnRead));
            }
        });

        // Đổi biểu tượng và trạng thái nút đánh dấu theo trạng thái đã đọc.
        if (ch.isRead) {
            btnUnmark.setImageResource(R.drawable.manga_read);
            // The tag holds the read state, 1 for read and 0 for unread. The unmark click handler
            // toggles based on it, not on ch.isRead.
            btnUnmark.setTag(1);
        }
        else {
            btnUnmark.setImageResource(R.drawable.manga_unread);
            btnUnmark.setTag(0);
        }

        // Chuẩn hóa tiến độ đọc nếu đọc theo chapter thì cho 100%.
        if ((ch.fRead == 0 && ch.isRead ) || ch.fRead > 1)
            ch.fRead = 1;

        // Cập nhật tiến độ đọc bằng cách đổi chiều cao thanh hiển thị.
        holder.readView.post(() -> {
            // fRead is the read fraction of the full bar height. For example, a measured height of
            // 200 px with fRead 0.25 gives 50 px. post delays this until layout, so the measured
            // height is set.
            int h1 = (int) ((float) holder.readOffView.getMeasuredHeight() * ch.fRead);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.readView.getLayoutParams();
            params.height = h1;
            holder.readView.setLayoutParams(params);
        });

        String name = ch.name.replace(manga.name, "").trim().replaceAll(".*"+ context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
        if (name.length() <= 5) {
            name = context.getString(R.string.chapter) + " " + name;
        }
        holder.txtChapterName.setText(name);

        // The update date takes priority over desc. If neither is set, the detail line is hidden.
        if (ch.updateDate != null && !ch.updateDate.isEmpty()) {
            holder.txtChapterDetail.setVisibility(View.VISIBLE);
            holder.txtChapterDetail.setText(ch.updateDate);
        }
        else  if (ch.desc != null && !ch.desc.isEmpty()) {
            holder.txtChapterDetail.setVisibility(View.VISIBLE);
            holder.txtChapterDetail.setText(ch.desc);
        }
        else {
            holder.txtChapterDetail.setVisibility(View.GONE);
        }

        if (ch.downloadNumber > 0) {
            if (ch.downloadStatus == 2) {
                holder.txtDownload.setTextColor(Color.parseColor("#2F5A87"));
            }
            else {
                holder.txtDownload.setTextColor(Color.GRAY);
            }
            // Shows downloaded/total, for example 3/20. Status 2 gets a distinct color.
            holder.txtDownload.setText(ch.downloadNumber + "/" + ch.imageList.size());
        }
        else {
            holder.txtDownload.setText("");
        }



        // Read rows use normal weight at half opacity, and unread rows are bold. Both cases are
        // set because holders are recycled.
        if (ch.isRead) {
            holder.txtChapterName.setTypeface(null, Typeface.NORMAL);
            holder.txtChapterDetail.setTypeface(null, Typeface.NORMAL);
            holder.txtDownload.setTypeface(null, Typeface.NORMAL);

            holder.txtChapterName.setAlpha(0.5f);
            holder.txtChapterDetail.setAlpha(0.5f);
            holder.txtDownload.setAlpha(0.5f);
        } else {
            holder.txtChapterName.setTypeface(null, Typeface.BOLD);
            holder.txtChapterDetail.setTypeface(null, Typeface.BOLD);
            holder.txtDownload.setTypeface(null, Typeface.BOLD);

            holder.txtChapterName.setAlpha(1.0f);
            holder.txtChapterDetail.setAlpha(1.0f);
            holder.txtDownload.setAlpha(1.0f);
        }

        // Lấy màu nền của item theo theme đang sử dụng.
        Resources.Theme theme = context.getTheme();
        TypedValue backgroundColor = new TypedValue();
        TypedValue selectedBackgroundColor = new TypedValue();
        // Theme attributes are resolved with references followed, and .data holds the resolved
        // color.
        theme.resolveAttribute(R.attr.backgroundColor, backgroundColor, true);
        theme.resolveAttribute(R.attr.backgroundColorSelected, selectedBackgroundColor, true);
        int backgroundColorValue = backgroundColor.data;
        int selectedBackgroundColorValue = selectedBackgroundColor.data;
        if (position == selected_position) {
            holder.contentLayout.setBackgroundColor(selectedBackgroundColorValue);
        } else {
            holder.contentLayout.setBackgroundColor(backgroundColorValue);
        }

        // i is the chapter index after the loader shift, not the adapter position.
        final int i = position;
        btnUnmark.setOnClickListener(v -> {
            // Nút này đổi trạng thái đã đọc của chapter.
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(v);

            ImageButton btn = (ImageButton) v;
            int iTag = (int) btn.getTag();
            // Marking as read changes the shown manga and updates it. Unmarking sets the flag on
            // the merged copy m2 and saves that copy.
            if (iTag == 0) {
                btn.setImageResource(R.drawable.manga_read);
                btn.setTag(1);
                manga.chapterList.get(i).isRead = true;

                MangaJsonStore.updateManga(manga);
            }
            else {
                btn.setImageResource(R.drawable.manga_unread);
                btn.setTag(0);

                MangaInfo m2 = AppHelper.getInstance().mergeMangaInfo(manga);
                m2.chapterList.get(i).isRead = false;

                MangaJsonStore.saveManga(m2);
            }
            // Cập nhật lại riêng dòng này để giao diện đổi ngay.
            notifyItemRangeChanged(isLoading ? i + 1 : i, 1);
        });

        btnDelete.setOnClickListener(v -> {
            // Nút này reset dữ liệu đã tải của chapter.
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(v);

            try {
                // Uses the stored copy when one exists. Otherwise it resets the in-memory manga.
                MangaInfo m2 = MangaJsonStore.loadManga(manga.name);
                if (m2 == null)
                    m2 = (manga);

                m2.chapterList.get(i).downloadStatus = 0;
                m2.chapterList.get(i).downloadNumber = 0;
                m2.chapterList.get(i).imageList.clear();

                // rm folder
                String chapterPath = AppHelper.storageRootPath + "/" + m2.name + "/" + m2.chapterList.get(i).name;
                // Keeps only word characters, Cyrillic letters, digits, _, /, . and -. For
                // example, "/One Piece/Chap 1!" becomes "/OnePiece/Chap1".
                chapterPath = chapterPath.replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                String mangaPath = (AppHelper.storageRootPath + "/" + m2.name).replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                String rootPath = AppHelper.storageRootPath.replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");

                File chapterFolder = new File(chapterPath);
                // cleanDirectory empties the folder but keeps it. Any failure is only logged, and
                // the chapter data is still reset and saved.
                try {
                    // Only a directory inside the manga's folder under the storage root is cleaned.
                    String rootDir = new File(rootPath).getCanonicalPath() + File.separator;
                    String mangaDir = new File(mangaPath).getCanonicalPath() + File.separator;
                    if (mangaDir.startsWith(rootDir) && chapterFolder.getCanonicalPath().startsWith(mangaDir))
                        FileUtils.cleanDirectory(chapterFolder);
                } catch (Throwable ew) {
                    ew.printStackTrace();
                }

                // check end task dowload
                boolean isEndAllTask = true;
                // Download work counts as finished only when no chapter has downloadStatus > 0.
                // Then the task is cancelled and the manga is removed from the DOWNLOAD list.
                for (int k = 0; k < m2.chapterList.size(); k++){
                    if (m2.chapterList.get(k).downloadStatus > 0) {
                        isEndAllTask = false;
                        break;
                    }
                }

                if (isEndAllTask){
                    AppHelper.getInstance().cancelTask(m2.name);

                    ArrayList<String> arrS = AppHelper.getInstance().getPrefs(context).getStringList("DOWNLOAD");
                    arrS.remove(m2.name);
                    AppHelper.getInstance().getPrefs(context).putStringList("DOWNLOAD", arrS);
                }

                // Saves after the folder cleanup and the task check, so the stored state matches
                // the reset.
                MangaJsonStore.saveManga(m2);

                // Cập nhật giao diện Detail
                ((Detail)context).refreshData();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });

        // Opening a chapter is wired only when the context is a Detail.
        if (context instanceof Detail) {
            holder.contentLayout.setOnClickListener(v -> {
                // Khi chạm vào chapter, chuyển sang màn hình đọc.
                YoYo.with(Techniques.Shake)
                        .duration(200)
                        .playOn(holder.itemView);

                setSelectedPos(i);
                v.setBackgroundColor(selectedBackgroundColorValue);

                // Moves this manga to the front of RECENT without leaving a duplicate.
                ArrayList<String> recentList = AppHelper.getInstance().getPrefs(context).getStringList("RECENT");
                recentList.remove(manga.name);
                recentList.add(0, manga.name);
                AppHelper.getInstance().getPrefs(context).putStringList("RECENT", recentList);

                MangaJsonStore.saveManga(manga);

                // currentManga is set before the Chapter screen starts. The screen also gets the
                // chapter index and manga name as extras.
                AppHelper.currentManga = manga;

                Intent intent = new Intent(context, Chapter.class);
                intent.putExtra("iPosChapter", i);
                intent.putExtra("MangaName", manga.name);
                context.startActivity(intent);
            });
        }
        if (AppHelper.isTelevision())
            holder.contentLayout.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    view.setBackgroundColor(selectedBackgroundColorValue);
                }
                else {
                    view.setBackgroundColor(i == selected_position ? selectedBackgroundColorValue : backgroundColorValue);
                }
            });
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the loader, and only while loading. Every other row is type 1.
        if (isLoading) {
            if (position == 0)
                return 0;
            else
                return 1;
        }
        else
            return 1;
    }

    @Override
    public int getItemCount() {
        // Nếu đang loading thì thêm 1 item ảo ở đầu danh sách.
        return manga.chapterList.size() + (isLoading ? 1 : 0); //+1 for the loader item
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Does not notify the adapter. The click handler paints its own row, and other rows keep their
     * old color until they are rebound.
     */
    public void setSelectedPos(int i){
        // Lưu lại dòng đang được chọn gần nhất.
        selected_position = i;
    }
}
