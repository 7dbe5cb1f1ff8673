/*
 * Drives AccountActivity's three fragments against the server replacement, checking login,
 * registration with an SMS code, and password reset. Each test first signs in anonymously. It then
 * types into fields, clicks, and waits for focus, the message text or the activity finishing. type
 * writes a field. shown idles the main looper and returns the container's fragment. smcode
 * requests a code and waits for both the server and the button to confirm it.
 */
package net.ixdenor.guankaoguanxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;

public class AccountActivityTest extends AppTestCase {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Fragment shown(AccountActivity account) {
        // commit() runs its transaction later on the main looper, so idling first lets
        // findFragmentById see the fragment just switched in.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return account.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void smcode(AccountActivity account, String phone) throws Exception {
        type(account, R.id.username, phone);
        account.findViewById(R.id.getSmcode).performClick();
        // Both conditions are needed: the server must have recorded a code for the tests to read
        // back, and the button text must show the client got the success reply.
        waitFor(() -> server.smcode(phone) != null && text(account, R.id.getSmcode).equals(account.getString(R.string.text_get_success)));
    }

    @Test
    public void signsInWithNameAndPassword() throws Exception {
        // Starting anonymous is what makes the later isAnonymous check meaningful.
        signInAnonymous();
        server.createUser("13900000001", "secret", "老王");
        AccountActivity account = start(AccountActivity.class, null);
        assertTrue(shown(account) instanceof LoginFragment);

        // An empty username sends nothing and moves focus to that field. With a username but no
        // password, focus moves to the password.
        account.findViewById(R.id.login).performClick();
        assertTrue(account.findViewById(R.id.username).hasFocus());
        type(account, R.id.username, "13900000001");
        account.findViewById(R.id.login).performClick();
        assertTrue(account.findViewById(R.id.password).hasFocus());

        type(account, R.id.password, "wrong");
        account.findViewById(R.id.login).performClick();
        // A wrong password leaves the screen open with the server's message, and the button must
        // be usable again.
        waitFor(() -> text(account, R.id.message).equals("用户名或密码错误"));
        assertTrue(account.findViewById(R.id.login).isEnabled());

        type(account, R.id.password, "secret");
        account.findViewById(R.id.login).performClick();
        waitFor(() -> account.isFinishing());
        // Success ends the screen with RESULT_OK and replaces the anonymous sign-in with the named
        // user.
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        assertFalse(authentication().isAnonymous());
        assertEquals("老王", authentication().getDisplayName());
    }

    @Test
    public void registersWithAnSmsCode() throws Exception {
        signInAnonymous();
        AccountActivity account = start(AccountActivity.class, null);
        account.findViewById(R.id.register).performClick();
        assertTrue(shown(account) instanceof RegisterFragment);
        smcode(account, "13900000002");
        type(account, R.id.password, "secret");
        type(account, R.id.confirmPassword, "other");
        type(account, R.id.displayName, "小张");
        account.findViewById(R.id.register).performClick();
        // A confirmation that differs from the password is caught before sending, by focusing the
        // confirmation field.
        assertTrue(account.findViewById(R.id.confirmPassword).hasFocus());
        type(account, R.id.confirmPassword, "secret");
        account.findViewById(R.id.register).performClick();
        assertTrue(account.findViewById(R.id.register).isEnabled());   // no gender: nothing is sent
        ((RadioButton) account.findViewById(R.id.genderFemale)).setChecked(true);

        // A code the server never sent must come back as the server's wrong-code message.
        type(account, R.id.smcode, "wrong!");
        account.findViewById(R.id.register).performClick();
        waitFor(() -> text(account, R.id.message).equals("验证码错误"));

        // The server's record of the code sent to this number is the only valid one.
        type(account, R.id.smcode, server.smcode("13900000002"));
        account.findViewById(R.id.register).performClick();
        waitFor(() -> account.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        assertEquals("小张", authentication().getDisplayName());
        assertFalse(authentication().isAnonymous());
    }

    @Test
    public void resetsThePasswordWithAnSmsCode() throws Exception {
        signInAnonymous();
        server.createUser("13900000003", "old", "小李");
        AccountActivity account = start(AccountActivity.class, null);
        account.findViewById(R.id.forgotpassword).performClick();
        assertTrue(shown(account) instanceof ForgotPasswordFragment);
        smcode(account, "13900000003");
        type(account, R.id.newPassword, "new");
        type(account, R.id.confirmPassword, "new");
        // Picks a code surely different from the real one: "000000", unless that was the code
        // sent, in which case "111111".
        type(account, R.id.smcode, "000000".equals(server.smcode("13900000003")) ? "111111" : "000000");
        account.findViewById(R.id.resetpassword).performClick();
        waitFor(() -> text(account, R.id.message).equals("验证码错误"));

        type(account, R.id.smcode, server.smcode("13900000003"));
        account.findViewById(R.id.resetpassword).performClick();
        // A successful reset returns to the login fragment. Signing in with the new password then
        // proves the change took effect.
        waitFor(() -> shown(account) instanceof LoginFragment);

        type(account, R.id.username, "13900000003");
        type(account, R.id.password, "new");
        account.findViewById(R.id.login).performClick();
        waitFor(() -> account.isFinishing());
    }
}
