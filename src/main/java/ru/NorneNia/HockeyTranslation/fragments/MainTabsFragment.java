/*
 * Hosts the main screen. It sets the toolbar as the activity's action bar and fills a ViewPager
 * with seven MainFragment tabs, one per day from six days ago to today. Each tab receives its date
 * as an argument under a key read from ConfigStrings. The options menu either opens settings in
 * another activity or sends the notification service an extra and shows a snackbar.
 */
package ru.NorneNia.HockeyTranslation.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.HockeyTranslation.ConfigStrings;
import ru.NorneNia.HockeyTranslation.ErrorReporter;
import ru.NorneNia.HockeyTranslation.R;
import ru.NorneNia.HockeyTranslation.activities.ActivityMain;
import ru.NorneNia.HockeyTranslation.activities.ActivityNoNavigation;
import ru.NorneNia.HockeyTranslation.notifications.AppUtils;
import ru.NorneNia.HockeyTranslation.services.ServiceNotification;

public class MainTabsFragment extends Fragment {

	private Context           context;
	private View              rootView;
	private String            logTag = "";
	private ConfigStrings     prefs;
	private ErrorReporter reporter;

	private void setupTabs() {
		String action    = "";
		String logTagTab = this.logTag + this.prefs.getString2(3);

		try {
			action = "1";
			Toolbar toolbar = this.rootView.findViewById(R.id.mail_toolbar);

			// The cast assumes the host is ActivityMain; any other host throws, and the catch
			// below reports it.
			ActivityMain activity = (ActivityMain) getActivity();
			if (activity != null) {
				activity.setSupportActionBar(toolbar);

				action = "2";
				androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
				if (actionBar != null) {
					actionBar.setTitle(getString(R.string.app_name));
				}
			} else {
				action = "1";
			}

			action = "3";
			ViewPager mViewPager = this.rootView.findViewById(R.id.main_viewpager);
			TabLayout tabLayout = this.rootView.findViewById(R.id.main_tabs);

			String appDate = this.prefs.getString2(46);

			action = "4";
			TabsAdapter tabsAdapter = new TabsAdapter(getChildFragmentManager());

			/* fill tabs, get history with 7 days */
			for (int i = 6; i >= 0; i--) {
				action = "6";
				long milliseconds = System.currentTimeMillis() - (i * DateUtils.DAY_IN_MILLIS);
				String title = AppUtils.formatDate("dd.MM.yyyy", milliseconds);
				String date  = AppUtils.formatDate("yyyy-MM-dd", milliseconds);

				if (i == 0) {
					title  = getResources().getString(R.string.main_tab_today);
				}

				action = "7";

				/* push date to arguments */
				Bundle       bundleObject = new Bundle();
				MainFragment fragment     = new MainFragment();

				bundleObject.putString(appDate, date);

				action = "8";
				fragment.setArguments(bundleObject);

				tabsAdapter.addFragment(fragment, title);
			}

			action = "9";
			/* bind tabs with layout */
			mViewPager.setAdapter(tabsAdapter);

			action = "10";
			tabLayout.setupWithViewPager(mViewPager);

			action = "11";
			// Opens on the last tab, which is today.
			mViewPager.setCurrentItem(6);
		} catch (Exception exception) {
			this.reporter.reportError(logTagTab, action, exception);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);

		String action = "";
		String logTagTab = this.logTag + this.prefs.getString2(20);
		try {
			menuInflater.inflate(R.menu.menu_main, menu);
		} catch (Exception exception) {
			this.reporter.reportError(logTagTab, "1", exception);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.fragment_main_tabs, null);
		this.context  = this.rootView.getContext();

		String action = "";
		try {
			action = "1";
			this.prefs = new ConfigStrings(this.context);
			this.reporter   = new ErrorReporter(this.context);
			this.reporter.setAnchorView(this.rootView);

			action = "2";
			this.logTag = this.prefs.getString2(47);

			action = "3";
			setupTabs();
		} catch (Exception exception) {
			this.reporter.reportError("016", action, exception);
		}

		return this.rootView;
	}

	/**
	 * Fragments and titles sit in two parallel lists filled together by addFragment, so position n
	 * maps to both. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible tab reach resumed,
	 * so only its MainFragment runs a refresh timer.
	 */
	class TabsAdapter extends FragmentPagerAdapter {

		private final List<Fragment> fragments = new ArrayList<>();
		private final List<String> titles = new ArrayList<>();

		TabsAdapter(FragmentManager fm) {
			super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public Fragment getItem(int position) {
			return this.fragments.get(position);
		}

		void addFragment(Fragment fragment, String title) {
			this.fragments.add(fragment);
			this.titles.add(title);
		}

		@Override
		public int getCount() {
			return this.fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		String action = "";
		String logTagTab = this.logTag + this.prefs.getString2(21);

		try {
			action = "1";
			String settingExtraName = this.prefs.getString2(4);

			action = "2";
			switch (menuItem.getItemId()) {
				case R.id.menu_cancel_notification:
					break;
				case R.id.menu_setting:
					action = "3";
					Intent intentSetting = new Intent(this.context, ActivityNoNavigation.class);
					intentSetting.putExtra(settingExtraName, 101);
					startActivity(intentSetting);
					return true;
				default:
					return super.onOptionsItemSelected(menuItem);
			}
		} catch (Exception exception) {
			this.reporter.reportError(logTagTab, action, exception);

			return true;
		}
		
		try {
			action = "6";
			String extraName = this.prefs.getString2(42);
			// The extra value 1 is stored under a key read from ConfigStrings, and the service
			// start follows the same O-or-later split as in MainFragment.
			Intent     intentNotification = new Intent(this.context, ServiceNotification.class);
			intentNotification.putExtra(extraName, 1);

			if (AppUtils.isOreoOrLater()) {
				action = "6.1";
				this.context.startForegroundService(intentNotification);
			} else {
				action = "6.2";
				this.context.startService(intentNotification);
			}

			action = "6.3";
			this.reporter.showSnackbar(getString(R.string.main_all_notification_disable), 1);
			
		} catch (Exception exception) {
			this.reporter.reportError(logTagTab, action, exception);
		}
		
		return true;
	}
}
