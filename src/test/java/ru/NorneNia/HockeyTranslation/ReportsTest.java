/*
 * Checks ErrorReporter and the crash handler by reading the mail received by StandIns.mail. The
 * first test sends an error report and then a user message, and checks subjects and body lines.
 * The second has no network and expects only a snackbar and no mail. The third crashes a worker
 * thread, checks the report kept in preferences and written to a file, and then checks that the
 * next day-list refresh mails it once and clears it.
 */
package ru.NorneNia.HockeyTranslation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import ru.NorneNia.HockeyTranslation.activities.ActivityMain;
import ru.NorneNia.HockeyTranslation.activities.ActivityNull;
import ru.NorneNia.HockeyTranslation.notifications.AppUtils;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Error reports and crash reports by mail. */
public class ReportsTest extends AppTest {

    private static String body(MimeMessage message) throws Exception {
        // Mail bodies come back with CRLF line ends. Converting them lets the expected strings use
        // plain \n.
        return ((String) message.getContent()).replace("\r\n", "\n");
    }

    private MimeMessage mail(int count) throws Exception {
        // The helper polls until at least count messages have arrived, then asserts exactly count
        // so that an extra mail fails the test.
        Screens.waitFor("mail", () -> StandIns.mail.getReceivedMessages().length >= count);
        MimeMessage[] received = StandIns.mail.getReceivedMessages();
        assertEquals(count, received.length);
        // A display name and angle brackets are stripped from the first recipient before the
        // address is compared.
        assertEquals("reports@example.com", received[count - 1].getAllRecipients()[0].toString().replaceAll(".*<|>", ""));
        return received[count - 1];
    }

    @Test
    public void reportErrorAndSendReportMailTheReport() throws Exception {
        ErrorReporter reporter = new ErrorReporter(app);
        reporter.reportError("0123", "4.5", new IllegalStateException("boom"));
        MimeMessage error = mail(1);
        String today = AppUtils.formatNow("dd.MM.yyyy");
        assertEquals("Ошибка (Хоккейная трансляция " + today + ")", error.getSubject());
        String body = body(error);
        assertTrue(body, body.startsWith("Хоккейная трансляция.\nДата: " + today));
        // The two arguments appear in the body joined by '#' ("0123#4.5"), after the version lines
        // and before the stack trace.
        assertTrue(body, body.contains("Версия приложения: 1.0 (выпуск декабря 2026)\nКод версии: 1\nВерсия Android: 15 (SDK 35)\n"
                + "Описание ошибки:\n0123#4.5\n\nСтек вызовов:\njava.lang.IllegalStateException: boom"));

        reporter.sendReport("Отзыв пользователя");
        MimeMessage text = mail(2);
        assertEquals("Сообщение (Хоккейная трансляция " + today + ")", text.getSubject());
        // A plain message has no error description, so the body ends with the text right after the
        // Android version line.
        assertTrue(body(text).endsWith("(SDK 35)\nОтзыв пользователя"));
    }

    @Test
    public void withoutNetworkTheReportIsNotSentAndTheScreenSaysSo() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityNull activity = launch(ActivityNull.class, null);
        ErrorReporter reporter = new ErrorReporter(activity);
        // The snackbar needs a view to attach to, so the activity's content view is passed in.
        reporter.setAnchorView(activity.findViewById(android.R.id.content));

        reporter.reportError("0123", "1", new IllegalStateException("boom"));
        Screens.waitFor("the snackbar", () -> "Нет подключения к интернету".equals(Screens.snackbar(activity)));
        // This gives any send already under way time to arrive, so the zero count is meaningful.
        Screens.idle(1000);
        assertEquals(0, StandIns.mail.getReceivedMessages().length);
    }

    @Test
    public void aCrashIsStoredHandedOnAndMailedOnceAfterTheNextLoad() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // The handler is set before the launch, so the handler in place when the worker crashes
        // has this one to pass the exception on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        ActivityMain activity = launch(ActivityMain.class, null);
        SwipeRefreshLayout.OnRefreshListener day = (SwipeRefreshLayout.OnRefreshListener) Screens.dayTab(activity, 6);
        today(activity);

        Thread crashing = new Thread(() -> { throw new IllegalStateException("crash on a worker"); });
        crashing.start();
        // join makes sure the crash handling has finished before the stored report is checked.
        crashing.join();
        assertEquals("crash on a worker", handedOn.get(0).getMessage());
        // The crash report is kept under this preferences file and key until it is mailed.
        String stored = app.getSharedPreferences("HockeyTranslationException", 0).getString("HockeyTranslationExceptionValue", "");
        assertTrue(stored, stored.startsWith("Необработанная ошибка:\njava.lang.IllegalStateException: crash on a worker"));
        // The per-test folder holds only this crash's file, so files[0] is that report.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/files").listFiles();
        assertEquals(stored, new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));

        // The refresh that follows a crash mails the stored report as the end of the message body.
        day.onRefresh();
        assertTrue(body(mail(1)).endsWith(stored.replace("\r\n", "\n")));
        Screens.waitFor("the report cleared", () -> app.getSharedPreferences("HockeyTranslationException", 0)
                .getString("HockeyTranslationExceptionValue", "").isEmpty());
        // The report was cleared, so a second refresh sends nothing and the count stays at 1.
        day.onRefresh();
        Screens.idle(2000);
        assertEquals(1, StandIns.mail.getReceivedMessages().length);
    }
}
