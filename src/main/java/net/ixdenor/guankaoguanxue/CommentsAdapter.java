/*
 * Binds a list of comment JSON objects to rows showing message, contributor, avatar and nested
 * replies. The list is held by reference, so add and addAll change the caller's list and then
 * notify the RecyclerView of the inserted range. A bound row whose item has a non-null "replies"
 * array gets a fresh CommentsAdapter over those replies, one nesting level per level of the data.
 * Avatars load asynchronously through this adapter's ImageLoader.
 */
package net.ixdenor.guankaoguanxue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

import net.ixdenor.guankaoguanxue.util.AppUtil;
import net.ixdenor.guankaoguanxue.util.JSONUtil;
import net.ixdenor.guankaoguanxue.util.LruImageCache;

import org.json.JSONObject;

class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {
    private final Context mContext;
    /**
     * The caller's own list object; inserts here are visible to whoever built the adapter.
     */
    private final List<JSONObject> mItems;

    private ImageLoader imageLoader;

    CommentsAdapter(Context context, List<JSONObject> items) {
        mContext = context;
        mItems = items;

        // Every instance, nested ones included, has its own image cache on the app's request queue.
        imageLoader = new ImageLoader(App.getRequestQueue(mContext), new LruImageCache(mContext));
    }

    /**
     * Position must lie in 0..size; add(0, x) on 3 items shifts them to 1..3 and notifies one
     * insertion at 0.
     */
    public void add(int position, JSONObject item) {
        mItems.add(position, item);
        notifyItemInserted(position);
    }

    public void addAll(int position, List<JSONObject> items) {
        mItems.addAll(position, items);
        // Notifies the range starting at position with the number of items added; inserting 5 at
        // 10 notifies 10 through 14.
        notifyItemRangeInserted(position, items.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_comments_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final JSONObject item = mItems.get(position);

        // A null entry leaves the recycled row showing whatever it last held.
        if (item != null) {
            // The row remembers its comment, so that an avatar that comes late for an earlier
            // comment is dropped.
            holder.view.setTag(item);
            ((TextView) holder.view.findViewById(R.id.message)).setText(item.optString("message"));
            ((TextView) holder.view.findViewById(R.id.contributor)).setText(item.optString("contributor"));

            // Only items with a null or missing "commentId" get a click handler. It opens the
            // comments screen in post mode to reply, passing this position. Replies get none.
            if (item.isNull("commentId")) {
                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtil.comments(
                            mContext,
                            item.optString("articleId"),
                            true,
                            item.optString("id"),
                            position,
                            item.optString("contributor")
                        );
                    }
                });
            } else {
                // Rows are recycled, so the listener is cleared explicitly; otherwise a reply row
                // could keep a top-level row's handler.
                holder.view.setOnClickListener(null);
            }

            final ImageView avatar = holder.view.findViewById(R.id.avatar);
            // A missing key hides the image view; a key whose value is null still shows it, but no
            // image is requested.
            if (!item.has("avatar")) {
                avatar.setVisibility(View.GONE);
            } else {
                avatar.setVisibility(View.VISIBLE);
            }
            // isNull is true for both missing and null values, so only a real value starts a load.
            if (!item.isNull("avatar")) {
                imageLoader.get(item.optString("avatar"), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (holder.view.getTag() == item) {
                            avatar.setImageBitmap(response.getBitmap());
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed load only prints the stack trace; the image view keeps its
                        // previous bitmap.
                        error.printStackTrace();
                    }
                });
            }

            // Each bind sets a new adapter for the replies, or none.
            if (!item.isNull("replies")) {
                // The replies array is copied into a list for the nested adapter, which builds its
                // own ImageLoader and cache.
                RecyclerView replies = holder.view.findViewById(R.id.replies);
                replies.setAdapter(new CommentsAdapter(
                    mContext,
                    JSONUtil.toList(item.optJSONArray("replies"))
                ));
            } else {
                ((RecyclerView) holder.view.findViewById(R.id.replies)).setAdapter(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts only this level's items; replies are counted by their own nested adapters.
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }
}
