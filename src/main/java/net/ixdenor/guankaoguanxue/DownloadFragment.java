/*
 * Shows the downloads recorded in the app's download preferences. onCreate builds an adapter over
 * the still-null cursor, so the list starts empty. onCreateView then queries DownloadManager for
 * the recorded ids and, if there are any, swaps in an adapter over the resulting cursor.
 * onDestroyView closes that cursor, which the adapter reads during binding.
 */
package net.ixdenor.guankaoguanxue;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.ixdenor.guankaoguanxue.util.AppUtil;

public class DownloadFragment extends Fragment {
	
	private DownloadAdapter adapter;
	/**
	 * Set only in onCreateView and null until a query has run.
	 */
	private Cursor downloads;
	
	public static DownloadFragment newInstance() {
		return new DownloadFragment();
	}
	

	@Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        
        adapter = new DownloadAdapter(activity, downloads, R.layout.content_list_item);
    }
	
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		final View fragment = inflater.inflate(R.layout.fragment_download, container, false);
		
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		
		if (activity != null) {
	        RecyclerView recyclerView = fragment.findViewById(R.id.recyclerView);
	        recyclerView.setItemAnimator(new DefaultItemAnimator());
	        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
			recyclerView.setAdapter(adapter);
			recyclerView.setVisibility(View.VISIBLE);
			
			DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query downloadQuery = new DownloadManager.Query();
			// the preferences map article ids to download ids
			SharedPreferences preferences = activity.getSharedPreferences(AppUtil.SHARED_PREFERENCES_DOWNLOAD, Context.MODE_PRIVATE);
			
			// Only the values, the download ids, are used; the keys are ignored.
			Object[] values = preferences.getAll().values().toArray();
			if (values != null && values.length > 0) {
				long[] ids = new long[values.length];
				for (int i = 0; i < values.length; i ++) {
					// Every stored value must be a Long, or this cast throws ClassCastException.
					ids[i] = (Long) values[i];
				}
				// Restricts the query to the recorded downloads, not all downloads on the device.
				downloadQuery.setFilterById(ids);
				
				downloads = downloadManager.query(downloadQuery);
				// A new adapter is needed because the adapter keeps the cursor it was built with
				// in a final field.
				adapter = new DownloadAdapter(activity, downloads, R.layout.content_list_item);
				recyclerView.setAdapter(adapter);
			}
		}
		
		return fragment;
	}
	

	@Override
	public void onDestroyView() {
		// The cursor is queried anew with each view, so it closes with it.
		if (downloads != null) {
			downloads.close();
		}
		super.onDestroyView();
	}
}
