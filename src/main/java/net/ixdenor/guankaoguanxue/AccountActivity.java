package net.ixdenor.guankaoguanxue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Hosts the login, registration and password reset fragments; it opens on login. The fragments
 * set the result themselves when the user signs in.
 */
public class AccountActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        Toolbar actionbar = findViewById(R.id.actionbar);
        setSupportActionBar(actionbar);
        actionbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        switchFragment(1);
    }

    /**
     * 0 shows the password reset, 1 the login and 2 the registration.
     */
    public void switchFragment(int index) {
        Fragment fragment;
        switch (index) {
            case 0:
                fragment = new ForgotPasswordFragment();
                setTitle(R.string.text_forgot_password);
                break;
            case 2:
                fragment = new RegisterFragment();
                setTitle(R.string.text_register);
                break;
            default:
                fragment = new LoginFragment();
                setTitle(R.string.text_login);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
