/*
 * Binds VideoItem names to one-line rows and narrows them with a case-insensitive substring
 * filter. The full list stays in videoList. Rows are bound from the static mFilteredList, which
 * the filter replaces, so a tapped position indexes the filtered list. RowHolder is shared with
 * FolderAdapter, and both report taps through OnItemClickListener.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

/** Lists videos by name; the search text filters them. */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.RowHolder> implements Filterable {

    /**
     * Also implemented by the main screen, which receives folder taps through FolderAdapter.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /** The videos as shown, after the search filter. The player reads it with the tapped position. */
    public static ArrayList<VideoItem> mFilteredList;

    private final Context context;
    private final ArrayList<VideoItem> videoList;
    private OnItemClickListener onItemClickListener;

    public VideoAdapter(Context context, ArrayList<VideoItem> videoList) {
        this.context = context;
        this.videoList = videoList;
        // The static list is shared by all instances. Constructing a new adapter makes it the new
        // full list, dropping any earlier filter result.
        mFilteredList = videoList;
    }

    /**
     * May stay unset; rows then ignore taps.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.bind(mFilteredList.get(position).getName(), onItemClickListener);
    }

    @Override
    public int getItemCount() {
        return mFilteredList.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // An empty query matches every name, because contains("") is true. Clearing the
                // search therefore shows the whole list again.
                String query = constraint.toString().toLowerCase();
                ArrayList<VideoItem> matches = new ArrayList<>();
                // Filtering always starts from the full list rather than the previous result, so
                // widening the query brings items back.
                for (VideoItem video : videoList) {
                    if (video.getName().toLowerCase().contains(query)) {
                        matches.add(video);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after the filter finishes, so the visible count changes
                // only then.
                mFilteredList = (ArrayList<VideoItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /** A row that shows one name and reports its position when tapped. */
    static class RowHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;

        RowHolder(View itemView) {
            super(itemView);
            // text1 is the single TextView in android.R.layout.simple_list_item_1.
            nameView = itemView.findViewById(android.R.id.text1);
        }

        void bind(String name, final OnItemClickListener listener) {
            nameView.setText(name);
            // The listener is reattached on each bind. getAdapterPosition is read at tap time
            // rather than captured at bind time, so it follows later changes to the data.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }
}
