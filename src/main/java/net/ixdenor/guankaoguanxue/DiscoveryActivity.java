/*
 * Shows a grid of menu entries fetched from the server and opens an entry's link when it is
 * tapped. onCreate wires the toolbar, builds a SimpleAdapter over the discovery list, then queues
 * an authenticated JSON request whose response goes to loadData, which fills and pads that list.
 * The adapter and the click handler read the same list, so the empty padding maps are shared state
 * that the click handler must skip. Images are bound through a custom ViewBinder that drives
 * Volley's NetworkImageView.
 */
package net.ixdenor.guankaoguanxue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixdenor.guankaoguanxue.util.AppUtil;
import net.ixdenor.guankaoguanxue.util.LruImageCache;
import net.ixdenor.guankaoguanxue.util.VolleyUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveryActivity extends AppCompatActivity{
	
	private SimpleAdapter adapter;
	
	private GridView content;
	
	private List<Map<String, Object>> discovery;
	
	/**
	 * Appends one cell for each menu entry that is a JSON object with a non-null "image"; other
	 * entries are dropped. A null array leaves the grid untouched. Cells are added to what is
	 * already in the list, so each call extends it.
	 */
	private void loadData(JSONArray menu) {
		if (menu != null) {
			JSONObject menuItem;
	    	for (int i = 0, len = menu.length(); i < len; i++) {
	    		menuItem = menu.optJSONObject(i);
	    		if (menuItem != null && !menuItem.isNull("image")) {
		    		Map<String, Object> item = new HashMap<String, Object>();
					// optString gives an empty string when a key is absent, so every real cell
					// holds all three keys, which keeps it distinct from the empty padding maps.
					item.put("image", menuItem.optString("image"));
					item.put("label", menuItem.optString("label"));
					item.put("link", menuItem.optString("link"));
					discovery.add(item);
	    		}
	    	}
	    	// pad the last grid row with empty cells
	    	int add = discovery.size() % content.getNumColumns();
	    	// Padding is computed from the cells shown. With 7 cells and 3 columns, add is 1, so 2
	    	// empty cells are appended. A remainder of 0 means the row is already full.
	    	if (add > 0) {
				for (int i = add; i < content.getNumColumns(); i++) {
					discovery.add(new HashMap<String, Object>());
				}
			}
	    	// The adapter was built over this same list object, so notifying it is enough to
	    	// redraw the new and padded cells.
	    	adapter.notifyDataSetChanged();
		}
	}

	public static DiscoveryActivity newInstance() {
		return new DiscoveryActivity();
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_discovery);
	    
	    Toolbar actionbar = findViewById(R.id.actionbar);
		setSupportActionBar(actionbar);
		actionbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
	    
	    final Activity activity = this;
	    final RequestQueue requestQueue = App.getRequestQueue(activity);
	    
	    content = findViewById(R.id.discovery_grid);
	    content.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> item = discovery.get(position);
				// Padding cells are empty maps, so a size of zero means the tap landed on filler
				// and nothing opens.
				if (item.size() != 0) {
					Intent intent = new Intent(activity, LinkActivity.class);
		            intent.setData(Uri.parse((String) item.get("link")));
		            intent.putExtra("title", (String) item.get("label"));
					startActivity(intent);
				}
			}
	    });
	    
		discovery = new ArrayList<Map<String, Object>>();
	    String[] from = {"image", "label"};
	    // Only image and label are bound to views; link stays in the map for the click handler.
	    adapter = new SimpleAdapter(activity, discovery, R.layout.content_discovery_item, from, new int[]{R.id.image, R.id.label});
	    adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				// Returning true tells SimpleAdapter this view is handled; false lets it set the
				// label text itself. The cast requires every ImageView in the item layout to be a
				// NetworkImageView.
				if (view instanceof ImageView) {
					NetworkImageView image = (NetworkImageView)view;
				    // For padding cells the map has no image, so data is null here.
				    image.setImageUrl((String)data, new ImageLoader(requestQueue, new LruImageCache(activity)));
				    return true;
				}
				return false;
			}
		});
	    content.setAdapter(adapter);
	    
	    // The endpoint is the root URL joined with the discovery path; the response is expected to
	    // carry the entries in a "menu" array.
	    String url = getString(R.string.url_root) + getString(R.string.url_discovery);
	    JsonObjectRequest request = VolleyUtil.createAuthRequest(activity, url, new Response.Listener<JSONObject>() {
	    	@Override
			public void onResponse(JSONObject response) {
	    		JSONArray menu = response.optJSONArray("menu");
	    		loadData(menu);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Failures go to the shared handler, and the grid stays empty.
				AppUtil.handleError(activity, error);
			}
		});
	    requestQueue.add(request);
	}

}
