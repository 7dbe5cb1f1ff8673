/*
 * The test resolves the package's launcher intent and starts LaunchActivity with it, then waits
 * until that activity finishes. It then starts MainActivity with the exact intent LaunchActivity
 * started. It polls loaded until the tab bar and the list have content from the server, and walks
 * the view tree with print. Finally, it draws the decor view into a bitmap written as PNG. Each
 * waitFor idles the main looper, so Volley answers land between checks.
 */
package net.ixdenor.guankaoguanxue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app the way the launcher does, against the server replacement on this machine:
 * LaunchActivity, then the MainActivity it opens. Prints the texts the screen shows and saves a
 * picture of it as target/start/main.png. Run: see README.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestCase {

    @Test
    public void launcherOpensMainActivity() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // start runs create, start and resume, as the launcher would.
        final Activity launch = start(LaunchActivity.class, launcher);
        // Finishing is the sign that LaunchActivity has handed off to the next screen.
        waitFor(() -> launch.isFinishing());
        // This is the intent LaunchActivity passed to startActivity, so MainActivity receives its
        // extras unchanged.
        Intent next = nextStarted(launch);
        System.out.println("LaunchActivity opened " + next.getComponent().getShortClassName());

        final Activity main = start(MainActivity.class, next);
        // At least one tab and one list row mean the server's data has been bound, not just the
        // layout inflated.
        waitFor(() -> loaded(main));
        View screen = main.getWindow().getDecorView();
        System.out.println("MainActivity shows:");
        print(screen);

        // The @Config qualifiers give a 360×640 dp screen at xhdpi, twice the base density, so the
        // picture should be about 720×1280 pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/start/main.png");
        // The path is relative to the working directory, so the folder is created under wherever
        // the test runs.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static boolean loaded(Activity main) {
        TabLayout tabs = main.findViewById(R.id.tabbar);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        return tabs != null && tabs.getTabCount() > 0 && list != null && list.getChildCount() > 0;
    }

    private static void print(View view) {
        // Invisible and gone views are skipped together with everything inside them, so only what
        // a user could see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out so the output holds only visible words.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
