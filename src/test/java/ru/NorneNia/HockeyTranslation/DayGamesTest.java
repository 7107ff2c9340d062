/*
 * Checks what today's tab of the main screen shows for the sample data. It also checks what the
 * tab shows when the day file holds no games, is missing, or there is no network: a snackbar and
 * no adapter on the list. The last test appends a game and calls the fragment's refresh listener
 * directly, as a pull gesture would.
 */
package ru.NorneNia.HockeyTranslation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import ru.NorneNia.HockeyTranslation.activities.ActivityMain;
import ru.NorneNia.HockeyTranslation.notifications.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The games of a day. */
public class DayGamesTest extends AppTest {

    @Test
    public void todayShowsTitleAndCardsUnderTheirHeadings() throws Exception {
        ActivityMain activity = launch(ActivityMain.class, null);
        View today = today(activity);

        // The title carries the current date, so the expected text is built with the same
        // formatNow call rather than fixed.
        assertEquals("Матчи " + AppUtils.formatNow("dd.MM.yyyy"),
                Screens.text(today, R.id.text_title));
        // These are the four games of the day file in file order. A conference heading appears
        // only on the first card of its section.
        assertEquals(Arrays.asList(
                "Конференция «Запад» | СКА – ЦСКА | 2:1;      [2 период]",
                "Динамо М – Спартак | 0:0;      [Перерыв]",
                "Конференция «Восток» | Авангард – Металлург Мг | 1:3;      [3 период]",
                "Салават Юлаев – Ак Барс | 19:30;    | disabled"), Screens.cards(today));
    }

    private void assertDataNotUpdated() throws Exception {
        ActivityMain activity = launch(ActivityMain.class, null);
        Screens.waitFor("the snackbar", () -> "Данные не обновлены".equals(Screens.snackbar(activity)));
        // Tab 6 is the day read from day0.txt, as the refresh test below shows. A null adapter
        // means no list was bound.
        assertEquals(null, Screens.list(Screens.dayTab(activity, 6).getView()).getAdapter());
    }

    @Test
    public void aDayWithNoGamesSaysDataNotUpdated() throws Exception {
        // A file holding only a heading line has a section but no games.
        Files.write(site.resolve("day0.txt"), "== Запад\n".getBytes(StandardCharsets.UTF_8));
        assertDataNotUpdated();
    }

    @Test
    public void aFailedLoadSaysDataNotUpdated() throws Exception {
        Files.delete(site.resolve("day0.txt"));
        assertDataNotUpdated();
    }

    @Test
    public void noNetworkSaysNoInternet() throws Exception {
        // With no active network info, the app sees no connection and does not load.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityMain activity = launch(ActivityMain.class, null);

        Screens.waitFor("the snackbar", () -> "Нет подключения к интернету".equals(Screens.snackbar(activity)));
        assertEquals(null, Screens.list(Screens.dayTab(activity, 6).getView()).getAdapter());
    }

    @Test
    public void pullToRefreshShowsAGameAddedSince() throws Exception {
        ActivityMain activity = launch(ActivityMain.class, null);
        Fragment today = Screens.dayTab(activity, 6);
        today(activity);
        // One more game in the day file should raise the card count from 4 to 5.
        append("day0.txt", "1005|Торпедо – Сибирь|<code>4:4</code>");

        ((SwipeRefreshLayout.OnRefreshListener) today).onRefresh();
        Screens.waitFor("the new game", () -> Screens.list(today.getView()).getAdapter().getItemCount() == 5);
    }
}
