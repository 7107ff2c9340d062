/*
 * Checks the rules the jobs rely on by calling NotificationStore and AppUtils directly rather than
 * through screens. It covers how fetchNotification turns a game page into a title, id, url, index
 * and typed records, in plain text or HTML and in either order. It also covers how the followed
 * list toggles and merges entries, the defaults that missing settings take, how a day file with a
 * repeated heading is shown, and how AppUtils parses ids and rejects the text "null".
 */
package ru.NorneNia.HockeyTranslation;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import ru.NorneNia.HockeyTranslation.activities.ActivityMain;
import ru.NorneNia.HockeyTranslation.activities.ActivityNull;
import ru.NorneNia.HockeyTranslation.notifications.AppUtils;
import ru.NorneNia.HockeyTranslation.notifications.NotificationStore;
import ru.NorneNia.HockeyTranslation.services.ServiceNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules that the jobs rest on: reading a game page, the followed list, the day list. */
public class RulesTest extends AppTest {

    private static final String GAME = "https://online.khl.ru/online/1001.html";

    private static String record(JSONArray records, int i, String key) throws Exception {
        return records.getJSONObject(i).getString(key);
    }

    @Test
    public void aGamePageIsReadInPageOrderOrReversedAsPlainTextOrHtml() throws Exception {
        // The appended stats event, with bold HTML in it, is the newest record. The first fetch
        // lists it first.
        append("games/1001.txt", "event=|stats|Перерыв|Броски: 20 – 15|Вбрасывания: <b>12</b> – 9");
        NotificationStore store = new NotificationStore(launch(ActivityNull.class, null));

        // With arguments 1, 1 the records come back as plain text with the newest first. The last
        // argument, 7, comes back unchanged as notification_index.
        JSONObject plain = store.fetchNotification(GAME, 1, 1, "t", 7);
        assertEquals("СКА – ЦСКА", plain.getString("page_title_mimi"));
        assertEquals(1001, plain.getInt("notification_id"));
        assertEquals(GAME, plain.getString("notification_url"));
        assertEquals(7, plain.getInt("notification_index"));
        JSONArray records = plain.getJSONArray("translation");
        // Plain text strips the tags and puts each stats item on its own line.
        assertEquals("Броски: 20 – 15\nВбрасывания: 12 – 9", record(records, 0, "record_description"));
        // Each record kind maps to a type, icon and label: stats to 0, 2; time to 1, 1; mark to 2,
        // 3.
        assertEquals(Arrays.asList("0", "2", "[Статистика]"),
                Arrays.asList(record(records, 0, "record_type"), record(records, 0, "record_icon"), record(records, 0, "record_icon_text")));
        assertEquals(Arrays.asList("1", "1", "[Время]"),
                Arrays.asList(record(records, 1, "record_type"), record(records, 1, "record_icon"), record(records, 1, "record_icon_text")));
        assertEquals(Arrays.asList("2", "3", "[Метка]"),
                Arrays.asList(record(records, 3, "record_type"), record(records, 3, "record_icon"), record(records, 3, "record_icon_text")));

        // With arguments 2, 2 the records are in page order, so the match start comes first and
        // the appended stats is at index 6. Its items are joined with <br>, and bold is wrapped in
        // a colored font tag.
        JSONArray html = store.fetchNotification(GAME, 2, 2, "", 0).getJSONArray("translation");
        assertEquals("Начало матча", record(html, 0, "record_description"));
        assertEquals("Броски: 20 – 15<br>Вбрасывания: <font color=\"#212121\"><b>12</b></font> – 9", record(html, 6, "record_description"));

        // A page with no data gives an empty object rather than an exception.
        assertEquals(0, store.fetchNotification("https://online.khl.ru/online/9999.html", 1, 1, "", 0).length());
    }

    @Test
    public void theFollowedListKeepsEachGameOnceWithItsLastTextAndIndex() throws Exception {
        NotificationStore store = new NotificationStore(app);
        // An address without a numeric id reports true but adds nothing to the list.
        assertTrue(store.toggleNotification("https://online.khl.ru/online/live.html"));
        assertEquals(0, store.getCount());

        assertTrue(store.toggleNotification(GAME));
        store.updateNotification(1001, "first", 4);
        // A second update to the same id replaces the text in the one entry. An index of 0 leaves
        // the stored 4 in place.
        store.updateNotification(1001, "second", 0);
        JSONArray fetched = new NotificationStore(app).getNotifications();
        assertEquals(1, fetched.length());
        assertEquals("second", fetched.getJSONObject(0).getString("notification_text"));
        assertEquals(4, fetched.getJSONObject(0).getInt("notification_index"));

        // Toggling a followed game removes it and returns false.
        assertFalse(store.toggleNotification(GAME));
        assertEquals(0, new NotificationStore(app).getCount());
    }

    @Test
    public void missingSettingsReadAsTheirDefaultsAndAreStored() {
        NotificationStore store = new NotificationStore(app);
        // Reading missing settings yields update on, an interval of 30 and all-in-one on, and
        // writes these values into the stored settings.
        assertTrue(store.isUpdateEnabled());
        assertEquals(30, store.getUpdateTime());
        assertTrue(store.isEventAllInOne());
        JSONObject saved = AppUtils.loadSettings(app);
        assertTrue(saved.has("setting_update") && saved.has("setting_update_time"));
        // Toggling from the default true returns the new state, false.
        assertFalse(new NotificationStore(app).toggleUpdateEnabled());
    }

    @Test
    public void aRepeatedHeadingAddsNoSectionAndAFollowedGameStartsTheMonitor() throws Exception {
        // Both games sit under the same heading, so the second heading must not start a new
        // section.
        Files.write(site.resolve("day0.txt"), ("== Запад\n1001|СКА – ЦСКА|<code>2:1</code>\n"
                + "== Запад\n1002|Динамо М – Спартак|<code>0:0</code>\n").getBytes(StandardCharsets.UTF_8));
        new NotificationStore(app).toggleNotification("https://online.khl.ru/online/1002.html");
        // The services started by the toggle are cleared, so the next one read is the start caused
        // by loading the day list.
        shadowOf(app).clearStartedServices();
        View today = today(launch(ActivityMain.class, null));

        // Only the first card carries the heading, and both cards end with empty status text.
        assertEquals(Arrays.asList("Запад | СКА – ЦСКА | 2:1;   ", "Динамо М – Спартак | 0:0;   "), Screens.cards(today));
        assertEquals(ServiceNotification.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void datesIdsAndStringsFollowTheirRules() {
        long time = 1765900000000L;
        assertEquals(AppUtils.formatDate("dd.MM.yyyy", time), AppUtils.formatDate("HH:mm", time));
        // The id is read from the digits of the file name. A bare number with no directory part,
        // or null, gives 0.
        assertEquals(42, AppUtils.parseIdFromPath("files/42.json"));
        assertEquals(0, AppUtils.parseIdFromPath("42"));
        assertEquals(0, AppUtils.parseIdFromPath(null));
        // The literal text "null" counts as not valid.
        assertFalse(AppUtils.isValidString("null"));
    }
}
