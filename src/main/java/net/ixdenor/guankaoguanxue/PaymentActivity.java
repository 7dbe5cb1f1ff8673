/*
 * Lets a signed-in user buy the "year" product through one of two payment SDKs. On creation it
 * fetches a message from the payment URL and shows it, wires the terms link, and checks alipay,
 * which enables the pay button through the radio listener. Pressing pay disables the button and
 * posts an authenticated order built from the chosen method and product; the response is handed to
 * that method's SDK. The activity sets RESULT_OK and finishes only when the SDK call succeeds, and
 * MyFragment then refetches the profile.
 */
package net.ixdenor.guankaoguanxue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.SecureRandom;
import java.sql.Timestamp;

import net.ixdenor.guankaoguanxue.util.AppUtil;
import net.ixdenor.guankaoguanxue.util.PaymentUtil;
import net.ixdenor.guankaoguanxue.util.VolleyUtil;

import org.json.JSONObject;

public class PaymentActivity extends AppCompatActivity {

    /**
     * Product identifier placed in every order URL.
     */
    private final String PRODUCT = "year";

    /**
     * Chosen method, "alipay" or "wxpay". The radio listener sets it, and it is read both when
     * building the order URL and when handling the response.
     */
    private String payment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        /*ActionBar*/
        Toolbar actionbar = (Toolbar) findViewById(R.id.actionbar);
        setSupportActionBar(actionbar);
        actionbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final RequestQueue requestQueue = App.getRequestQueue(this);

        final IWXAPI wxpay = WXAPIFactory.createWXAPI(this, AppUtil.WXPAY_APP_ID);

        final Activity activity = this;

        final PayTask alipay = new PayTask(this);

        // Plain request, not the authenticated helper; only the response's "message" field is
        // displayed.
        JsonObjectRequest request = new JsonObjectRequest(
                getString(R.string.url_host) + getString(R.string.url_payment),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ((TextView) findViewById(R.id.message)).setText(response.optString("message"));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtil.handleError(activity, error);
            }
        });

        requestQueue.add(request);

        findViewById(R.id.term).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, LinkActivity.class);
                intent.setData(Uri.parse(getString(R.string.url_host) + getString(R.string.url_terms)));
                intent.putExtra("title", ((TextView)v).getText());
                startActivity(intent);
            }
        });

        // The radio listener enables or disables this button. A click disables it so no second
        // order is sent while one is pending, and only the error path turns it back on.
        final View button = findViewById(R.id.pay);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button.setEnabled(false);

                // url_orders is a format string filled with the method and the product, for
                // example "alipay" and "year".
                JsonObjectRequest request = VolleyUtil.createAuthRequest(
                        activity,
                        Request.Method.POST,
                        getString(R.string.url_root) + getString(R.string.url_orders, payment, PRODUCT),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                // Branches on the method selected when the response arrives.
                                switch (payment) {
                                    case "wxpay":
                                        wxpay.registerApp(AppUtil.WXPAY_APP_ID);
                                        // Both codes must equal "SUCCESS"; otherwise nothing is
                                        // sent and the button stays disabled.
                                        if ("SUCCESS".equals(response.optString("return_code"))
                                                && "SUCCESS".equals(response.optString("result_code"))) {
                                            PayReq request = new PayReq();
                                            request.appId = AppUtil.WXPAY_APP_ID;
                                            request.partnerId = response.optString("mch_id");
                                            request.prepayId= response.optString("prepay_id");
                                            // packageValue is the fixed string "Sign=WXPay". The
                                            // sign is computed by PaymentUtil over the filled
                                            // request, so it must be the last field set.
                                            request.packageValue = "Sign=WXPay";
                                            request.nonceStr= String.valueOf((new SecureRandom()).nextDouble());
                                            request.timeStamp= (new Timestamp(System.currentTimeMillis())).toString();
                                            request.sign= PaymentUtil.Wxpay.getSign(request);

                                            // sendReq reports whether the request was passed to
                                            // the app; RESULT_OK is set at that point, before any
                                            // payment outcome is known.
                                            if (wxpay.sendReq(request)) {
                                                activity.setResult(RESULT_OK);
                                                finish();
                                            }
                                        }
                                        break;

                                    case "alipay":
                                        // payV2 blocks, so it runs off the main thread
                                        Runnable payRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                // payV2 returns a map of results. Only a
                                                // resultStatus of "9000" sets RESULT_OK and closes
                                                // the screen; any other status leaves the button
                                                // disabled.
                                                String resultStatus = alipay.payV2(response.optString("orderInfo"), true).get("resultStatus");
                                                if ("9000".equals(resultStatus)) {
                                                    activity.setResult(RESULT_OK);
                                                    finish();
                                                }
                                            }
                                        };

                                        Thread payThread = new Thread(payRunnable);
                                        payThread.start();
                                        break;
                                }

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppUtil.handleError(activity, error);
                        // Re-enabled only after a request error, so the user can try again.
                        button.setEnabled(true);
                    }
                });

                requestQueue.add(request);
            }
        });

        ((RadioGroup) findViewById(R.id.payments)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Runs from onCreate too, because alipay is checked at the end, which sets payment
                // to "alipay" and enables the button.
                switch (checkedId) {
                    case R.id.alipay:
                        payment = "alipay";
                        button.setEnabled(true);
                        break;
                    case R.id.wxpay:
                        payment = "wxpay";
                        // When wxpay is chosen and the app is not installed, a toast is shown and
                        // pay stays disabled, while payment is still set to "wxpay".
                        if (!wxpay.isWXAppInstalled()) {
                            Toast.makeText(activity, "没有安装微信程序", Toast.LENGTH_LONG).show();
                            button.setEnabled(false);
                        } else {
                            button.setEnabled(true);
                        }
                        break;
                }

            }
        });

        ((RadioButton) findViewById(R.id.alipay)).setChecked(true);
    }
}
