/*
 * Tests the app's utility classes and its stored sign-in state against the fixture that
 * AppTestCase provides. The tests cover how request errors become toast messages, the payment
 * request signature, cache size formatting, expiry and sign-out of a sign-in, and reading a
 * content URI that does not exist. Toast checks read only the latest toast, so each assertion must
 * come straight after the call that shows it.
 */
package net.ixdenor.guankaoguanxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import net.ixdenor.guankaoguanxue.util.AppUtil;
import net.ixdenor.guankaoguanxue.util.CacheManager;
import net.ixdenor.guankaoguanxue.util.PaymentUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.tencent.mm.opensdk.modelpay.PayReq;

public class AppUtilTest extends AppTestCase {

    @Test
    public void errorsAreToldToTheUser() throws Exception {
        // The server does not know this token, so loading an article with it must end in the
        // unauthorized message, not in content.
        authentication().signIn("unknown");
        DetailsActivity details = start(DetailsActivity.class, article("c1", "article"));
        // The toast is read only once the loading view is gone, so the article request has already
        // had its answer.
        waitFor(() -> details.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(details.getString(R.string.text_unauthorized), ShadowToast.getTextOfLatestToast());

        Context context = RuntimeEnvironment.getApplication();
        // An error that carries no network response is shown as the no-connection message.
        AppUtil.handleError(context, new VolleyError("no route"));
        assertEquals(context.getString(R.string.text_no_connection), ShadowToast.getTextOfLatestToast());
        // When the body is JSON with a message field, that text is shown as it stands.
        AppUtil.handleError(context, new VolleyError(new NetworkResponse(500,
                "{\"message\":\"服务器维护中\"}".getBytes(StandardCharsets.UTF_8), null, false)));
        assertEquals("服务器维护中", ShadowToast.getTextOfLatestToast());
        // A body that is not JSON falls back to the generic server error text, formatted with the
        // status code, here 503.
        AppUtil.handleError(context, new VolleyError(new NetworkResponse(503, "<html>".getBytes(), null, false)));
        assertEquals(context.getString(R.string.text_server_error, 503), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatPaySignIsTheUpperCaseMd5OfTheSortedFields() {
        // Every field is fixed, so the expected signature is a constant; changing any field, the
        // app id constant included, changes the expected value.
        PayReq request = new PayReq();
        request.appId = AppUtil.WXPAY_APP_ID;
        request.partnerId = "1900000109";
        request.prepayId = "wx1001";
        request.packageValue = "Sign=WXPay";
        request.nonceStr = "0.5";
        request.timeStamp = "2026-12-17 08:00:00.0";
        assertEquals("621A7884C370E7B8EAB5F2D598A9844A", PaymentUtil.Wxpay.getSign(request));
    }

    @Test
    public void cacheSizesAreFormattedByUnit() {
        // Below 1024 the size stays in whole bytes with no decimals; from 1024 up it is divided
        // into the largest unit that fits and shown with two decimals, so 1536 / 1024 gives
        // 1.50KB.
        assertEquals("0B", CacheManager.getFormatSize(0));
        assertEquals("1023B", CacheManager.getFormatSize(1023));
        assertEquals("1.50KB", CacheManager.getFormatSize(1536));
        assertEquals("5.00MB", CacheManager.getFormatSize(5L * 1024 * 1024));
        // The long literal matters here: 2 * 1024 * 1024 * 1024 is 2147483648, one more than the
        // largest int.
        assertEquals("2.00GB", CacheManager.getFormatSize(2L * 1024 * 1024 * 1024));
    }

    @Test
    public void expiredSignInIsNotAuthenticatedAndSignOutKeepsTheToken() {
        // An expiry one second in the past counts as expired straight away, so the user is not
        // authenticated.
        authentication().signIn("token", new Date(System.currentTimeMillis() - 1000), "u", "U", "", false, "");
        assertFalse(authentication().isAuthenticated());
        // An expiry one minute ahead leaves ample time for the assertions that follow.
        authentication().signIn("token", new Date(System.currentTimeMillis() + 60000), "u", "U", "", true, "2027-01-01");
        assertTrue(authentication().isAuthenticated());
        assertFalse(authentication().isAnonymous());
        // Signing out keeps the token but drops the identity: the user becomes anonymous, loses
        // VIP and has an empty user name.
        authentication().signOut();
        assertEquals("token", authentication().getToken());
        assertTrue(authentication().isAnonymous());
        assertFalse(authentication().isVip());
        assertEquals("", authentication().getUserName());
    }

    @Test
    public void unreadableContentGivesNull() {
        // A file URI that does not exist yields null rather than an exception.
        assertNull(AppUtil.readAllBytes(RuntimeEnvironment.getApplication(), Uri.parse("file:///no/such/file")));
    }
}
