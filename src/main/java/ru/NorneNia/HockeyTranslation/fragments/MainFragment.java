/*
 * Shows one day's hockey game list, scraped from a web page, in a swipe-to-refresh list. A Timer
 * task posts to the main thread, which calls startRefresh. When the network is up, LoadTask
 * fetches and parses the page off the main thread through loadItems, then hands the result to
 * showItems on the main thread. loadItems also starts the notification service when any listed
 * game has a stored notification. scheduleRefresh runs on resume, on swipe and from the update
 * button; it cancels any running timer and then either repeats the refresh every configured number
 * of seconds or runs it once. The active flag, cleared in onDestroyView, keeps a late result away
 * from the views.
 */
package ru.NorneNia.HockeyTranslation.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ru.NorneNia.HockeyTranslation.ConfigStrings;
import ru.NorneNia.HockeyTranslation.ErrorReporter;
import ru.NorneNia.HockeyTranslation.R;
import ru.NorneNia.HockeyTranslation.adapters.MainCardAdapter;
import ru.NorneNia.HockeyTranslation.models.GameInfo;
import ru.NorneNia.HockeyTranslation.notifications.AppUtils;
import ru.NorneNia.HockeyTranslation.notifications.NotificationStore;
import ru.NorneNia.HockeyTranslation.services.ServiceNotification;

