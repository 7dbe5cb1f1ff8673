/*
 * Builds the login screen and wires its buttons. Two controls slide between a password panel and
 * an smcode panel, two others hand off to other fragments of the host AccountActivity, and the
 * login button posts the typed credentials to the server through the shared Volley queue. A
 * successful reply is stored through AuthenticationManager and ends the host activity with
 * RESULT_OK. A refused reply or a network error re-enables the button so the user can try again.
 * All wiring happens in onCreateView and is skipped when the fragment has no activity.
 */
package net.ixdenor.guankaoguanxue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.ixdenor.guankaoguanxue.util.AppUtil;
import net.ixdenor.guankaoguanxue.util.AuthenticationManager;
import net.ixdenor.guankaoguanxue.util.JSONUtil;
import net.ixdenor.guankaoguanxue.util.VolleyUtil;

import org.json.JSONObject;

public class LoginFragment extends Fragment {
	/**
	 * Fragments keep a public no-argument constructor so the framework can recreate them.
	 */
	public LoginFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		final View fragment = inflater.inflate(R.layout.fragment_login, container, false);
		final AppCompatActivity activity = (AppCompatActivity)getActivity();

		// Without an activity no listener is set, so the view is returned with inert buttons.
		if(activity != null) {
			fragment.findViewById(R.id.smcodeLogin).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					View passwordLoginPartial = fragment.findViewById(R.id.passwordLoginPartial);
					// The password panel slides out to the left by its own full width (x from 0 to
					// -1 times its width) over 200 ms. The smcode panel slides in from the right
					// (x from 1 to 0), so the two appear to move together.
					TranslateAnimation a = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
					a.setDuration(200);
					passwordLoginPartial.setAnimation(a);
					passwordLoginPartial.setVisibility(View.GONE);
					View smcodeLoginPartial = fragment.findViewById(R.id.smcodeLoginPartial);
					a = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
					a.setDuration(200);
					smcodeLoginPartial.setAnimation(a);
					smcodeLoginPartial.setVisibility(View.VISIBLE);
				}
			});

			fragment.findViewById(R.id.passwordLogin).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					View smcodeLoginPartial = fragment.findViewById(R.id.smcodeLoginPartial);
					// This mirrors the smcode switch: the smcode panel leaves to the right and the
					// password panel returns from the left, each over 200 ms.
					TranslateAnimation a = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
					a.setDuration(200);
					smcodeLoginPartial.setAnimation(a);
					smcodeLoginPartial.setVisibility(View.GONE);
					View passwordLoginPartial = fragment.findViewById(R.id.passwordLoginPartial);
					a = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
					a.setDuration(200);
					passwordLoginPartial.setAnimation(a);
					passwordLoginPartial.setVisibility(View.VISIBLE);
				}
			});

			fragment.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					EditText username = fragment.findViewById(R.id.username);
					EditText password = fragment.findViewById(R.id.password);
					// An empty field only moves focus to the first empty one, username before
					// password, and no request is sent until both have text; whitespace-only text
					// counts as filled.
					if(username.getText().toString().equals("")) {
						username.requestFocus();
					} else if(password.getText().toString().equals("")) {
						password.requestFocus();
					} else {
						// The button is disabled before the request so repeated taps can't queue
						// duplicate logins. Each reply path below re-enables it except success,
						// which finishes the activity.
						fragment.findViewById(R.id.login).setEnabled(false);
						RequestQueue requestQueue = App.getRequestQueue(activity);
						// The app's values are URI-encoded into the URL; the credentials go in the body,
						// out of the logs that record URLs.
						String url = getString(R.string.url_root) + getString(R.string.url_authentication_post, JSONUtil.encodeURI(AppUtil.getAppId()), JSONUtil.encodeURI(AppUtil.getAppKey()));
						Map<String, String> params = new HashMap<>();
						params.put("username", username.getText().toString());
						params.put("password", password.getText().toString());
						// smcode is always sent empty from this button.
						params.put("smcode", "");
						JsonObjectRequest request = VolleyUtil.createAuthRequest(activity, Request.Method.POST, url, new JSONObject(params), new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								// A missing ok field reads as false and takes the failure branch.
								if(response.optBoolean("ok")) {
									AuthenticationManager authentication = AuthenticationManager.newInstance(view.getContext());
									Date expires = null;
									try {
										// The pattern has no time zone, so the text is read in the
										// device's default zone. If parsing fails or expires is
										// absent, the trace is printed and signIn receives a null
										// expiry.
										expires = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(response.optString("expires"));
									} catch (Exception e) {
										e.printStackTrace();
									}
									// expireDate keeps only the part before its first T, so a
									// date-time string becomes its date part and a value with no T
									// is passed whole.
									authentication.signIn(response.optString("token"), expires, response.optString("username"), response.optString("displayName"),response.optString("avatar"), response.optBoolean("vip"), response.optString("expireDate").split("T")[0]);
									// RESULT_OK tells the activity that started this flow that
									// sign-in succeeded.
									activity.setResult(AppCompatActivity.RESULT_OK);
									activity.finish();
								} else {
									// view is the login button itself, since this listener is
									// registered on it, so this undoes the earlier disable before
									// the server's message is shown.
									view.setEnabled(true);
									((TextView)fragment.findViewById(R.id.message)).setText(response.optString("message"));
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// Network or HTTP failures also re-enable the button; reporting
								// the error is left to AppUtil.handleError.
								view.setEnabled(true);
								AppUtil.handleError(activity, error);
							}
						});
						// The request is only queued here; Volley runs the listeners later on the
						// main thread once a reply or error arrives.
						requestQueue.add(request);
					}
				}
			});

			// Hands off to the host AccountActivity's fragment at index 2; the meaning of each
			// index belongs to switchFragment.
			fragment.findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((AccountActivity)activity).switchFragment(2);
				}
			});

			// Same hand-off, with index 0.
			fragment.findViewById(R.id.forgotpassword).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((AccountActivity)activity).switchFragment(0);
				}
			});
		}

		return fragment;
	}
}
