package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;

/** Lists the video folders by name; a tapped row reports its position. */
public class FolderAdapter extends RecyclerView.Adapter<VideoAdapter.RowHolder> {

    /** The folders as shown. The list screen reads a folder's videos from it by position. */
    public static ArrayList<FolderItem> mFilteredList;

    /**
     * May be null. RowHolder then ignores taps.
     */
    private final VideoAdapter.OnItemClickListener onItemClickListener;

    public FolderAdapter(ArrayList<FolderItem> folderList,
                         VideoAdapter.OnItemClickListener onItemClickListener) {
        // The list is static, so the last adapter built decides what the list screen reads by
        // position.
        mFilteredList = folderList;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public VideoAdapter.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // simple_list_item_1 holds the text1 view that RowHolder looks up.
        return new VideoAdapter.RowHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoAdapter.RowHolder holder, int position) {
        // The row shows the folder name taken from the static list.
        holder.bind(mFilteredList.get(position).getname(), onItemClickListener);
    }

    @Override
    public int getItemCount() {
        return mFilteredList.size();
    }
}
