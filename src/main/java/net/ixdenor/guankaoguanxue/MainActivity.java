/*
 * Hosts the app's five main sections behind a fixed bottom navigation bar and swaps the matching
 * fragment into R.id.container whenever a tab is selected. Each section fragment is created on its
 * first selection and cached in a field, so later visits reuse the same instance. The back key
 * asks whether to exit, minimize or stay, and destroying the activity also stops PlayService.
 */
package net.ixdenor.guankaoguanxue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;

public class MainActivity extends AppCompatActivity {
	/**
	 * These are the cached tab fragments, each null until its tab is first selected; the three
	 * ContentFragments differ only by the key and title passed to newInstance.
	 */
	private ContentFragment courseFragment;
	private ContentFragment knowledgeFragment;
	private AnswerFragment answerFragment;
	private ContentFragment downloadFragment;
	private MyFragment myFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		BottomNavigationBar navbar = findViewById(R.id.navigation_bar);
		navbar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC);
		navbar.setMode(BottomNavigationBar.MODE_FIXED);
		// Tab indices follow the order of these addItem calls: 0 course, 1 knowledge, 2 answer, 3
		// download, 4 my, matching the switch in onTabSelected.
		navbar.addItem(new BottomNavigationItem(R.mipmap.ic_navbar_course_active_24dp, getString(R.string.nav_course)).setInactiveIconResource(R.mipmap.ic_navbar_course_24dp).setInActiveColorResource(R.color.textColorPrimary).setActiveColorResource(R.color.colorAccent));
		navbar.addItem(new BottomNavigationItem(R.mipmap.ic_navbar_knowledge_active_24dp, getString(R.string.nav_knowledge)).setInactiveIconResource(R.mipmap.ic_navbar_knowledge_24dp).setInActiveColorResource(R.color.textColorPrimary).setActiveColorResource(R.color.colorAccent));
		navbar.addItem(new BottomNavigationItem(R.mipmap.ic_navbar_answer_active_24dp, getString(R.string.nav_answer)).setInactiveIconResource(R.mipmap.ic_navbar_answer_24dp).setInActiveColorResource(R.color.textColorPrimary).setActiveColorResource(R.color.colorAccent));
		navbar.addItem(new BottomNavigationItem(R.mipmap.ic_navbar_download_active_24dp, getString(R.string.nav_download)).setInactiveIconResource(R.mipmap.ic_navbar_download_24dp).setInActiveColorResource(R.color.textColorPrimary).setActiveColorResource(R.color.colorAccent));
		navbar.addItem(new BottomNavigationItem(R.mipmap.ic_navbar_my_active_24dp, getString(R.string.nav_my)).setInactiveIconResource(R.mipmap.ic_navbar_my_24dp).setInActiveColorResource(R.color.textColorPrimary).setActiveColorResource(R.color.colorAccent));
		navbar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
			@Override
			public void onTabSelected(int i) {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				// TRANSIT_NONE swaps tabs without an animation.
				transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
				switch (i) {
					case 0:
						if(courseFragment == null) {
							courseFragment = ContentFragment.newInstance("course", getString(R.string.nav_course));
						}
						// replace removes whatever fragment the container holds and adds this one,
						// so only one section is shown at a time.
						transaction.replace(R.id.container, courseFragment);
						break;
					case 1:
						if(knowledgeFragment == null) {
							knowledgeFragment = ContentFragment.newInstance("knowledge", getString(R.string.nav_knowledge));
						}
						transaction.replace(R.id.container, knowledgeFragment);
						break;
					case 2:
						if(answerFragment == null) {
							answerFragment = AnswerFragment.newInstance();
						}
						transaction.replace(R.id.container, answerFragment);
						break;
					case 3:
						if(downloadFragment == null) {
							downloadFragment = ContentFragment.newInstance("download", getString(R.string.nav_download));
						}
						transaction.replace(R.id.container, downloadFragment);
						break;
					case 4:
						if(myFragment == null) {
							myFragment = MyFragment.newInstance();
						}
						transaction.replace(R.id.container, myFragment);
						break;
				}
				// An index outside 0 to 4 replaces nothing and commits an empty transaction.
				transaction.commit();
			}

			// Unselect and reselect do nothing, so reselecting the current tab leaves its fragment
			// in place.
			@Override
			public void onTabUnselected(int i) {
			}

			@Override
			public void onTabReselected(int i) {
			}
		});
		// initialise must follow every addItem call, since it builds the bar from the items added
		// so far; selectTab(0) then shows the course section on start.
		navbar.initialise();
		navbar.selectTab(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reports the menu as ready without adding any items.
		return true;
	}

	@Override
	protected void onDestroy() {
		// PlayService is stopped before super.onDestroy, so closing the main screen also ends the
		// service.
		Intent intent = new Intent(this, PlayService.class);
		stopService(intent);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens a three-way dialog instead of leaving directly. OK finishes the activity,
		// minimize moves the whole task to the background and keeps it alive, and cancel just
		// closes the dialog.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.text_exit_message);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			builder.setNeutralButton(R.string.minimize, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					moveTaskToBack(true);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the default state is saved; the cached fragment fields are not written to outState.
		super.onSaveInstanceState(outState);
	}
}
