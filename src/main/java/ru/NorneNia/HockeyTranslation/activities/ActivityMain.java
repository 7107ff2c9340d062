/*
 * Shows the app's main screen. onCreate inflates activity_main, creates the config string table
 * and the error reporter, and then calls setupUi. setupUi installs a CrashReporter, makes the
 * toolbar the action bar and adds a MainTabsFragment. The className, configStrings and
 * errorReporter fields must be set in onCreate before setupUi reads them. onDestroy sends action 2
 * to ServiceNotification, but only while that service is running.
 */
package ru.NorneNia.HockeyTranslation.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import ru.NorneNia.HockeyTranslation.ConfigStrings;
import ru.NorneNia.HockeyTranslation.CrashReporter;
import ru.NorneNia.HockeyTranslation.ErrorReporter;
import ru.NorneNia.HockeyTranslation.R;
import ru.NorneNia.HockeyTranslation.fragments.MainTabsFragment;
import ru.NorneNia.HockeyTranslation.notifications.AppUtils;
import ru.NorneNia.HockeyTranslation.services.ServiceNotification;

public class ActivityMain extends AppCompatActivity {

    private String className;
    private ConfigStrings configStrings;
    private ErrorReporter errorReporter;

    /**
     * Define UI
     */
    private void setupUi(){
        // The cause is className plus config string 3, so onCreate must have assigned both fields
        // first. Each tag below records how far the block got before a reported exception.
        String cause = className + configStrings.getString2(3);
        String tag = "";
        try {
            tag = "1";                                                                              //Code 1
            // Replaces the process-wide default handler for every thread, so later uncaught
            // exceptions go to a CrashReporter built with this activity.
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(ActivityMain.this));
            tag = "2";                                                                              //Code 2
            Toolbar toolbar = findViewById(R.id.mail_toolbar);
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setTitle(getString(R.string.app_name));
            }
            FragmentManager fm = getSupportFragmentManager();
            // After a configuration change, the FragmentManager restores the earlier fragment into
            // the container. A new MainTabsFragment is therefore added only when the container is
            // empty, which avoids stacking a second one.
            if (fm.findFragmentById(R.id.fragment_win_container) == null){
                MainTabsFragment fragment = new MainTabsFragment();
                fm.beginTransaction().add(R.id.fragment_win_container, fragment).commit();
            }
        } catch (Exception e) {
            errorReporter.reportError(cause, tag, e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike setupUi, this uses the literal suffix "013" because configStrings does not exist
        // yet at this point.
        String cause = getLocalClassName() + "013";
        String tag = "";
        try {
            tag = "1";                                                                              //Code 1
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            tag = "2";                                                                              //Code 2
            configStrings = new ConfigStrings(this);
            errorReporter = new ErrorReporter(this);
            className = getLocalClassName();
            tag = "3";                                                                              //Code 3
            setupUi();
        } catch (Exception e) {
            errorReporter.reportError(cause, tag, e);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The extra under config key 42 carries 2. The running check keeps a stopped service from
        // being started just to receive it.
        if (AppUtils.isServiceRunning(this, ServiceNotification.class)) {
            String key = configStrings.getString2(42);
            Intent intent = new Intent(ActivityMain.this, ServiceNotification.class);
            intent.putExtra(key, 2);
            //foreground service start needs API 26, else plain startService
            if (AppUtils.isOreoOrLater()) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }
}
