package ru.NorneNia.HockeyTranslation.fragments;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.NorneNia.HockeyTranslation.ConfigStrings;
import ru.NorneNia.HockeyTranslation.ErrorReporter;
import ru.NorneNia.HockeyTranslation.R;
import ru.NorneNia.HockeyTranslation.notifications.AppUtils;
import ru.NorneNia.HockeyTranslation.notifications.NotificationStore;

/**
 * Settings screen for auto-update, its interval and the event mode. Every change is written to
 * NotificationStore and then saved.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
  /** Error reporter */
  private ErrorReporter logger;
  /** Resources reference */
  private Resources resources;
  /** Context reference */
  private Context context;
  /** Strings reference */
  private ConfigStrings strings;
  /** Log Prefix */
  private String logPrefix = "";

  /** Auto-update switch button */
  private Switch updateSwitch;
  /** Block with update interval settings */
  private RelativeLayout updateBlock;
  /** Text of update interval */
  private TextView updateText;
  /** Seek bar of update interval */
  private SeekBar updateSeekBar;
  /** Radio button of all-in-one events */
  private RadioButton allInOneRadio;
  /** Radio button of all-in-more events */
  private RadioButton allInMoreRadio;


  /** Default seek-bar value */
  private final int unsetValue = -1;
  /** Selected interval value */
  private int intervalValue = unsetValue;

  /** Step of seek-bar offset */
  private final int stepValue = 1;


  /** Load status flag */
  private boolean loaded = false;


  /** Interaction with preferences store */
  private NotificationStore preferences;


  /** onCreate callback for fragment */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /** onCreateView callback for fragment */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_setting, null);

    this.context = view.getContext();

    String log = "";

    try {
      log = "1";
      this.strings = new ConfigStrings(this.context);
      this.logger = new ErrorReporter(this.context);
      this.logger.setAnchorView(view);
      this.resources = this.context.getResources();

      log = "2";
      this.logPrefix = this.strings.getString2(23);

      log = "3";
      bindViews(view);
    } catch (Exception e) {
      this.logger.reportError("010", log, e);
    }

    return view;
  }

  /** Callback for view binding */
  private void bindViews(final View view) {
    String log = "1";
    // Built before the try block, so strings and logPrefix must already be set. onCreateView sets
    // them before calling this method.
    String cause = this.logPrefix + this.strings.getString2(3);

    try {
      this.updateSwitch = view.findViewById(R.id.switch_update);
      this.updateBlock = view.findViewById(R.id.block_update);

      this.updateText = view.findViewById(R.id.update_text);
      this.updateSeekBar = view.findViewById(R.id.update_value);

      this.allInOneRadio = view.findViewById(R.id.event_all_in_one);
      this.allInMoreRadio = view.findViewById(R.id.event_all_in_more);

      TextView aboutText = view.findViewById(R.id.about_text);

      // Values for about text
      log = "1.1";
      String open = AppUtils.getBoldOpenTag(this.context);
      String close = AppUtils.getBoldCloseTag();

      // Binding
      log = "2";
      this.updateSwitch.setOnCheckedChangeListener(this);
      this.allInOneRadio.setOnClickListener(this);
      this.allInMoreRadio.setOnClickListener(this);

      // Preferences
      log = "3";
      this.preferences = new NotificationStore(this.context);

      // Seek bar config
      log = "4";
      this.updateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          try {
            // Progress is offset by stepValue*10 = 10, so progress 0 gives 10 and progress 50
            // gives 60. TranslationFragment multiplies this value by 1000 to get milliseconds, so
            // it is in seconds.
            int newValue = progress + stepValue*10;
            // Repeated callbacks with the same value are skipped. The unset -1 never matches,
            // because the computed value is at least 10.
            if (intervalValue != newValue) {
              // Update currently value
              intervalValue = newValue;
              preferences.setUpdateTime(newValue);

              // Build message
              String text = String.format(resources.getString(R.string.setting_interval_update),
                  String.valueOf(newValue));

              // Show right message
              updateText.setText(text);
            }
          } catch (Exception e) {/*Ignore*/}
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {/*Not used*/}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {/*Not used*/}
      });

      // Read update switch state
      log = "5";
      this.preferences.isUpdateEnabled();

      // Load about info
      log = "6";
      String about = this.resources.getString(R.string.setting_about_text);
      String name = this.resources.getString(R.string.app_update);
      String value = "";

      // Load and validate version
      PackageInfo info = null;

      log = null;
      try {
        info = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
      } catch (Exception e) {
        this.logger.reportError(cause, "7", e);
      }

      // Set version
      if (info != null)
        value += info.versionName;

      // Set about info and enable link object
      log = "8";
      // FROM_HTML_MODE_LEGACY exists only from API 24, so older devices use the deprecated
      // one-argument overload.
      if (AppUtils.isNougatOrLater()) {
        // The placeholders in setting_about_text must follow this argument order: open tag, close
        // tag, version, app name.
        aboutText.setText(Html.fromHtml(String.format(about, open, close, value, name), Html.FROM_HTML_MODE_LEGACY));
      } else {
        //noinspection deprecation
        aboutText.setText(Html.fromHtml(String.format(about, open, close, value, name)));
      }

      // Set span-able links
      log = "7";
      // Without LinkMovementMethod, links in the HTML text are shown but cannot be tapped.
      aboutText.setMovementMethod(LinkMovementMethod.getInstance());

      // Config switch
      log = "6";
      // -1 is the initial load: it restores the switch, the interval and the radio buttons.
      applyUpdateSettings(-1);

      // Set only after the initial state is applied. If setChecked fires onCheckedChanged during
      // the load, that callback stores the value but does not reapply the settings.
      this.loaded = true;
    } catch (Exception e) {
      this.logger.reportError(cause, log, e);
    }
  }

  /** Callback for update switch button */
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    String log = "";
    String cause = this.logPrefix + this.strings.getString2(22);


    try {
      log = "1";
      switch (buttonView.getId()) {
        case R.id.switch_update:
          // Update state
          log = "2.1";
          this.preferences.setUpdateEnabled(isChecked);

          // Apply new config
          log = "2.2";
          // After loading, this calls setChecked again with the stored value. CompoundButton
          // notifies only on a real change, so this does not recurse.
          if (this.loaded) {
            applyUpdateSettings(1);
          }

          break;
      }
    } catch (Exception e) {
      this.logger.reportError(cause, log, e);
    }
  }

  /**
   * On user click any button of settings
   *
   * @param v clicked view
   */
  @Override
  public void onClick(View v) {
    String log = "";
    String cause = this.logPrefix + this.strings.getString2(34);

    try {
      log = "1";
      switch (v.getId()) {
        // All in-one button event
        case R.id.event_all_in_one:
          log = "2.1";
          // Only the all-in-one checked state is stored; there is no separate flag for
          // all-in-more.
          preferences.setEventAllInOne(this.allInOneRadio.isChecked());
          break;

        // All in-more button event
        case R.id.event_all_in_more:
          log = "3.1";
          // This stores the same flag as the all-in-one case, read from the all-in-one radio.
          preferences.setEventAllInOne(this.allInOneRadio.isChecked());
          break;

        // Clicks from any other view return here without saving.
        default:
          return;
      }

      // Restart all services with another mode
      restartUpdates();
    } catch (Exception e) {
      this.logger.reportError(cause, log, e);
    }
  }

  /** Start updater service for user values */
  private void restartUpdates() {
    String log = "1";
    String cause = this.logPrefix + this.strings.getString2(24);

    try {
      // Apply settings
      this.preferences.save();
    } catch (Exception e) {
      this.logger.reportError(cause, log, e);
    }
  }


  /** Update preferences by current config */
  private void applyUpdateSettings(int setter) {
    String log = "";
    String cause = this.logPrefix + this.strings.getString2(25);

    try {
      // Get seek-bar state
      log = "1";
      if (setter == -1 || setter == 1) {

        log = "2.1";
        boolean isUpdate = this.preferences.isUpdateEnabled();
        this.updateSwitch.setChecked(isUpdate);

        log = "2.2";
        if (isUpdate) {
          // Show update block
          log = "2.3";
          this.updateBlock.setVisibility(View.VISIBLE);
          int time = this.preferences.getUpdateTime();

          // Build message
          String text = String.format(this.resources.getString(R.string.setting_interval_update), String.valueOf(time));

          // Show right message
          log = "2.4";
          this.updateText.setText(text);
          // This is the inverse of the seek-bar offset: a time of 60 gives progress 50.
          this.updateSeekBar.setProgress(time - stepValue*10);
        } else {
          // Hide update block
          this.updateBlock.setVisibility(View.GONE);
        }
      }

      // Radio event type state
      log = "3";
      if (setter == -1) {
        // Get state of event type
        log = "3.1";
        boolean event = this.preferences.isEventAllInOne();
        log = "3.2";
        if (event) {
          this.allInOneRadio.setChecked(true);
        } else {
          this.allInMoreRadio.setChecked(true);
        }
      }

      // Restart all services with another mode
      log = "10";
      // Runs for every setter value, so each call ends with a save.
      restartUpdates();
    } catch (Exception e) {
      this.logger.reportError(cause, log, e);
    }
  }

  /** onDestroyView callback for fragment */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }
}
