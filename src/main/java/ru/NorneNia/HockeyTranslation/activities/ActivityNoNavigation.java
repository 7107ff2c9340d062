/*
 * Shows a secondary screen chosen by an integer mode from the launching intent. Mode 100 shows
 * TranslationFragment and mode 101 shows SettingsFragment, each with its own title and an up
 * arrow. onCreate builds the config strings and reporter, anchors the reporter to the fragment
 * container, and calls setupUi, which stores the mode in screenMode. The menu methods read that
 * field. The settings item relaunches this activity in mode 101, and the cancel item sends action
 * 1 to ServiceNotification. onDestroy sends action 2 to that service if it is running.
 */
package ru.NorneNia.HockeyTranslation.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.NorneNia.HockeyTranslation.ConfigStrings;
import ru.NorneNia.HockeyTranslation.CrashReporter;
import ru.NorneNia.HockeyTranslation.ErrorReporter;
import ru.NorneNia.HockeyTranslation.R;
import ru.NorneNia.HockeyTranslation.fragments.SettingsFragment;
import ru.NorneNia.HockeyTranslation.fragments.TranslationFragment;
import ru.NorneNia.HockeyTranslation.notifications.AppUtils;
import ru.NorneNia.HockeyTranslation.services.ServiceNotification;

public class ActivityNoNavigation extends AppCompatActivity {

    /**
     * Defaults to 0 and stays 0 when the intent has no extras. Mode 0 matches neither case in
     * setupUi, so no fragment is added, but the menu is still inflated.
     */
    private int screenMode = 0;
    private String className;
    private ConfigStrings configStrings;
    private ErrorReporter errorReporter;

