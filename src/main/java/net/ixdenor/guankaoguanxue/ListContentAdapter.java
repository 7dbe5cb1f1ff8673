/*
 * Binds article JSON objects to rows built from one layout resource, in two modes. "question"
 * items get an avatar, author, title, summary and counts; every other type gets a cover image, a
 * free badge, a publish date and counts. The list passed in is stored as given, so addAll changes
 * the caller's list and tells RecyclerView which range was inserted. A row click builds an intent
 * carrying the article id and type and opens an activity chosen by that type.
 */
package net.ixdenor.guankaoguanxue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import net.ixdenor.guankaoguanxue.util.LruImageCache;

import org.json.JSONObject;

public class ListContentAdapter extends RecyclerView.Adapter<ListContentAdapter.ViewHolder> {

    /**
     * Stored as an Activity rather than a plain Context because the click handler calls
     * startActivity and overridePendingTransition on it.
     */
    private final Activity mContext;
    private final List<JSONObject> mItems;
    /**
     * Every row uses this one layout whatever its type, so it must hold each view id the binder
     * looks up. Only the free badge is checked for absence, and the image only in the branch
     * without an image URL.
     */
    private final int mResource;
    private ImageLoader imageLoader;


    public ListContentAdapter(Activity context, List<JSONObject> items, int resource) {
        mContext = context;
        mItems = items;
        mResource = resource;
        // Images are cached through LruImageCache and fetched on the app's request queue.
        imageLoader = new ImageLoader(App.getRequestQueue(mContext), new LruImageCache(mContext));
    }

