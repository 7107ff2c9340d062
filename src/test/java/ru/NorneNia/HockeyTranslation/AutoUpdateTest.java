/*
 * Drives the update icon on the day list and on a game's translation screen, checking after each
 * tap the stored setting, the icon tint and the snackbar. assertReloads first turns updating off,
 * appends a line to the site data and confirms that the list keeps its count. It then turns
 * updating on and expects one more item at once and another after the next interval. Each test
 * sets the interval to 1 so that these waits end quickly. The last test checks that a paused
 * translation screen does not reload until it is resumed.
 */
package ru.NorneNia.HockeyTranslation;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;

import ru.NorneNia.HockeyTranslation.activities.ActivityMain;
import ru.NorneNia.HockeyTranslation.activities.ActivityNoNavigation;
import ru.NorneNia.HockeyTranslation.notifications.NotificationStore;

import static org.junit.Assert.assertEquals;

/** The update icon toggles auto-update, which reloads at once and then every interval. */
public class AutoUpdateTest extends AppTest {

    private void toggle(Activity activity, View root, boolean on) throws Exception {
        AppCompatImageView update = root.findViewById(R.id.enabled_update);
        update.performClick();
        assertEquals(on, new NotificationStore(app).isUpdateEnabled());
        // The expected tint follows the new state: icon_enabled when on, grey_700 when off.
        int tint = ContextCompat.getColor(app, on ? R.color.icon_enabled : R.color.grey_700);
        assertEquals(tint, update.getSupportBackgroundTintList().getDefaultColor());
        String said = on ? "Автообновление включено" : "Автообновление отключено";
        Screens.waitFor("the snackbar", () -> said.equals(Screens.snackbar(activity)));
    }

    private void assertReloads(Activity activity, View root, String file, String line, int count) throws Exception {
        RecyclerView list = Screens.list(root);
        SwipeRefreshLayout spinner = root.findViewById(R.id.swipe_container);
        toggle(activity, root, false);
        // The load started at launch must finish before the file changes. Otherwise its result
        // could be taken for a reload.
        Screens.waitFor("the load under way", () -> !spinner.isRefreshing());
        append(file, line);
        // 1500 ms is longer than the 1-second interval the tests set, so a reload would have shown
        // up by now if updating were still on.
        Screens.idle(1500);
        assertEquals("no reload while off", count, list.getAdapter().getItemCount());

        toggle(activity, root, true);
        // Turning updating on reloads at once, so the count rises by one without waiting for an
        // interval.
        Screens.waitFor("the reload at once", () -> list.getAdapter().getItemCount() == count + 1);
        append(file, line);
        // Only a periodic reload can pick up this second line. On the day screen the count goes
        // from 4 to 5 at once and then to 6.
        Screens.waitFor("the next reload", () -> list.getAdapter().getItemCount() == count + 2);
    }

    @Test
    public void onTheDayScreen() throws Exception {
        // The interval is set to 1 before launch so the screen starts with it.
        new NotificationStore(app).setUpdateTime(1);
        ActivityMain activity = launch(ActivityMain.class, null);

        // Today's list shows 4 cards from the sample day file before the append.
        assertReloads(activity, today(activity), "day0.txt", "1009|Торпедо – Сибирь|<code>4:4</code>", 4);
    }

    @Test
    public void onTheTranslationScreen() throws Exception {
        new NotificationStore(app).setUpdateTime(1);
        ActivityNoNavigation screen = openGame();

        // The sample game page gives 7 records before the appended stats line.
        assertReloads(screen, screen.findViewById(R.id.fragment_win_container), "games/1001.txt",
                "event=|stats|2-й период|Броски: 20 – 15", 7);
    }

    @Test
    public void theTranslationScreenReloadsOnlyWhileShown() throws Exception {
        new NotificationStore(app).setUpdateTime(1);
        ActivityNoNavigation screen = openGame();
        View root = screen.findViewById(R.id.fragment_win_container);
        RecyclerView list = Screens.list(root);
        SwipeRefreshLayout spinner = root.findViewById(R.id.swipe_container);
        Screens.waitFor("the load under way", () -> !spinner.isRefreshing());

        // Only a pause is issued, so the screen stays created but is not in the foreground.
        controller(screen).pause();
        append("games/1001.txt", "event=|stats|2-й период|Броски: 20 – 15");
        Screens.idle(1500);
        assertEquals("no reload while left", 7, list.getAdapter().getItemCount());

        controller(screen).resume();
        Screens.waitFor("the reload on return", () -> list.getAdapter().getItemCount() == 8);
    }
}
