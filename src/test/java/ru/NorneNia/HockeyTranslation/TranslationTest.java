/*
 * Covers a game's screen in three tests: opening an enabled card through openGame, tapping a
 * disabled card on today's tab, and the menu actions on an opened game. The first test reads the
 * title block, the newest event, a card in the disabled colour and the place row at the end of the
 * list. The last test checks that cancelling starts ServiceNotification, that settings opens, and
 * that up finishes the screen.
 */
package ru.NorneNia.HockeyTranslation;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import ru.NorneNia.HockeyTranslation.activities.ActivityMain;
import ru.NorneNia.HockeyTranslation.activities.ActivityNoNavigation;
import ru.NorneNia.HockeyTranslation.fragments.TranslationFragment;
import ru.NorneNia.HockeyTranslation.services.ServiceNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A game's translation. */
public class TranslationTest extends AppTest {

    @Test
    public void anEnabledCardOpensTheGameWithItsRecordsAndPlace() throws Exception {
        ActivityNoNavigation screen = openGame();

        assertEquals("Трансляция", screen.getSupportActionBar().getTitle());
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_win_container) instanceof TranslationFragment);
        View root = screen.findViewById(R.id.fragment_win_container);
        assertEquals("Регулярный чемпионат: СКА – ЦСКА\nСКА – ЦСКА\n2:1 (1:0, 1:1)", Screens.text(root, R.id.text_title));

        RecyclerView list = Screens.list(root);
        // The adapter holds seven rows, with the newest event first at child 0; the last row, at
        // position 6, is the place row read below.
        assertEquals(7, list.getAdapter().getItemCount());
        View newest = list.getChildAt(0);
        assertEquals("2-й период, 38:02", Screens.text(newest, R.id.translation_title));
        Spanned value = (Spanned) ((TextView) newest.findViewById(R.id.translation_value)).getText();
        assertEquals("Гол! Морозов — 2:1", value.toString());
        // Exactly one StyleSpan means that one part of the event text carries a style.
        assertEquals(1, value.getSpans(0, value.length(), StyleSpan.class).length);
        assertEquals(Screens.themeColor(newest, R.attr.colorSuccess),
                ((CardView) newest.findViewById(R.id.translation_card_view)).getCardBackgroundColor().getDefaultColor());
        // getCreatedFromResId tells which drawable resource the icon background was made from.
        assertEquals(R.drawable.icon_time, shadowOf(newest.findViewById(R.id.icon_preview).getBackground()).getCreatedFromResId());
        View penalty = list.getChildAt(2);
        assertEquals(Screens.themeColor(penalty, R.attr.colorDisabled),
                ((CardView) penalty.findViewById(R.id.translation_card_view)).getCardBackgroundColor().getDefaultColor());

        // Only rows that are laid out are children of the list, so the test scrolls and runs the
        // looper until position 6 has a view holder.
        list.scrollToPosition(6);
        Screens.waitFor("the place row", () -> list.findViewHolderForAdapterPosition(6) != null);
        View place = list.findViewHolderForAdapterPosition(6).itemView;
        assertEquals("Санкт-Петербург, СКА Арена Зрителей: 18 000", Screens.text(place, R.id.translation_value));
        assertEquals(R.drawable.icon_pencil, shadowOf(place.findViewById(R.id.icon_preview).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aDisabledCardSaysTranslationDisabled() throws Exception {
        ActivityMain activity = launch(ActivityMain.class, null);

        // The test expects tapCard to give null for the card at index 3, with a snackbar instead;
        // the snackbar appears only after looper work, hence the wait.
        assertNull(tapCard(today(activity), 3));
        Screens.waitFor("the snackbar", () -> "Трансляция этого матча недоступна".equals(Screens.snackbar(activity)));
    }

    @Test
    public void theMenuCancelsAllAndOpensSettingsAndUpGoesBack() throws Exception {
        ActivityNoNavigation screen = openGame();
        // Services started while opening the game are cleared, so the next started service read
        // below is the one the cancel action starts.
        shadowOf(app).clearStartedServices();

        shadowOf(screen).clickMenuItem(R.id.menu_cancel_notification);
        Screens.waitFor("the snackbar", () -> "Все уведомления отключены".equals(Screens.snackbar(screen)));
        assertEquals(ServiceNotification.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        shadowOf(screen).clickMenuItem(R.id.menu_setting);
        Intent settings = shadowOf(app).getNextStartedActivity();
        // Settings open in the same ActivityNoNavigation class that shows the game, so only the
        // class name is checked.
        assertEquals(ActivityNoNavigation.class.getName(), settings.getComponent().getClassName());
        // The up button must finish this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
