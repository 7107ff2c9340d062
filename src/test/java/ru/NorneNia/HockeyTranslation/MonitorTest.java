/*
 * Runs ServiceNotification against the page data of game 1001. follow sets the store's mode and
 * interval, toggles the game as the bell does, and starts the service with the intent that toggle
 * sent. The tests then wait for the posted notification text and for the service to store that
 * text, which keeps the same text from being posted again. addGoal7 appends a new event so a later
 * check has something new. Other tests cover the screen-on broadcast, the cancel menu item, the
 * notification's actions, tapping a posted notification, and the check scheduled when a screen
 * goes away while the service runs.
 */
package ru.NorneNia.HockeyTranslation;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import ru.NorneNia.HockeyTranslation.activities.ActivityMain;
import ru.NorneNia.HockeyTranslation.activities.ActivityNoNavigation;
import ru.NorneNia.HockeyTranslation.notifications.AppUtils;
import ru.NorneNia.HockeyTranslation.notifications.NotificationStore;
import ru.NorneNia.HockeyTranslation.services.ServiceNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The match monitor, opening a mention, and the service's commands. */
public class MonitorTest extends AppTest {

    private static final String GAME = "https://online.khl.ru/online/1001.html";
    private static final String PENALTY = "[Метка] 2-й период, 24:10   Удаление: Смирнов, 2 мин.";
    private static final String GOAL5 = "[Время] 2-й период, 31:45   Гол! Иванов (Петров) — 1:1";
    private static final String GOAL6 = "[Время] 2-й период, 38:02   Гол! Морозов — 2:1";
    private static final String GOAL7 = "[Время] 3-й период, 45:00   Гол! Панарин — 3:1";
    /**
     * All-in-one text joins events with blank lines. The first post is expected to hold these
     * three events in this order.
     */
    private static final String THREE = PENALTY + "\n\n" + GOAL5 + "\n\n" + GOAL6;

    private NotificationManager notifications;

