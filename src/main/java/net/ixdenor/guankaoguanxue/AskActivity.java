/*
 * Collects a question's title and content and posts them as a JSON body to the answer channel
 * through VolleyUtil.createAuthRequest on the app's shared request queue. The post button is the
 * only trigger: an empty title blocks sending, and the button stays disabled while a request is
 * outstanding. A reply with "ok" true ends the screen with RESULT_OK so the caller can reload. A
 * refusal shows the server's message in the message view, and a network or HTTP failure goes to
 * AppUtil.handleError; both re-enable the button.
 */
package net.ixdenor.guankaoguanxue;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.ixdenor.guankaoguanxue.util.AppUtil;
import net.ixdenor.guankaoguanxue.util.VolleyUtil;

import org.json.JSONObject;

/**
 * Posts a question to the answer channel and finishes with RESULT_OK once the server has it.
 */
public class AskActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask);

        Toolbar actionbar = findViewById(R.id.actionbar);
        setSupportActionBar(actionbar);
        actionbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitle(R.string.text_ask);

        final EditText title = findViewById(R.id.title);
        final EditText content = findViewById(R.id.content);
        findViewById(R.id.post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Only the title is checked. Empty content is sent as an empty summary, which is
                // how AppTestCase.ask posts title-only questions.
                if (title.getText().toString().equals("")) {
                    title.requestFocus();
                    return;
                }
                // Disabling before the request keeps a second tap from posting the same question
                // twice; both failure paths below re-enable it.
                view.setEnabled(false);
                Map<String, String> params = new HashMap<>();
                params.put("title", title.getText().toString());
                // The content travels under the "summary" key.
                params.put("summary", content.getText().toString());
                App.getRequestQueue(AskActivity.this).add(VolleyUtil.createAuthRequest(AskActivity.this,
                        Request.Method.POST,
                        getString(R.string.url_root) + getString(R.string.url_articles_post, "answer"),
                        new JSONObject(params),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // optBoolean returns false when "ok" is missing, so a successful
                                // HTTP reply without it is treated as a refusal and the screen
                                // stays open.
                                if (response.optBoolean("ok")) {
                                    // The caller sees RESULT_OK only here. AnswerFragmentTest
                                    // delivers this result to MainActivity and expects the new
                                    // question at the top of the list.
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    view.setEnabled(true);
                                    ((TextView) findViewById(R.id.message)).setText(response.optString("message"));
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Re-enabling before the toast lets the user retry the same text
                                // after a lost connection.
                                view.setEnabled(true);
                                AppUtil.handleError(AskActivity.this, error);
                            }
                        }));
            }
        });
    }
}
