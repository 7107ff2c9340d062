/*
 * Opens settings from the main screen's menu, then works each control in turn and checks both what
 * the screen shows and what NotificationStore reports afterwards. The switch hides and shows the
 * interval block, the seek bar sets the update interval, and the two radio buttons set
 * isEventAllInOne. Each store check builds a new NotificationStore after the change rather than
 * keeping one from before it.
 */
package ru.NorneNia.HockeyTranslation;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;

import ru.NorneNia.HockeyTranslation.activities.ActivityMain;
import ru.NorneNia.HockeyTranslation.activities.ActivityNoNavigation;
import ru.NorneNia.HockeyTranslation.notifications.NotificationStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, opened from the menu; every change is saved. */
public class SettingsTest extends AppTest {

    @Test
    public void theMenuOpensSettingsWhereEachChangeIsSaved() throws Exception {
        ActivityMain main = launch(ActivityMain.class, null);
        shadowOf(main).clickMenuItem(R.id.menu_setting);
        // Robolectric only records the intent passed to startActivity, so the test launches the
        // settings screen from that intent itself; getNextStartedActivity also removes the intent
        // from the record.
        ActivityNoNavigation screen = launch(ActivityNoNavigation.class, shadowOf(app).getNextStartedActivity());
        assertEquals("Настройки", screen.getSupportActionBar().getTitle());

        Switch update = screen.findViewById(R.id.switch_update);
        View block = screen.findViewById(R.id.block_update);
        SeekBar interval = screen.findViewById(R.id.update_value);
        assertTrue(update.isChecked());
        assertEquals(View.VISIBLE, block.getVisibility());
        // The defaults pair progress 20 with 30 s, and the check below pairs progress 0 with 10 s,
        // so the shown seconds run 10 above the progress.
        assertEquals("Интервал обновления: 30 с", Screens.text(screen.getWindow().getDecorView(), R.id.update_text));
        assertEquals(20, interval.getProgress());

        // Clicking twice checks both directions and leaves updates on, as they started.
        update.performClick();
        assertEquals(View.GONE, block.getVisibility());
        assertFalse(new NotificationStore(app).isUpdateEnabled());
        update.performClick();
        assertEquals(View.VISIBLE, block.getVisibility());
        assertTrue(new NotificationStore(app).isUpdateEnabled());

        interval.setProgress(0);
        assertEquals("Интервал обновления: 10 с", Screens.text(screen.getWindow().getDecorView(), R.id.update_text));
        assertEquals(10, new NotificationStore(app).getUpdateTime());

        RadioButton allInOne = screen.findViewById(R.id.event_all_in_one);
        RadioButton oneByOne = screen.findViewById(R.id.event_all_in_more);
        assertTrue(allInOne.isChecked());
        oneByOne.performClick();
        assertFalse(new NotificationStore(app).isEventAllInOne());
        allInOne.performClick();
        assertTrue(new NotificationStore(app).isEventAllInOne());

        TextView about = screen.findViewById(R.id.about_text);
        assertTrue(about.getText().toString().contains("Версия 1.0 (выпуск декабря 2026)"));
        URLSpan[] links = ((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class);
        assertEquals("https://online.khl.ru/online/", links[0].getURL());
    }
}
