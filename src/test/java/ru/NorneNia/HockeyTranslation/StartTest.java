/*
 * Launches the main screen and checks its title, seven day tabs with today selected, and that
 * startup has set a CrashReporter as the default uncaught-exception handler.
 */
package ru.NorneNia.HockeyTranslation;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import ru.NorneNia.HockeyTranslation.activities.ActivityMain;
import ru.NorneNia.HockeyTranslation.notifications.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start screen. */
public class StartTest extends AppTest {

    @Test
    public void showsAppNameAndSevenDayTabsWithTodaySelected() {
        ActivityMain activity = launch(ActivityMain.class, null);

        assertEquals("Хоккейная трансляция", activity.getSupportActionBar().getTitle());
        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        assertEquals(7, tabs.getTabCount());
        long day = 86400000L;
        // Tab k for k below 6 is labelled with the date 6 − k days back: tab 0 shows six days back
        // and tab 5 one day back, while tab 6 says today.
        assertEquals(AppUtils.formatDate("dd.MM.yyyy", System.currentTimeMillis() - 6 * day), tabs.getTabAt(0).getText());
        assertEquals(AppUtils.formatDate("dd.MM.yyyy", System.currentTimeMillis() - day), tabs.getTabAt(5).getText());
        assertEquals("Сегодня", tabs.getTabAt(6).getText());
        assertEquals(6, tabs.getSelectedTabPosition());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
    }
}
