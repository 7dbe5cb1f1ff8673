/*
 * Tests the payment screen against the test server and the PayTask class, whose result status the
 * tests can set. open waits until the server's product message fills the screen. The tests then
 * check three things. First, the terms link, and that a pay click records one alipay order that
 * stays unpaid, with the pay button disabled. Second, that only status 9000 finishes the screen
 * with RESULT_OK. Third, that choosing WeChat Pay without the app toasts and disables paying.
 */
package net.ixdenor.guankaoguanxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.RadioButton;

import com.alipay.sdk.app.PayTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

import static org.robolectric.Shadows.shadowOf;

public class PaymentActivityTest extends AppTestCase {

    private static PaymentActivity open() throws Exception {
        PaymentActivity payment = start(PaymentActivity.class, null);
        // The message is empty until the server answers, so its text is the signal that the screen
        // has loaded.
        waitFor(() -> !text(payment, R.id.message).isEmpty());
        return payment;
    }

    @Test
    public void alipayOrderStaysUnpaid() throws Exception {
        signInUser();
        PaymentActivity payment = open();
        assertEquals("VIP年卡：198元/年，畅享全部会员课程与资料。", text(payment, R.id.message));
        payment.findViewById(R.id.term).performClick();
        assertEquals(AppServer.BASE + "terms", nextStarted(payment).getDataString());

        // The count is taken before the click, so the new order is found at index orders no matter
        // how many orders earlier tests left on the server.
        int orders = server.orders().size();
        payment.findViewById(R.id.pay).performClick();
        waitFor(() -> server.orders().size() == orders + 1);
        assertEquals("alipay", server.orders().get(orders).optString("payment"));
        // settle lets pending work run, so the two assertions below see the screen after the
        // unpaid result has been handled.
        settle();
        assertFalse(payment.isFinishing());
        assertFalse(payment.findViewById(R.id.pay).isEnabled());
    }

    @Test
    public void onlyTheClientsSuccessSetsResultOk() throws Exception {
        signInUser();
        PaymentActivity payment = open();
        // The status is static and shared by every test, so the finally restores 6001, the
        // non-success value the unpaid-order test depends on.
        PayTask.setResultStatus("9000");
        try {
            payment.findViewById(R.id.pay).performClick();
            waitFor(() -> payment.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        } finally {
            PayTask.setResultStatus("6001");
        }
    }

    @Test
    public void weChatPayNeedsItsApp() throws Exception {
        signInUser();
        PaymentActivity payment = open();
        ((RadioButton) payment.findViewById(R.id.wxpay)).setChecked(true);
        assertEquals("没有安装微信程序", ShadowToast.getTextOfLatestToast());
        assertFalse(payment.findViewById(R.id.pay).isEnabled());
    }
}
