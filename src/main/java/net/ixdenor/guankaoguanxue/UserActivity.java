/*
 * Picks one of three list fragments from the int "fragment" extra, sets the matching title, and
 * puts the fragment in the container. The title is set on every creation, but the fragment is
 * added only on the first.
 */
package net.ixdenor.guankaoguanxue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Shows the reading history, the favorites or the downloads, as the "fragment" extra
 * (MyFragment.FRAGMENT_*) says.
 */
public class UserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        Toolbar actionbar = findViewById(R.id.actionbar);
        setSupportActionBar(actionbar);
        actionbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Fragment fragment;
        // A missing extra, or any value other than the two cases below, falls to the history list.
        switch (getIntent().getIntExtra("fragment", MyFragment.FRAGMENT_HISTORY)) {
            case MyFragment.FRAGMENT_FAVORITE:
                fragment = FavoriteFragment.newInstance();
                setTitle(R.string.text_favorite);
                break;
            case MyFragment.FRAGMENT_DOWNLOAD:
                fragment = DownloadFragment.newInstance();
                setTitle(R.string.text_download);
                break;
            default:
                fragment = HistoryFragment.newInstance();
                setTitle(R.string.text_history);
        }
        // After re-creation the fragment manager restores the fragment it already held with its
        // state. Replacing it here would discard that state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
}