public class MainFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	private Context context;
	private View rootView;

	private RecyclerView                      historyList;
	private TextView                          titleView;
	private SwipeRefreshLayout                refreshLayout;
	private AppCompatImageView                updateButton;
	/**
	 * Replaced in onResume and again in every LoadTask.onPreExecute, so each load reads the latest
	 * stored notifications and update settings.
	 */
	private NotificationStore settings;
	private ConfigStrings     prefs;
	private ErrorReporter     reporter;

	/**
	 * Prefix joined with a per-method suffix from ConfigStrings to tag error reports.
	 */
	private String logTag    = "";
	private String pageTitle = "";
	/**
	 * Day to show, as yyyy-MM-dd, taken from the fragment arguments; it stays empty when the
	 * fragment has no arguments.
	 */
	private String date      = "";
	/**
	 * Set false in onDestroyView; after that, loadItems returns an empty list and LoadTask leaves
	 * the views alone.
	 */
	private boolean active     = true;
	/**
	 * Null until the first schedule; each scheduleRefresh cancels the previous timer before making
	 * a new one.
	 */
	private Timer           refreshTimer = null;

	/**
	 * Runs on the main thread after a load and builds a fresh adapter, layout manager and animator
	 * on every pass. An empty list leaves the previous list on screen and shows a snackbar
	 * instead. action records the last step reached, so a report of "4" means setting the adapter
	 * threw.
	 */
	private void showItems(List<GameInfo> items) {
		String action = "";
		String logTagItem = this.logTag + this.prefs.getString2(9);

		try {
			action = "1";
			// The title changes only when loadItems parsed one, so a failed fetch keeps the old
			// title.
			if (AppUtils.isValidString(this.pageTitle)) {
				titleView.setText(this.pageTitle);
			}

			action = "2";
			if (items.size() > 0) {
				MainCardAdapter adapter = new MainCardAdapter(this.context, items);

				LinearLayoutManager layoutManager  = new LinearLayoutManager(this.context);
				DefaultItemAnimator animationItems = new DefaultItemAnimator();

				action = "3";
				adapter.reportView(this.rootView);
				action = "4";
				historyList.setAdapter(adapter);
				action = "5";
				historyList.setLayoutManager(layoutManager);
				action = "6";
				historyList.setItemAnimator(animationItems);
			} else {
				this.reporter.showSnackbar(context.getResources().getString(R.string.err_data_not_update), 0);
			}
		} catch (Exception exception) {
			this.reporter.reportError(logTagItem, action, exception);
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private List<GameInfo> loadItems() {
		String action    = "";
		String logTagTag = this.logTag + this.prefs.getString2(6);

		List<GameInfo> items = new ArrayList<>();

		try {
			action = "1";
			if (this.active) {
				action = "1.2";
				String url = "https://online.khl.ru/online/" + this.date + ".html";

				action = "2";
				Document pageDocument = null;

				// A failed fetch is swallowed and leaves pageDocument null, so the call simply
				// yields no items.
				try {
					pageDocument = org.jsoup.Jsoup.connect(url).get();
				} catch (Exception exception) {
					/* ignore exception */
				}

				action = "3";
				if (pageDocument != null) {
					// Written on the background thread and read later by showItems on the main
					// thread.
					this.pageTitle = pageDocument.select("h3.page-header").get(0).text();

					action = "4";
					// Headings and game groups are paired by position: the nth heading labels the
					// nth list-group, so index advances exactly once per heading.
					org.jsoup.select.Elements sectionHeadings = pageDocument.select("div.container-fluid h4:not([class=\"list-group-item-heading\"])");
					org.jsoup.select.Elements gameGroups      = pageDocument.select("div.list-group");

					action = "5";
					int  index  = 0;
					int  followedGames       = 0;
					// Starting at "**" means the first section's name is attached to its first
					// game unless that heading's text is exactly "**".
					String lastSection = "**";

					for (Element element : sectionHeadings) {
						action = "6";
						String section = element.text();
						action = "7";
						Element gameGroup  = gameGroups.get(index);

						action = "8";
						org.jsoup.select.Elements listGames = gameGroup.select("a.list-group-item");

						action = "10";
						int games = 0;
						for (Element game : listGames) {
							action = "11";
							GameInfo gameInfo = new GameInfo();

							action = "12";
							// Only the first game of a section carries the section name, and only
							// when it differs from the previous heading. With two consecutive
							// headings both reading "Final", the second group's first game keeps
							// an empty section.
							if ((games == 0) && !lastSection.equals(section)) {
								gameInfo.setSection(section);
							}

							action = "13";
							String href = "https://online.khl.ru/online/" + game.attr("href");

							action = "14";
							String title = game.select("h4.list-group-item-heading").get(0).text();
							String detailsHtml = game.select("p.list-group-item-text").get(0).html();

							action = "15";
							// Flattens the details HTML to plain text. For example,
							// "<code>2:1</code><span class="badge">3</span>" becomes "2:1;
							// [3]", and the pause icon becomes a bracketed label.
							String details = detailsHtml
								.replace("<code>", "")
								.replace("</code>", ";   ")
								.replace("<span class=\"badge\">", "   [")
								.replace("</span>", "]")
								.replace("<i class=\"fa fa-pause-circle-o fa-fw\"></i>", "   [\u041f\u0435\u0440\u0435\u0440\u044b\u0432]");

							action = "16";
							gameInfo.setUrl(href);
							gameInfo.setTitle(title);
							gameInfo.setDetails(details);
							// A link carrying the "disabled" class becomes a disabled item.
							gameInfo.setEnabled(!game.hasClass("disabled"));

							items.add(gameInfo);

							games++;

							/* count games with active notifications */
							if (this.settings.hasNotification(href)) {
								followedGames++;
							}

							action = "16";
						}

						index++;
						lastSection = section;

						action = "17";
					}

					if (followedGames > 0) {
						/* start notification service */
						action = "19";
						Intent intentNotification = new Intent(this.context, ServiceNotification.class);
						// On Android O and later, a service started from here must go through
						// startForegroundService; older versions use startService.
						if (AppUtils.isOreoOrLater()) {
							action = "19.1";
							this.context.startForegroundService(intentNotification);
						} else {
							action = "19.2";
							this.context.startService(intentNotification);
						}
					}

					/* send a stored exception report and clear it */
					action = "20";
					// A crash text saved under this key is sent once a page has loaded, then
					// overwritten with an empty string so it is not sent again.
					SharedPreferences sharedPreferences     = this.context.getSharedPreferences("HockeyTranslationException", Context.MODE_PRIVATE);
					String                  prefsStringCrash = sharedPreferences.getString("HockeyTranslationExceptionValue", "");

					action = "21";
					if (AppUtils.isValidString(prefsStringCrash)) {
						this.reporter.sendReport(prefsStringCrash);
						action = "22";
						SharedPreferences.Editor editorShared   = sharedPreferences.edit();
						editorShared.putString("HockeyTranslationExceptionValue", "");
						editorShared.apply();
					}
				}
			}
		} catch (Exception exception) {
			this.reporter.reportError(logTagTag, action, exception);
		}

		return items;
	}

	/**
	 * onPreExecute turns on the spinner and reloads the notification store on the main thread.
	 * doInBackground calls loadItems, and onPostExecute passes the list to showItems and stops the
	 * spinner, but only while the view is still active.
	 */
	private class LoadTask extends AsyncTask<Void, Void, List<GameInfo>> {

		protected List<GameInfo> loadData(Void... voids) {
			return loadItems();
		}

		protected void showResult(List<GameInfo> items) {
			super.onPostExecute(items);

			if (active) {
				showItems(items);
				refreshLayout.setRefreshing(false);
			}
		}

		@Override
		protected List<GameInfo> doInBackground(Void... voids) {
			return loadData(voids);
		}

		@Override
		protected void onPostExecute(List<GameInfo> items) {
			showResult(items);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			refreshLayout.setRefreshing(true);
			settings = new NotificationStore(context);
		}
	}

	/**
	 * Called on the main thread from RefreshTask. Without a network, no task runs; the call stops
	 * the spinner that a swipe may have started and shows a snackbar.
	 */
	private void startRefresh() {
		String action    = "";
		String logTagTag = this.logTag + this.prefs.getString2(8);
		try {
			action = "1";
			if (AppUtils.isNetworkAvailable(this.context)) {
				action = "2";
				new LoadTask().execute();
			} else {
				action = "3";
				refreshLayout.setRefreshing(false);

				action = "4";
				this.reporter.showSnackbar(context.getResources().getString(R.string.err_internet_not), 0);
			}
		} catch (Exception exception) {
			this.reporter.reportError(logTagTag, action, exception);
		}
	}

	@Override
	public void onRefresh() {
		scheduleRefresh(true);
	}

	@Override
	public void onClick(View view) {
		String action    = "";
		String logTagTag = this.logTag + this.prefs.getString2(34);

		try {
			action = "1";
			if (view.getId() == R.id.enabled_update) {
				action = "2.1";
				boolean enabled = this.settings.toggleUpdateEnabled();
				if (enabled) {
					reporter.showSnackbar(getString(R.string.setting_update_enable), 1);
				} else {
					reporter.showSnackbar(getString(R.string.setting_update_disable), 1);
				}


				action = "2.5";
				
				scheduleRefresh(enabled);
			}
		} catch (Exception exception) {
			this.reporter.reportError(logTagTag, action, exception);
		}
	}

	@SuppressLint("RestrictedApi")
	private void scheduleRefresh(Boolean enabled) {
		String logTagTimeout = this.logTag + this.prefs.getString2(25);

		String action = "";
		try {
			action = "2";
			boolean updateEnabled = settings.isUpdateEnabled();
			action = "3";
			int time = settings.getUpdateTime();

			int bgColor;
			if (updateEnabled) {
				bgColor = R.color.icon_enabled;
			} else {
				bgColor = R.color.grey_700;
			}

			action = "6";
			updateButton.setSupportBackgroundTintList(ContextCompat.getColorStateList(context, bgColor));
			
			action = "7";
			if (this.refreshTimer != null) {
				// A cancelled Timer cannot schedule again, so a new Timer is created below.
				this.refreshTimer.cancel();
			}

			if (enabled) {
				action = "8";
				this.refreshTimer = new Timer();
				RefreshTask refreshTask = new RefreshTask();

				action = "9";
				if (updateEnabled) {
					// The stored time is multiplied by 1000 as seconds to milliseconds, in int
					// arithmetic.
					this.refreshTimer.schedule(refreshTask, 1L, time * 1000);
				} else {
					this.refreshTimer.schedule(refreshTask, 1L);
				}
			}
		} catch (Exception exception) {
			this.reporter.reportError(logTagTimeout, action, exception);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The context comes from the inflated view and is used by every later method, including
		// the background task.
		this.rootView = inflater.inflate(R.layout.fragment_main, null);
		this.context = this.rootView.getContext();

		String action = "";

		try {
			action = "1";
			this.active     = true;
			this.prefs = new ConfigStrings(this.context);
			this.reporter   = new ErrorReporter(this.context);
			this.reporter.setAnchorView(this.rootView);

			action = "2";
			this.logTag = this.prefs.getString2(5);
			String appDate = this.prefs.getString2(46);

			action = "3";
			this.historyList  = this.rootView.findViewById(R.id.recycler_history);
			this.titleView    = this.rootView.findViewById(R.id.text_title);
			this.refreshLayout = this.rootView.findViewById(R.id.swipe_container);
			this.updateButton      = this.rootView.findViewById(R.id.enabled_update);
			
			action = "4";
			this.refreshLayout.setOnRefreshListener(this);

			action = "5";
			// With arguments but no value under the key, date defaults to today formatted
			// yyyy-MM-dd.
			Bundle args = getArguments();
			if (args != null) {
				this.date = args.getString(appDate, AppUtils.formatNow("yyyy-MM-dd"));
			}

			action = "6";
			this.refreshLayout.setColorSchemeResources(R.color.grey_500, R.color.grey_600, R.color.grey_700, R.color.grey_900);

			action = "7";
			this.updateButton.setOnClickListener(this);
		} catch (Exception exception) {
			this.reporter.reportError("008", action, exception);
		}

		return this.rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		this.active = false;
	}

	@Override
	public void onPause() {
		super.onPause();

		if (this.refreshTimer != null) {
			this.refreshTimer.cancel();
		}
	}

	@Override
	public void onResume() {
		String action    = "";
		String logTagTag = this.logTag + this.prefs.getString2(7);

		try {
			action = "1";
			super.onResume();

			action = "2";
			this.settings = new NotificationStore(this.context);

			action = "3";
			scheduleRefresh(true);
		} catch (Exception exception) {
			this.reporter.reportError(logTagTag, action, exception);
		}
	}

	/**
	 * Runs on the Timer's own thread, so it posts startRefresh to the main looper;
	 * AsyncTask.execute and the view calls need the main thread.
	 */
	class RefreshTask extends TimerTask {
		@Override
		public void run() {
			Handler uiHandler = new Handler(context.getMainLooper());
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					startRefresh();
				}
			});
		}
	}
}