    /**
     * Position must lie between 0 and the current size. For example, addAll(20, ten items) on a
     * 20-item list inserts and announces rows 20–29.
     */
    public void addAll(int position, List<JSONObject> items) {

        mItems.addAll(position, items);
        notifyItemRangeInserted(position, items.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(mResource, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Null entries bind nothing, so a recycled row keeps whatever it showed before.
        final JSONObject item = mItems.get(position);
        if (item != null) {
            // The row remembers its item, so that a picture that comes late for an earlier item
            // is dropped.
            holder.view.setTag(item);
            // The question branch writes likes and comments through optInt, which shows 0 for a
            // non-numeric value. The other branch shows them as given, and shows only the text
            // before the first "T" of "published" (the whole text if there is no T).
            if ("question".equals(item.optString("type"))) {
                // avatar
                if (!item.isNull("avatar")) {
                    // Volley's ImageLoader first calls onResponse with isImmediate true. The
                    // bitmap is null when the image is not cached, which clears the old picture
                    // until the real one arrives.
                    imageLoader.get(item.optString("avatar"),
                            new ImageLoader.ImageListener() {
                                @Override
                                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                                    // Compares by identity with the tag set above; if the row has
                                    // since been bound to another item, the bitmap is dropped.
                                    if (holder.view.getTag() == item)
                                        ((ImageView) holder.view.findViewById(R.id.image)).setImageBitmap(response.getBitmap());
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // An avatar that fails to load is only logged, leaving the
                                    // row's image as it was.
                                    error.printStackTrace();
                                }
                            }
                    );
                } else
                    ((ImageView) holder.view.findViewById(R.id.image)).setImageDrawable(null);

                // author
                ((TextView) holder.view.findViewById(R.id.author)).setText(item.optString("author"));

                // title
                ((TextView) holder.view.findViewById(R.id.title)).setText(item.optString("title"));

                // summary
                ((TextView) holder.view.findViewById(R.id.summary)).setText(item.optString("summary"));

                // discipline
                if (!item.isNull("discipline"))
                    ((TextView) holder.view.findViewById(R.id.discipline)).setText(item.optString("discipline"));
                else
                    ((TextView) holder.view.findViewById(R.id.discipline)).setText(null);

                // likes
                if (!item.isNull("likes"))
                    ((TextView) holder.view.findViewById(R.id.likes)).setText(String.valueOf(item.optInt("likes")));
                else
                    ((TextView) holder.view.findViewById(R.id.likes)).setText(null);

                // comments
                if (!item.isNull("comments"))
                    ((TextView) holder.view.findViewById(R.id.comments)).setText(String.valueOf(item.optInt("comments")));
                else
                    ((TextView) holder.view.findViewById(R.id.comments)).setText(null);

            } else {
                // image
                if (!item.isNull("image")) {
                    ((NetworkImageView) holder.view.findViewById(R.id.image)).setImageUrl(
                            item.optString("image"),
                            imageLoader
                    );
                } else if (holder.view.findViewById(R.id.image) instanceof NetworkImageView) {
                    ((NetworkImageView) holder.view.findViewById(R.id.image)).setImageUrl(null, imageLoader);
                }

                // free
                if (item.optBoolean("isProtected") && holder.view.findViewById(R.id.free) != null) {
                    // A protected article hides the free label; INVISIBLE keeps its space, so the
                    // row layout does not shift.
                    holder.view.findViewById(R.id.free).setVisibility(View.INVISIBLE);
                } else if (holder.view.findViewById(R.id.free) != null) {
                    holder.view.findViewById(R.id.free).setVisibility(View.VISIBLE);
                }

                // title
                ((TextView) holder.view.findViewById(R.id.title)).setText(item.optString("title"));

                // published
                ((TextView) holder.view.findViewById(R.id.published)).setText(item.optString("published").split("T")[0]);

                // author
                ((TextView) holder.view.findViewById(R.id.author)).setText(item.optString("author"));

                // discipline
                if (!item.isNull("discipline")) {
                    ((TextView) holder.view.findViewById(R.id.discipline)).setText(item.optString("discipline"));
                    // Discipline is hidden entirely (GONE) when null, unlike the question branch,
                    // which only clears the text.
                    holder.view.findViewById(R.id.discipline).setVisibility(View.VISIBLE);
                } else
                    holder.view.findViewById(R.id.discipline).setVisibility(View.GONE);

                // likes
                if (!item.isNull("likes"))
                    ((TextView) holder.view.findViewById(R.id.likes)).setText(item.optString("likes"));
                else
                    ((TextView) holder.view.findViewById(R.id.likes)).setText(null);

                // comments
                if (!item.isNull("comments"))
                    ((TextView) holder.view.findViewById(R.id.comments)).setText(item.optString("comments"));
                else
                    ((TextView) holder.view.findViewById(R.id.comments)).setText(null);
            }

            // A new listener is set on each bind, so a recycled row always opens the item it now
            // shows.
            holder.view.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent();
                            // By default the intent's data is the article details URL built from
                            // the item id; the "link" case replaces it.
                            intent.setData(Uri.parse(mContext.getString(R.string.url_root) + mContext.getString(R.string.url_articles_details, item.optString("id"))));
                            intent.putExtra("id", item.optString("id"));
                            intent.putExtra("type", item.optString("type"));
                            // FLAG_ACTIVITY_CLEAR_TOP makes an instance of the target activity
                            // already in the task drop the activities above it instead of stacking
                            // a new copy on top.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            // "video" opens VideoActivity, "link" LinkActivity, and "question"
                            // QuestionActivity. "audio" and any other or missing type fall back to
                            // DetailsActivity.
                            switch (item.optString("type")) {
                                case "video":
                                    intent.setClass(mContext, VideoActivity.class);
                                    break;
                                case "audio":
                                    intent.setClass(mContext, DetailsActivity.class);
                                    break;
                                case "link":
                                    intent.setClass(mContext, LinkActivity.class);
                                    // For links, the item's "redirect" URL replaces the details
                                    // URL, and the title extra is a fixed string resource.
                                    intent.setData(Uri.parse(item.optString("redirect")));
                                    intent.putExtra("title", mContext.getString(R.string.text_details));
                                    break;
                                case "question":
                                    intent.setClass(mContext, QuestionActivity.class);
                                    break;
                                default:
                                    intent.setClass(mContext, DetailsActivity.class);

                            }
                            mContext.startActivity(intent);
                            // Applied right after startActivity so the slide animation is used for
                            // this transition.
                            mContext.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        }
                    }
            );
        }

    }

    @Override
    public int getItemCount() {
        // Reads the shared list directly, so the count follows every insertion made through
        // addAll.
        return mItems.size();
    }

    /**
     * Returns the live list, not a copy; changing it directly bypasses RecyclerView notifications.
     */
    public List<JSONObject> getItems(){
        return mItems;
    }

    /**
     * Holds only the row's root view; each child is found with findViewById on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }

    }

}
