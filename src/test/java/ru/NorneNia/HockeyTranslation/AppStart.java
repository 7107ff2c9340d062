package ru.NorneNia.HockeyTranslation;

import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.NorneNia.HockeyTranslation.activities.ActivityMain;
import standin.StandIns;

/**
 * The app's start here (README): starts the stand-ins, installs the app's certificate as an
 * installer would, launches ActivityMain under Robolectric, lets today's tab load and prints
 * what the screen shows. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        StandIns.start();
        StandIns.install(RuntimeEnvironment.getApplication());
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        View today = Screens.today(activity);

        View root = activity.getWindow().getDecorView();
        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        TabLayout tabs = root.findViewById(R.id.main_tabs);
        StringBuilder line = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            line.append(i == tabs.getSelectedTabPosition() ? " [" : " ").append(tabs.getTabAt(i).getText())
                    .append(i == tabs.getSelectedTabPosition() ? "]" : "");
        }
        System.out.println(line);
        System.out.println("Page: " + Screens.text(today, R.id.text_title));
        for (String card : Screens.cards(today)) System.out.println("Card: " + card);
    }
}
