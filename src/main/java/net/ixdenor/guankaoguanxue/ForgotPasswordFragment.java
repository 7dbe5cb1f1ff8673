/*
 * Resets a forgotten password in two steps. First the user requests an SMS code for the mobile
 * number typed as the username, then submits the username, new password, confirmation and code.
 * Each button is disabled while its request is pending and re-enabled on failure. On success, and
 * from the login link, the fragment asks the host to switch fragments, so the host must be an
 * AccountActivity.
 */
package net.ixdenor.guankaoguanxue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import net.ixdenor.guankaoguanxue.util.AppUtil;
import net.ixdenor.guankaoguanxue.util.JSONUtil;
import net.ixdenor.guankaoguanxue.util.VolleyUtil;

import org.json.JSONObject;

public class ForgotPasswordFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View fragment = inflater.inflate(R.layout.fragment_forgot_password, container, false);
		
		final AppCompatActivity activity = (AppCompatActivity) getActivity();
		
		if (activity != null) {
			final EditText username = fragment.findViewById(R.id.username);
			final EditText newPassword = fragment.findViewById(R.id.newPassword);
			final EditText confirmPassword = fragment.findViewById(R.id.confirmPassword);
			final EditText smcode = fragment.findViewById(R.id.smcode);
			final RequestQueue requestQueue = App.getRequestQueue(activity);
			
			fragment.findViewById(R.id.getSmcode).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					String mobilePhone = username.getText().toString();
					// An empty number shows a toast and sends nothing.
					if ("".equals(mobilePhone)) {
						Toast.makeText(activity, R.string.text_username_empty, Toast.LENGTH_LONG).show();
					} else {
						// Disabling the button blocks a second code request while one is pending.
						view.setEnabled(false);
				    	// The number is URL-encoded into the path of a POST that has no body.
				    	String url = getString(R.string.url_root) + getString(R.string.url_profile_smcode, JSONUtil.encodeURI(mobilePhone));
				    	JsonObjectRequest request = VolleyUtil.createAuthRequest(activity, Request.Method.POST, url, new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								((Button) view).setText(R.string.text_get_success);
								// On success the button stays disabled and shows the success text,
								// so no further code can be requested from this view.
								smcode.setHint(R.string.text_get_smcode_hint);
							}
					    }, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(activity, R.string.text_get_failure, Toast.LENGTH_LONG).show();
								((Button) view).setText(R.string.text_get_smcode);
								// Failure restores the original text and re-enables the button for
								// another try.
								view.setEnabled(true);
							}
					    });
				    	requestQueue.add(request);
					}
				}
			});
			
			fragment.findViewById(R.id.resetpassword).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// Checks run in order and focus the first failing field without a message: an
					// empty username, an empty new password, then a confirmation that differs. The
					// code field is not checked here.
					if (username.getText().toString().equals("")) {
						username.requestFocus();
					} else if (newPassword.getText().toString().equals("")) {
						newPassword.requestFocus();
					} else if (!confirmPassword.getText().toString().equals(newPassword.getText().toString())) {
						confirmPassword.requestFocus();
					} else {
						view.setEnabled(false);
				    	// The values go in the body, out of the logs that record URLs.
				    	String url = getString(R.string.url_root) + getString(R.string.url_profile_resetpassword);
				    	Map<String, String> params = new HashMap<>();
				    	params.put("username", username.getText().toString());
				    	params.put("newPassword", newPassword.getText().toString());
				    	params.put("confirm", confirmPassword.getText().toString());
				    	params.put("smcode", smcode.getText().toString());
				    	JsonObjectRequest request = VolleyUtil.createAuthRequest(activity, Request.Method.POST, url, new JSONObject(params), new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								// The server reports the outcome in "ok". A false value shows its
								// "message" text in the message view and re-enables the button.
								if (response.optBoolean("ok")) {
									Toast.makeText(activity, R.string.text_success, Toast.LENGTH_LONG).show();
								    ((AccountActivity) activity).switchFragment(1);
								} else {
									view.setEnabled(true);
									((TextView) fragment.findViewById(R.id.message)).setText(response.optString("message"));
								}
							}
					    }, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								view.setEnabled(true);
								// Network and HTTP errors go to the shared handler; the entered
								// values are kept for a retry.
								AppUtil.handleError(activity, error);
							}
					    });
				    	requestQueue.add(request);
					}
				}
			});
			
			// The login link switches to the same fragment as a successful reset.
			fragment.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
	             @Override
	             public void onClick(View view) {
	                 ((AccountActivity) activity).switchFragment(1);
	             }
			});
		}
		
		return fragment;
	}
	
}