    @Before
    public void notifications() {
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Follows the game as the bell does and starts the service with the intent that it sent. */
    private ServiceNotification follow(boolean allInOne, int seconds) {
        NotificationStore store = new NotificationStore(app);
        store.setEventAllInOne(allInOne);
        store.setUpdateTime(seconds);
        store.toggleNotification(GAME);
        // toggleNotification leaves a started-service intent in the shadow. Passing it on runs the
        // service with the same extras the app sends.
        return startService(ServiceNotification.class, shadowOf(app).getNextStartedService());
    }

    private String text(int id) {
        Notification notification = shadowOf(notifications).getNotification(id);
        // This returns null while nothing is posted under that id, so waits can poll before the
        // first post.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The text stored for the followed game, which the service writes after it posts. */
    private String stored() {
        // Only the first entry of the stored followed list is read, since each test here follows a
        // single game.
        JSONObject game = AppUtils.loadSettings(app).optJSONArray("notification_list").optJSONObject(0);
        return game == null ? null : game.optString("notification_text", null);
    }

    /** Waits for the notification and then for its text to be stored, so it is not shown again. */
    private void waitForText(int id, String text) throws Exception {
        Screens.waitFor("notification " + id, () -> text.equals(text(id)));
        // The second wait makes sure the service has stored its text, so a later check compares
        // against it and does not repost.
        Screens.waitFor("the stored text", () -> text.equals(stored()));
    }

    private void addGoal7() throws Exception {
        append("games/1001.txt", "event=success|time|3-й период, 45:00|<b>Гол!</b> Панарин — 3:1");
    }

    private void waitForGoal7() throws Exception {
        // Once goal 7 is added, the all-in-one text holds the last three events: goals 5, 6 and 7.
        // The penalty drops out.
        waitForText(1001, GOAL5 + "\n\n" + GOAL6 + "\n\n" + GOAL7);
    }

    /** A followed game checked once with a long interval, then a new event on the site. */
    private ServiceNotification checkedOnceThenGoal7() throws Exception {
        // With a 60-second interval the service makes no second check during the test, so any new
        // post must come from the trigger under test.
        ServiceNotification service = follow(true, 60);
        waitForText(1001, THREE);
        addGoal7();
        return service;
    }

    private Intent lastStartedService() {
        Intent last = null;
        // The loop drains the queue and keeps only the last intent. Earlier starts are discarded,
        // so a later call sees only newer ones.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) last = next;
        return last;
    }

    @Test
    public void allInOneModePostsTheLastThreeEventsOnceAndThenWhatIsNew() throws Exception {
        ServiceNotification service = follow(true, 1);
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        // The foreground notification must be ongoing and carry the update action at index 0 and
        // the cancel action at index 1. A later test relies on this order.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Обновить", ongoing.actions[0].title);
        assertEquals("Отменить", ongoing.actions[1].title);

        waitForText(1001, THREE);
        assertEquals("СКА – ЦСКА [СКА – ЦСКА\n2:1 (1:0, 1:1)]",
                shadowOf(notifications).getNotification(1001).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The posted notification is cancelled by hand. 2.5 s spans more than two 1-second checks,
        // and since the stored text is unchanged, nothing is posted again.
        notifications.cancel(1001);
        Screens.idle(2500);
        assertNull("shown again", text(1001));

        addGoal7();
        waitForGoal7();
    }

    @Test
    public void oneByOneModePostsEachEventAfterTheLastShown() throws Exception {
        follow(false, 1);
        // The first check posts only the latest event, under id 10015, and nothing under 10014.
        // Goal 7 then comes under the next id, 10016.
        waitForText(10015, GOAL6);
        assertNull(text(10014));

        addGoal7();
        waitForText(10016, GOAL7);
    }

    @Test
    public void screenOnReArmsTheCheck() throws Exception {
        checkedOnceThenGoal7();

        // The long interval leaves this broadcast as the only thing that can make the service
        // check again in time.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitForGoal7();
    }

    @Test
    public void withNothingFollowedItStopsItself() {
        // Without extras and with an empty followed list, the service has nothing to watch.
        ServiceNotification service = startService(ServiceNotification.class, new Intent(app, ServiceNotification.class));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void tappingAMentionOpensTheGame() throws Exception {
        follow(true, 1);
        Screens.waitFor("the mention", () -> text(1001) != null);

        Intent intent = shadowOf(shadowOf(notifications).getNotification(1001).contentIntent).getSavedIntent();
        ActivityNoNavigation screen = launch(ActivityNoNavigation.class, intent);
        View root = screen.findViewById(R.id.fragment_win_container);
        Screens.waitFor("the translation", () -> Screens.text(root, R.id.text_title).startsWith("Регулярный чемпионат: СКА – ЦСКА"));
    }

    @Test
    public void theCancelItemClearsTheListAndStopsTheService() throws Exception {
        ServiceNotification service = follow(true, 60);
        waitForText(1001, THREE);
        ActivityMain main = launch(ActivityMain.class, null);
        today(main);
        // This drains the services started by launching the main screen, so afterwards the menu
        // item's intent is the last one queued.
        lastStartedService();

        shadowOf(main).clickMenuItem(R.id.menu_cancel_notification);
        Screens.waitFor("the snackbar", () -> "Все уведомления отключены".equals(Screens.snackbar(main)));
        // Robolectric does not deliver the started intent to the running service, so the test
        // hands it over as start id 2.
        service.onStartCommand(lastStartedService(), 0, 2);
        assertEquals(0, new NotificationStore(app).getCount());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theNotificationsUpdateActionChecksAgainAndCancelStops() throws Exception {
        ServiceNotification service = checkedOnceThenGoal7();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();

        // The saved intents of the update and cancel actions are fed in as start ids 2 and 3, in
        // that order.
        service.onStartCommand(shadowOf(ongoing.actions[0].actionIntent).getSavedIntent(), 0, 2);
        waitForGoal7();
        service.onStartCommand(shadowOf(ongoing.actions[1].actionIntent).getSavedIntent(), 0, 3);
        assertEquals(0, new NotificationStore(app).getCount());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void leavingAScreenWhileTheServiceRunsSchedulesACheck() throws Exception {
        ServiceNotification service = checkedOnceThenGoal7();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ServiceNotification.class);
        // Reporting the service as running lets the app find it when the screen below is
        // destroyed.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        // This screen is built directly rather than through launch, because it is destroyed here
        // and closeApp must not run its lifecycle again.
        Robolectric.buildActivity(ActivityMain.class).setup().pause().stop().destroy();
        service.onStartCommand(lastStartedService(), 0, 2);
        waitForGoal7();
    }
}
