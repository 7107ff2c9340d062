/*
 * Taps the bell on a card of today's list and on the translation screen. After each tap it checks
 * that the followed list in NotificationStore holds the game or not, that the bell tint and the
 * snackbar match the state, and that ServiceNotification was started.
 */
package ru.NorneNia.HockeyTranslation;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import org.junit.Test;

import ru.NorneNia.HockeyTranslation.activities.ActivityMain;
import ru.NorneNia.HockeyTranslation.activities.ActivityNoNavigation;
import ru.NorneNia.HockeyTranslation.notifications.NotificationStore;
import ru.NorneNia.HockeyTranslation.services.ServiceNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Following a game with the bell. */
public class FollowTest extends AppTest {

    private static final String GAME = "https://online.khl.ru/online/1001.html";

    private void assertToggled(Activity activity, AppCompatImageView bell, boolean followed) throws Exception {
        // The followed list is keyed by the game's page address.
        assertEquals(followed, new NotificationStore(app).hasNotification(GAME));
        int tint = ContextCompat.getColor(app, followed ? R.color.icon_enabled : R.color.grey_700);
        assertEquals(tint, bell.getSupportBackgroundTintList().getDefaultColor());
        String said = followed ? "Уведомления о матче включены" : "Уведомления о матче отключены";
        Screens.waitFor("the snackbar", () -> said.equals(Screens.snackbar(activity)));
        // Every toggle starts the monitor service. Reading the intent consumes it, so the next
        // assertToggled sees only the start caused by its own tap.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ServiceNotification.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void theBellOnACardFollowsAndUnfollowsTheGame() throws Exception {
        ActivityMain activity = launch(ActivityMain.class, null);
        // The first card is game 1001, whose page GAME names.
        View card = Screens.list(today(activity)).getChildAt(0);
        AppCompatImageView bell = card.findViewById(R.id.enabled_notification);

        bell.performClick();
        assertToggled(activity, bell, true);
        bell.performClick();
        assertToggled(activity, bell, false);
    }

    @Test
    public void theBellOnTheTranslationScreenFollowsTheGame() throws Exception {
        ActivityNoNavigation screen = openGame();
        AppCompatImageView bell = screen.findViewById(R.id.enabled_notification);
        // Each test gets fresh data, so nothing is followed before the tap.
        assertFalse(new NotificationStore(app).hasNotification(GAME));

        bell.performClick();
        assertToggled(screen, bell, true);
        // Exactly one game is followed after a single tap.
        assertTrue(new NotificationStore(app).getCount() == 1);
    }
}
