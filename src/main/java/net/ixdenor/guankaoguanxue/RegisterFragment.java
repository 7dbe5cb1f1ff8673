/*
 * Builds the registration screen and wires three buttons to it. The code button posts the number
 * typed in the username field to request an smcode. The register button checks the form locally
 * and posts every field as a JSON body. On an "ok" reply it stores the returned token and profile
 * through AuthenticationManager, then closes the activity with RESULT_OK. The login button asks
 * the host AccountActivity to switch fragments. Both requests share the queue from App, and each
 * button is disabled while its request is in flight so taps cannot send it twice.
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
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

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
import net.ixdenor.guankaoguanxue.util.VolleyUtil;

import org.json.JSONObject;

public class RegisterFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it, because the fragment manager adds it to the
        // container itself.
        final View fragment = inflater.inflate(R.layout.fragment_register, container, false);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        // getActivity can return null when the fragment is not attached; the layout is then
        // returned with no listeners set.
        if (activity != null) {
            final EditText username = fragment.findViewById(R.id.username);
            final EditText password = fragment.findViewById(R.id.password);
            final EditText confirmPassword = fragment.findViewById(R.id.confirmPassword);
            final EditText displayName = fragment.findViewById(R.id.displayName);
            final EditText smcode = fragment.findViewById(R.id.smcode);

            // This one queue, fetched once, serves both the smcode and the register requests
            // below.
            RequestQueue requestQueue = App.getRequestQueue(activity);

            fragment.findViewById(R.id.getSmcode).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    String mobilePhone = username.getText().toString();
                    // Only an empty field is rejected; any other text is sent as the phone number
                    // without a format check.
                    if ("".equals(mobilePhone)) {
                        Toast.makeText(activity, R.string.text_username_empty, Toast.LENGTH_LONG).show();
                    } else {
                        // Disabling before sending stops repeated taps from queuing more requests.
                        // Only the error path enables it again, so after a success the button
                        // stays disabled.
                        view.setEnabled(false);
                        // The number is formatted into the path resource, so unlike the register
                        // fields it travels in the URL.
                        String url = getString(R.string.url_root) + getString(R.string.url_profile_smcode, mobilePhone);
                        JsonObjectRequest request = VolleyUtil.createAuthRequest(activity, Request.Method.POST, url,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        ((Button) view).setText(R.string.text_get_success);
                                        // After a successful send the smcode field's hint changes
                                        // to prompt for the received code.
                                        smcode.setHint(R.string.text_get_smcode_hint);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // On failure the button gets back its original label and
                                        // is enabled so the user can retry.
                                        Toast.makeText(activity, R.string.text_get_failure, Toast.LENGTH_LONG).show();
                                        ((Button) view).setText(R.string.text_get_smcode);
                                        view.setEnabled(true);
                                    }
                                });
                        requestQueue.add(request);
                    }
                }
            });

            fragment.findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The checks run in order and stop at the first failure, moving focus there
                    // without a message. An empty password is caught before the comparison, the
                    // comparison is exact so trailing spaces count, and smcode is not checked
                    // here.
                    if (username.getText().toString().equals("")) {
                        username.requestFocus();
                    } else if (password.getText().toString().equals("")) {
                        password.requestFocus();
                    } else if (!confirmPassword.getText().toString().equals(password.getText().toString())) {
                        confirmPassword.requestFocus();
                    } else if (displayName.getText().toString().equals("")) {
                        displayName.requestFocus();
                    } else {
                        // getCheckedRadioButtonId returns -1 when nothing is checked, which
                        // matches neither case and leaves gender null; female maps to 0 and male
                        // to 1.
                        Integer gender = null;
                        switch (((RadioGroup) fragment.findViewById(R.id.gender)).getCheckedRadioButtonId()) {
                            case R.id.genderFemale:
                                gender = 0;
                                break;
                            case R.id.genderMale:
                                gender = 1;
                                break;
                        }
                        if (gender == null) {
                            fragment.findViewById(R.id.gender).requestFocus();
                        } else {
                            // The button stays disabled until one of the two listeners below
                            // enables it again.
                            view.setEnabled(false);
                            // Every field goes in the body, out of the logs that record URLs.
                            String url = getString(R.string.url_root) + getString(R.string.url_profile_post);
                            // The map becomes the JSON body. Gender is an Integer, so it goes out
                            // as a number, and smcode is sent as typed, even when empty.
                            Map<String, Object> params = new HashMap<>();
                            params.put("username", username.getText().toString());
                            params.put("password", password.getText().toString());
                            params.put("confirm", confirmPassword.getText().toString());
                            params.put("displayName", displayName.getText().toString());
                            params.put("gender", gender);
                            params.put("smcode", smcode.getText().toString());
                            JsonObjectRequest request = VolleyUtil.createAuthRequest(activity, Request.Method.POST, url, new JSONObject(params),
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            // optBoolean gives false when "ok" is absent or not a
                                            // boolean, so such replies take the message branch.
                                            if (response.optBoolean("ok")) {
                                                Toast.makeText(activity, R.string.text_success, Toast.LENGTH_LONG).show();
                                                AuthenticationManager authentication = AuthenticationManager.newInstance(activity);
                                                Date expires = null;
                                                try {
                                                    // The pattern has no zone, so the default time zone
                                                    // applies. A missing "expires" gives an empty
                                                    // string, parse throws, and signIn receives a null
                                                    // date.
                                                    expires = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(response.optString("expires"));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // Any profile field missing from the reply reaches
                                                // signIn as an empty string, because optString
                                                // defaults to "".
                                                authentication.signIn(
                                                        response.optString("token"),
                                                        expires,
                                                        response.optString("username"),
                                                        response.optString("displayName"),
                                                        response.optString("avatar"),
                                                        false,
                                                        null
                                                );
                                                // RESULT_OK tells a caller that started this
                                                // activity for a result, such as the toolbar's
                                                // comment and favorite items, that sign-in happened.
                                                activity.setResult(AppCompatActivity.RESULT_OK);
                                                activity.finish();
                                            } else {
                                                // A rejection from the server enables the button
                                                // again and shows the server's "message" text on the
                                                // form.
                                                view.setEnabled(true);
                                                ((TextView) fragment.findViewById(R.id.message)).setText(response.optString("message"));
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            view.setEnabled(true);
                                            // Transport and HTTP errors leave the report to the
                                            // user to AppUtil.handleError, after the button is
                                            // enabled again.
                                            AppUtil.handleError(activity, error);
                                        }
                                    });
                            requestQueue.add(request);
                        }
                    }
                }
            });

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
