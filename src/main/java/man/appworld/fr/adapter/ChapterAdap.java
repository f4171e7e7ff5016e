package man.appworld.fr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import man.appworld.AppHelper;
import man.appworld.R;
import man.appworld.module.ChapterHolder;
import man.appworld.module.MangaInfo;

/**
 * Adapter dùng để hiển thị danh sách chapter của một bộ truyện,
 * gồm checkbox chọn chapter, trạng thái đã đọc, trạng thái tải,
 * click để chọn, rồi tô nền item đang được chọn.
 */
public class ChapterAdap extends RecyclerView.Adapter<ChapterHolder> {

    // Vị trí item đang được chọn trong danh sách.
    private int selected_position = 0;

    // Context dùng để truy cập resource, string và theme trong adapter.
    private Context context;

    // Đối tượng truyện hiện tại, chứa tên truyện và danh sách chapter.
    private MangaInfo manga;

    // Danh sách tên chapter đang được người dùng chọn.
    private List<String> listChecked;

    /**
     * Appends to the caller's list checkedNames, so the caller sees the added names. Every
     * chapter with downloadStatus > 0 is added and starts checked. A name already in
     * checkedNames is added a second time. selectedPosition is the row that gets the gray
     * highlight.
     */
    public ChapterAdap(Context context, MangaInfo manga, List<String> checkedNames, int selectedPosition) {
        this.context = context;
        selected_position = selectedPosition;
        this.manga = manga;
        listChecked = checkedNames;

        for (int i = 0; i < manga.chapterList.size(); i++){
            MangaInfo.ChapterInfo ch = manga.chapterList.get(i);
            if (ch.downloadStatus > 0)
                listChecked.add(ch.name);
        }
    }
    @Override
    public ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Tạo giao diện từng dòng chapter.

        View v =   LayoutInflater.from(parent.getContext()).inflate(R.layout.chapter_item, parent, false);
        return new ChapterHolder(context, v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ChapterHolder holder, int position) {
        final int i = position;

        // Lấy chapter hiện tại theo vị trí.
        final MangaInfo.ChapterInfo ch = manga.chapterList.get(i);

        // Làm sạch tên chapter, bỏ tên truyện và phần số chapter bị lặp.
        String name = ch.name.replace(manga.name, "").trim().replaceAll(".*"+ context.getString(R.string.chapter), context.getString(R.string.chapter)).trim();
        // If cleanup leaves no more characters than the label itself, the label is put in front.
        // For example, "12" becomes label + " 12".
        if (name.length() <= context.getString(R.string.chapter).length())
            name = context.getString(R.string.chapter) + " " + name;

        // Hiển thị tên chapter.
        holder.txtChapterName.setText(name);

        // Kiểm tra chapter có đang được chọn hay không.
        boolean checked = listChecked.contains(ch.name);

        holder.cbxChapter.setChecked(checked);
        holder.cbxChapter.setTag(i);

        // Nếu chapter đã đọc thì làm mờ chữ để người dùng dễ nhận biết.
        if (ch.isRead)
            holder.txtChapterName.setAlpha(0.6f);
        else
            holder.txtChapterName.setAlpha(1.0f);

        // Nếu trạng thái tải là 2 thì khóa checkbox và làm mờ item.
        if (ch.downloadStatus == 2) {
            // Rows are recycled, so a click listener from an earlier bind can still be attached.
            // The disabled views do not fire it.
            holder.cbxChapter.setEnabled(false);
            holder.itemView.setAlpha(0.5f);
            holder.itemView.setEnabled(false);
        }
        else {
            // Các trường hợp khác cho phép click item và checkbox.
            holder.itemView.setAlpha(1);
            // Every state is reset in both branches because a recycled holder keeps the previous
            // chapter's alpha and enabled state.
            holder.cbxChapter.setEnabled(true);
            holder.itemView.setEnabled(true);

            holder.itemView.setOnClickListener(v -> {
                // Khi click vào item, đảo trạng thái checkbox.
                holder.cbxChapter.setChecked(!holder.cbxChapter.isChecked());

                // listChecked is the same list passed to the constructor, so the caller sees the
                // selection.
                if (holder.cbxChapter.isChecked())
                    listChecked.add(ch.name);
                else
                    listChecked.remove(ch.name);
            });

            holder.cbxChapter.setOnClickListener(v -> {
                // The box has already toggled itself when the click arrives.
                CheckBox ck = (CheckBox) v;
                if (ck.isChecked())
                    listChecked.add(ch.name);
                else
                    listChecked.remove(ch.name);
            });
        }

        // Nền xám nhẹ cho item đang được chọn, phần còn lại giữ trong suốt.
        if (i == selected_position) {
            holder.itemView.setBackgroundColor(0xFFCCCCCC);
        } else {
            holder.itemView.setBackgroundColor(0x00000000);
        }

        // On TV, focus changes replace the selection color. When focus leaves, the row gets its
        // own color back.
        if (AppHelper.isTelevision())
            holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
                // Trên TV, đổi màu nền khi item nhận focus điều khiển.
                if (hasFocus) {
                    view.setBackgroundColor(0xFFCCCCCC);
                }
                else {
                    view.setBackgroundColor(i == selected_position ? 0xFFCCCCCC : 0x00000000);
                }
            });
    }

    /**
     * Returns 1 for every position inside the list. 0 only comes back for a position past the end.
     */
    @Override
    public int getItemViewType(int position) {
        // Mỗi item trong danh sách có cùng một kiểu layout.
        if (position >= manga.chapterList.size())
            return 0;
        else
            return 1;
    }

    @Override
    public int getItemCount() {
        // Số lượng dòng hiển thị bằng số chapter của truyện.
        return manga.chapterList.size();
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        // Không cần ổn định ID nên trả về 0 cho mọi item.
        return 0;
    }

    /**
     * Does not notify the adapter. The caller must refresh the rows so the highlight moves.
     */
    public void setSelectedPos(int i){
        // Lưu lại vị trí chapter đang được chọn.
        selected_position = i;
    }
}