    /**
     * Define UI
     */
    private void setupUi(){
        String cause = className + configStrings.getString2(3);
        String tag = "";
        try {
            tag = "1";                                                                              //Code 1
            Toolbar toolbar = findViewById(R.id.mail_toolbar);
            setSupportActionBar(toolbar);
            tag = "1.2";                                                                            //Code 1.2
            // Runs on every launch of this screen and replaces the process-wide default handler
            // for all threads with one tied to this activity instance.
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(ActivityNoNavigation.this));
            tag = "2";                                                                              //Code 2
            ActionBar ab = getSupportActionBar();
            tag = "3";                                                                              //Code 3
            Bundle bundle = getIntent().getExtras();
            // Config key 4 is also the extra name that MainCardAdapter and onOptionsItemSelected
            // write the mode under. The reader and the writers must keep using the same index.
            String key = configStrings.getString2(4);
            if (bundle != null){
                // A missing key yields 0, the same result as an intent with no extras.
                screenMode = bundle.getInt(key, 0);
            }
            tag = "4";                                                                              //Code 4
            FragmentManager fm = getSupportFragmentManager();
            // The transaction stays null unless a mode matched and the container was empty. On
            // recreation the restored fragment fills the container, so the commit below is
            // skipped.
            FragmentTransaction fragmentTransaction = null;

            tag = "5";                                                                              //Code 5
            // Both modes run the same two steps under tags 6.1 and 6.2; they differ only in the
            // title string and the fragment class.
            switch (screenMode) {
                case 100:
                    tag = "6.1";                                                                    //Code 6.1
                    if (ab != null) {
                        ab.setTitle(getString(R.string.translation_title));
                        ab.setDisplayHomeAsUpEnabled(true);
                    }
                    tag = "6.2";                                                                    //Code 6.2
                    if (fm.findFragmentById(R.id.fragment_win_container) == null){
                        TranslationFragment fragment = new TranslationFragment();
                        fragmentTransaction = fm.beginTransaction().add(R.id.fragment_win_container, fragment);
                    }
                    break;
                case 101:
                    tag = "6.1";                                                                    //Code 6.1
                    if (ab != null) {
                        ab.setTitle(getString(R.string.setting_title));
                        ab.setDisplayHomeAsUpEnabled(true);
                    }
                    tag = "6.2";                                                                    //Code 6.2
                    if (fm.findFragmentById(R.id.fragment_win_container) == null){
                        SettingsFragment fragment = new SettingsFragment();
                        fragmentTransaction = fm.beginTransaction().add(R.id.fragment_win_container, fragment);
                    }
                    break;
            }
            if (fragmentTransaction != null){
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            errorReporter.reportError(cause, tag, e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Uses the literal suffix "006" because configStrings is created only a few lines later.
        String cause = getLocalClassName() + "006";
        String tag = "";
        try {
            tag = "1";                                                                              //Code 1
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_no_navigation);
            tag = "2";                                                                              //Code 2
            configStrings = new ConfigStrings(this);
            errorReporter = new ErrorReporter(this);
            // Gives the reporter the fragment container as its anchor view. ActivityMain sets
            // none.
            errorReporter.setAnchorView(findViewById(R.id.fragment_win_container));
            className = getLocalClassName();
            tag = "3";                                                                              //Code 3
            setupUi();
        } catch (Exception e) {
            errorReporter.reportError(cause, tag, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        String cause = className + configStrings.getString2(20);
        String tag = null;
        try {
            tag = "1";                                                                              //Code 1
            // The settings screen (mode 101) inflates no menu, while every other mode, including
            // 0, gets menu_main. Returning true keeps the menu displayed even when nothing was
            // inflated.
            if (screenMode != 101){
                MenuInflater menuInflater = getMenuInflater();
                tag = "2";                                                                          //Code 2
                menuInflater.inflate(R.menu.menu_main, menu);
            }
        } catch (Exception e) {
            errorReporter.reportError(cause, tag, e);
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors ActivityMain: sends action 2 under config key 42, and only when
        // ServiceNotification is running.
        if (AppUtils.isServiceRunning(this, ServiceNotification.class)) {
            String key = configStrings.getString2(42);
            Intent intent = new Intent(ActivityNoNavigation.this, ServiceNotification.class);
            intent.putExtra(key, 2);
            //foreground service start needs API 26, else plain startService
            if (AppUtils.isOreoOrLater()) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String cause = className + configStrings.getString2(15);
        String tag = "";
        try {
            tag = "1";                                                                              //Code 1
            final int itemId = item.getItemId();
            tag = "2";                                                                              //Code 2
            String key = configStrings.getString2(4);
            switch (itemId){
                // The up arrow enabled in setupUi arrives as android.R.id.home and is handled as
                // back navigation.
                case android.R.id.home:
                    tag = "4";                                                                      //Code 4
                    onBackPressed();
                    break;
                case R.id.menu_setting:
                    tag = "5";                                                                      //Code 5
                    // Starts a new instance of this same activity in mode 101 on top of the
                    // current one. Going back returns to the screen the menu was opened from.
                    Intent intent = new Intent(ActivityNoNavigation.this, ActivityNoNavigation.class);
                    intent.putExtra(key, 101);
                    startActivity(intent);
                    break;
                case R.id.menu_cancel_notification:
                    tag = "6";                                                                      //Code 6
                    String key2 = configStrings.getString2(42);
                    Intent intent2 = new Intent(ActivityNoNavigation.this, ServiceNotification.class);
                    // Action 1 under config key 42 is sent whether or not the service is running.
                    // onDestroy, by contrast, checks first.
                    intent2.putExtra(key2, 1);
                    //foreground service start needs API 26, else plain startService
                    tag = "6.1";                                                                    //Code 6.1
                    if (AppUtils.isOreoOrLater()) {
                        startForegroundService(intent2);
                    } else {
                        tag = "6.2";                                                                //Code 6.2
                        startService(intent2);
                    }
                    tag = "6.3";                                                                    //Code 6.3
                    String answer = getString(R.string.main_all_notification_disable);
                    errorReporter.showSnackbar(answer, 1);
                    break;
            }
        } catch (Exception e) {
            errorReporter.reportError(cause, tag, e);
        }
        // Every item, handled here or not, is also passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }
}
