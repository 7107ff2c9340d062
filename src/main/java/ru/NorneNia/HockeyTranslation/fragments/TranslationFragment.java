package ru.NorneNia.HockeyTranslation.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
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

import org.json.JSONArray;
import org.json.JSONObject;

import ru.NorneNia.HockeyTranslation.ConfigStrings;
import ru.NorneNia.HockeyTranslation.ErrorReporter;
import ru.NorneNia.HockeyTranslation.R;
import ru.NorneNia.HockeyTranslation.adapters.TranslationAdapter;
import ru.NorneNia.HockeyTranslation.models.GameStats;
import ru.NorneNia.HockeyTranslation.notifications.AppUtils;
import ru.NorneNia.HockeyTranslation.notifications.NotificationStore;

/**
 * Shows the translation feed for the game page named in the activity extras. It tints the update
 * and notification status icons and drives periodic reloads with a Timer.
 */
public class TranslationFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
  /** Error reporter */
  private ErrorReporter logger;

  /** Resources for fragment */
  private Resources resources;

  /** Context for fragment */
  private Context context;

  /** Strings reference */
  private ConfigStrings strings;

  /** View of history list */
  private RecyclerView historyList;

  /** View title */
  private TextView titleView;

  /** Root view */
  private View rootView;

  /** Swipe layout for recycle view */
  private SwipeRefreshLayout refreshLayout;

  /** Log Prefix */
  private String logPrefix = "";

  /** Preferences */
  private NotificationStore preferences;

  /** Icon of update service state */
  private AppCompatImageView updateIcon;

  /** Icon of notification state */
  private AppCompatImageView notificationIcon;

  /** Url of the selected game page */
  private String gameUrl = "";
  private int gameId = 0;

  /** Current page title */
  private String pageTitle = "";

  private int selectedIndex = -1;

  /** Flag user opens screen */
  private boolean active = true;

  /** Timer for refresh */
  private Timer timer = null;


  /** onCreate callback for fragment */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);
  }

  /** onCreateView callback for fragment */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.rootView = inflater.inflate(R.layout.fragment_translation, null);
    this.context = rootView.getContext();

    String log = "";

    try {

      log = "1";

      // Reset on every view creation, because onDestroyView clears it while the fragment instance
      // may be reused.
      this.active = true;

      // Get strings
      this.strings = new ConfigStrings(this.context);

      this.logger = new ErrorReporter(this.context);

      this.resources = getResources();

      this.logger.setAnchorView(this.rootView);

      // Get prefix
      log = "2";
      this.logPrefix = this.strings.getString2(14);


      // Bind views
      log = "3";
      this.historyList = this.rootView.findViewById(R.id.recycler_history);
      this.titleView = this.rootView.findViewById(R.id.text_title);
      this.refreshLayout = this.rootView.findViewById(R.id.swipe_container);
      this.updateIcon = this.rootView.findViewById(R.id.enabled_update);
      this.notificationIcon = this.rootView.findViewById(R.id.enabled_notification);


      // Set events
      log = "4";
      this.refreshLayout.setOnRefreshListener(this);

      // Config refresh of table
      log = "6";
      this.refreshLayout.setColorSchemeResources(
          R.color.grey_500,
          R.color.grey_600,
          R.color.grey_700,
          R.color.grey_900
      );


      // Read start params
      log = "7";
      // Assumes the inflated view's context is the host Activity. Otherwise the cast throws and
      // the error is reported below.
      Activity activity = (Activity)this.context;

      log = "8";
      Bundle extras = activity.getIntent().getExtras();
      String param = this.strings.getString2(13);

      // gameUrl stays "" when there are no extras or no key. loadTranslations then returns an
      // empty list.
      if (extras != null)
        this.gameUrl = extras.getString(param, "");


      // Convert string code to int code
      log = "9";
      this.gameId = AppUtils.parseIdFromPath(this.gameUrl);


      // Add onclick event
      log = "10";
      this.updateIcon.setOnClickListener(this);
      this.notificationIcon.setOnClickListener(this);

    } catch (Exception e) {
      this.logger.reportError("010", log, e);
    }

    return this.rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // After this, loadTranslations returns an empty list and onPostExecute leaves the views alone.
    this.active = false;
  }

  @Override
  public void onPause() {
    super.onPause();

    // onResume starts a new timer, so the reloads stop only while the screen is away.
    if (this.timer != null) {
      this.timer.cancel();
    }
  }

  @Override
  public void onResume() {
    String log = "";
    String logTag = this.logPrefix + this.strings.getString2(7);

    try {
      log = "1";
      super.onResume();

      log = "2";
      // preferences is first assigned here. onClick and applyStatus dereference it, so they rely
      // on onResume having run.
      this.preferences = new NotificationStore(this.context);

      log = "3";
      // On resume, any old timer is replaced: periodic reloads if updates are enabled, otherwise
      // one load after 1 ms.
      applyStatus(true, true);
    } catch (Exception e) {
      this.logger.reportError(logTag, log, e);
    }
  }

  /**
   * On user click any status icon
   *
   * @param v clicked view
   */
  @Override
  public void onClick(View v) {
    String logTag = this.logPrefix + this.strings.getString2(34);
    String log = null;

    try {
      log = "1";

      // A notification toggle leaves complete false, so applyStatus only retints the icons. An
      // update toggle sets it true. shouldAction is true only when enabling, so disabling cancels
      // the timer without a new one.
      Boolean complete = false;
      boolean shouldAction = false;

      switch (v.getId()) {
        case R.id.enabled_update:
          // Update status of notifier
          log = "2.1";
          if (this.preferences.toggleUpdateEnabled()) {
            this.logger.showSnackbar(getString(R.string.setting_update_enable), 1);
            shouldAction = true;
          } else {
            this.logger.showSnackbar(getString(R.string.setting_update_disable), 1);
          }

          log = "2.2";
          complete = true;
          break;

        case R.id.enabled_notification:
          // Change state of enabled
          log = "3.1";
          if (this.preferences.toggleNotification(this.gameUrl)) {
            this.logger.showSnackbar(getString(R.string.main_notification_enable), 1);
          } else {
            this.logger.showSnackbar(getString(R.string.main_notification_disable), 1);
          }

          log = "3.2";
          break;

        default:
          return;
      }

      applyStatus(complete, shouldAction);
    } catch (Exception e) {
      this.logger.reportError(logTag, log, e);
    }
  }

  /** Show status of start services */
  @SuppressLint("RestrictedApi")
  private void applyStatus(Boolean complete, boolean shouldAction) {
    String log = "";
    String logTag = this.logPrefix + this.strings.getString2(25);

    try {
      // Get state of enabled
      log = "2";
      boolean update = this.preferences.isUpdateEnabled();

      log = "3";
      int time = this.preferences.getUpdateTime();


      // Set status of update
      log = "5";
      int update_color = update ? R.color.icon_enabled : R.color.grey_700;

      log = "6";
      this.updateIcon.setSupportBackgroundTintList(ContextCompat.getColorStateList(this.context, update_color));


      // Set status of enabled
      log = "7";
      boolean notification = this.preferences.hasNotification(this.gameUrl);

      // Set status of enabled
      int notification_color = notification ? R.color.icon_enabled : R.color.grey_700;

      log = "8";
      this.notificationIcon.setSupportBackgroundTintList(ContextCompat.getColorStateList(this.context, notification_color));


      // Timer is changed only when requested
      if (!complete) {
        return;
      }


      // Stop timer if exists
      log = "9";
      // The old timer is cancelled first so two timers never reload at the same time. Calling
      // cancel again on an already cancelled Timer has no effect.
      if (this.timer != null) {
        this.timer.cancel();
      }


      if (shouldAction) {
        log = "10";
        // A cancelled Timer rejects new tasks, so a new one is created each time.
        this.timer = new Timer();

        // Create task for timer
        RefreshTimerTask refreshTimerTask = new RefreshTimerTask();


        // Add task to timer
        log = "11";
        if (update) {
          // Starts after 1 ms and repeats every time*1000 ms: a time of 30 reloads every 30000 ms.
          this.timer.schedule(refreshTimerTask, 1, time * 1000);
        } else {
          // With updates disabled, the page loads once and is not repeated.
          this.timer.schedule(refreshTimerTask, 1);
        }
      }
    } catch (Exception e) {
      this.logger.reportError(logTag, log, e);
    }
  }


  /** Class for callback for schedule time */
  class RefreshTimerTask extends TimerTask {
    @Override
    public void run() {
      // post a runnable to the handler
      Handler handler = new Handler(context.getMainLooper());
      handler.post(new Runnable() {
        @Override
        public void run() {
          reload();
        }
      });
    }
  }


  /** Reload data to recycler list */
  private void reload() {
    String log = "";
    String logTag = this.logPrefix + this.strings.getString2(8);

    try {
      log = "1";
      if (AppUtils.isNetworkAvailable(this.context)) {

        log = "2";
        // A new task is needed every time, because an AsyncTask instance can execute only once.
        new LoadTranslationTask().execute();

      } else {
        log = "3";
        // No load will clear the spinner in this branch, so it is stopped here.
        this.refreshLayout.setRefreshing(false);

        log = "4";
        this.logger.showSnackbar(this.context.getResources().getString(R.string.err_internet_not), 0);
      }
    } catch (Exception e) {
      this.logger.reportError(logTag, log, e);
    }
  }

  /** Load data to recycler list */
  private List<GameStats> loadTranslations() {
    String log = "";
    String logTag = this.logPrefix + this.strings.getString2(6);

    // Result list
    List<GameStats> result = new ArrayList<>();

    try {
      // Check screen state and game
      log = "1";
      log = "1.1";
      if (!this.active || !AppUtils.isValidString(this.gameUrl)) {
        return result;
      }

      // Fetch translation data
      log = "3";
      JSONObject notification = this.preferences.fetchNotification(this.gameUrl, 2, 1, "", 0);


      try {
        // Page title
        this.pageTitle = "";
        if (notification.has("page_title")) {
          // The trailing newline separates the page title from the total title appended below.
          this.pageTitle = notification.getString("page_title") + "\n";
        }
      } catch (Exception e) {
        // A failure reading the page title returns an empty list. A failure in the next block
        // keeps the items already parsed.
        log = "4";
        this.logger.reportError(logTag, log, e);
        return result;
      }


      try {
        // Total title
        log = "5";
        String title = "";
        if (notification.has("total_title")) {
          title = notification.getString("total_title");
        }

        this.pageTitle += title;


        // Parse translation
        log = "6";
        if (notification.has("translation")) {
          JSONArray array = notification.getJSONArray("translation");

          log = "8";
          for (int i = 0; i < array.length(); i++) {

            log = "9";
            JSONObject json = array.getJSONObject(i);
            GameStats gameStats = new GameStats();

            log = "10";
            // Missing keys default to 0 or "".
            int icon = 0;
            if (json.has("record_icon")) {
              icon = json.getInt("record_icon");
            }
            gameStats.setIcon(icon);

            log = "11";
            int type = 0;
            if (json.has("record_type")) {
              type = json.getInt("record_type");
            }
            gameStats.setType(type);

            log = "12";
            String section = "";
            if (json.has("record_section")) {
              section = json.getString("record_section");
            }
            gameStats.setSection(section);

            log = "13";
            String description = "";
            if (json.has("record_description")) {
              description = json.getString("record_description");
            }
            gameStats.setDescription(description);

            log = "14";
            result.add(gameStats);
          }
        }

        // Place of the game
        log = "15";
        String placeGame = "";
        if (notification.has("place_game")) {
          placeGame += notification.getString("place_game");
        }

        if (AppUtils.isValidString(placeGame)) {
          log = "15.1";
          GameStats gameStats = new GameStats();
          // The place row is added last, with icon 3, only a description set, and no section or
          // type.
          gameStats.setIcon(3);
          gameStats.setDescription(placeGame);

          log = "15.2";
          result.add(gameStats);
        }
      } catch (Exception e) {
        this.logger.reportError(logTag, log, e);
      }

    } catch (Exception e) {
      this.logger.reportError(logTag, log, e);
    }


    return result;
  }

  /** Apply data to recycler list */
  private void showTranslations(List<GameStats> data) {
    String log = "";
    String logTag = this.logPrefix + this.strings.getString2(9);

    try {
      log = "1";

      // Set title of page
      if (AppUtils.isValidString(this.pageTitle)) {
        this.titleView.setText(pageTitle);
      }


      // We have data?
      if (data.size() <= 0) {
        this.logger.showSnackbar(this.context.getResources().getString(R.string.err_data_not_update), 0);
        return;
      }

      try {
        // set an adapter to the RecyclerView
        log = "2";
        // Each successful load replaces the adapter, layout manager and animator, so the list is
        // rebuilt rather than merged.
        TranslationAdapter adapter = new TranslationAdapter(this.context, data);
        adapter.reportView(this.rootView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();


        // Init recycler history view
        log = "3";
        this.historyList.setAdapter(adapter);

        log = "4";
        this.historyList.setLayoutManager(layoutManager);

        log = "5";
        this.historyList.setItemAnimator(itemAnimator);

      } catch (Exception e) {
        this.logger.reportError(logTag, log, e);
      }

    } catch (Exception e) {
      this.logger.reportError(logTag, log, e);
    }
  }


  /** Pull-to-refresh callback */
  @Override
  public void onRefresh() {
    reload();
  }


  /** Async load of data to list */
  private class LoadTranslationTask extends AsyncTask<Void, Void, List<GameStats>> {
    @Override
    protected List<GameStats> doInBackground(Void... params) {
      return loadTranslations();
    }

    @Override
    protected void onPostExecute(List<GameStats> data) {
      super.onPostExecute(data);

      // Results arriving after onDestroyView are dropped, including the spinner reset.
      if (active) {
        showTranslations(data);

        refreshLayout.setRefreshing(false);
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // Runs on the main thread before doInBackground, so the spinner shows for the whole load.
      refreshLayout.setRefreshing(true);

      // doInBackground reads the preferences field, so the store is replaced before the fetch
      // starts.
      preferences = new NotificationStore(context);
    }
  }
}
