/*
 * Copies an article's tag array into a growable list and binds each string into a TextView row
 * inflated from content_tags_item. addAll appends tags and announces only the inserted range.
 */
package net.ixdenor.guankaoguanxue;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows an article's tags, one text row each.
 */
public class TagsAdapter extends RecyclerView.Adapter<TagsAdapter.ViewHolder> {

    private final List<String> mItems;

    public TagsAdapter(String[] tags) {
        // The ArrayList copy is needed because Arrays.asList alone is fixed-size, so addAll would
        // throw on it.
        mItems = new ArrayList<>(Arrays.asList(tags));
    }

    public void addAll(String[] tags) {
        // The old size is the first new position. With 3 tags and 2 added, positions 3 and 4 are
        // announced.
        int position = mItems.size();
        mItems.addAll(Arrays.asList(tags));
        notifyItemRangeInserted(position, tags.length);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_tags_item, parent, false);
        // The row layout's root must itself be a TextView, or this cast fails.
        return new ViewHolder((TextView) view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.view.setText(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView view;

        public ViewHolder(TextView view) {
            super(view);
            this.view = view;
        }
    }
}
