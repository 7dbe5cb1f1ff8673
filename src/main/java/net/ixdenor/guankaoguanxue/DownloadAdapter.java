/*
 * Lists downloads from a DownloadManager cursor in a RecyclerView and opens the matching article
 * screen on tap. Each bind moves the cursor to the row's position and reads the title,
 * last-modified time, size, description and media type. The click handler builds an intent from
 * the article id and the major part of the media type. The cursor is supplied and owned by the
 * caller, which must keep it open while the list is shown.
 */
package net.ixdenor.guankaoguanxue;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.sql.Timestamp;

import net.ixdenor.guankaoguanxue.util.CacheManager;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> {

    private final Activity mContext;
    /**
     * May be null, in which case the list has no rows and nothing is bound.
     */
    private final Cursor mItems;
    private final int mResource;

    public DownloadAdapter(Activity context, @Nullable Cursor items, int resource) {
        mContext = context;
        mItems = items;
        mResource = resource;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mResource, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (mItems != null) {
        	// One cursor serves all rows, so it must be positioned before each read. The time is
        	// shown in Timestamp's text form, and the author field shows the formatted size. The
        	// id and type are copied into finals because, by the time of a click, the cursor sits
        	// on another row.
        	mItems.moveToPosition(position);
            ((TextView) holder.view.findViewById(R.id.title)).setText(mItems.getString(mItems.getColumnIndex(DownloadManager.COLUMN_TITLE)));
            ((TextView) holder.view.findViewById(R.id.published)).setText(new Timestamp(mItems.getLong(mItems.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP))).toString());
            ((TextView) holder.view.findViewById(R.id.author)).setText(CacheManager.getFormatSize(mItems.getLong(mItems.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))));

            // the download description holds the article id
            final String id = mItems.getString(mItems.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
            // Keeps the text before the first slash, so "video/mp4" yields "video".
            final String type = mItems.getString(mItems.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)).split("/")[0];
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The URL is the root joined with the article details path, filled with the
                    // id.
                    intent.setData(Uri.parse(mContext.getString(R.string.url_root) + mContext.getString(R.string.url_articles_details, id)));
                    intent.putExtra("id", id);
                    intent.putExtra("type", type);
                    // If the target activity is already in the task, the activities above it are
                    // cleared instead of a new copy being stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // audio opens DetailsActivity and video opens VideoActivity; any other type
                    // leaves the intent with no class set, only its data URI.
                    switch (type) {
                        case "audio":
                            intent.setClass(mContext, DetailsActivity.class);
                            break;
                        case "video":
                            intent.setClass(mContext, VideoActivity.class);
                            break;
                    }
                    mContext.startActivity(intent);
                    mContext.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null cursor counts as an empty list.
        return mItems == null ? 0 : mItems.getCount();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }

    }

}
