/*
 * Base class for the Robolectric tests. Before each test it starts StandIns, copies the sample
 * site tree into a per-test temporary folder and points MatchSite.data at that copy, empties the
 * mail boxes and installs the app's package. Subclasses start screens and services through launch
 * and startService, which record their controllers so closeApp can end them after the test. today,
 * tapCard and openGame chain these helpers to reach a game's translation screen, and append edits
 * the copied data so that a later load sees the new lines.
 */
package ru.NorneNia.HockeyTranslation;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import ru.NorneNia.HockeyTranslation.activities.ActivityMain;
import ru.NorneNia.HockeyTranslation.activities.ActivityNoNavigation;
import standin.MatchSite;
import standin.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test runs the app against the stand-ins, with a copy of the sample data that it may change,
 * and the package installed with its certificate. What it started is closed afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public abstract class AppTest {

    /**
     * JUnit creates this folder fresh for each test and deletes it afterwards, so edits made
     * through append never reach the next test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;
    protected Path site;
    /**
     * Controllers are kept in launch order, and closeApp walks them in that order to end each
     * screen's lifecycle.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        StandIns.start();
        site = folder.getRoot().toPath();
        Path sample = StandIns.DIR.resolve("site");
        // Files.walk yields a directory before its contents, so createDirectories always runs
        // before any file is copied into it.
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Relativizing against sample and resolving under site mirrors the tree:
                // sample/games/1001.txt becomes site/games/1001.txt. The relative part is passed
                // as a string.
                Path copy = site.resolve(sample.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy);
                else Files.copy(file, copy);
            }
        }
        // This must be set before any screen loads, so the app reads this test's copy and not the
        // shared sample.
        MatchSite.data = site;
        // Without this, mail received during an earlier test would be counted by the
        // received-message checks in ReportsTest.
        StandIns.mail.purgeEmailFromAllMailboxes();
        app = RuntimeEnvironment.getApplication();
        StandIns.install(app);
    }

    @After
    public void closeApp() {
        for (ActivityController<?> controller : activities) {
            try {
                // Each screen is paused, stopped and destroyed in that order. A screen the test
                // has already taken part of the way may throw here, and that is swallowed so the
                // remaining controllers still close.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        for (ServiceController<?> controller : services) controller.destroy();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup drives create, start and resume, so the returned screen is already resumed and its
        // views are laid out.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** The controller that runs a launched screen's lifecycle. */
    protected ActivityController<?> controller(Activity activity) {
        // This compares by identity, so it throws for any activity not started through launch,
        // such as one built directly with Robolectric.
        for (ActivityController<?> controller : activities) if (controller.get() == activity) return controller;
        throw new IllegalArgumentException("not launched");
    }

    protected <T extends Service> T startService(Class<T> type, Intent intent) {
        // The command is delivered with flags 0 and start id 1, as for a first start; tests that
        // send further commands use ids 2, 3 and so on.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    protected View today(ActivityMain activity) throws Exception {
        return Screens.today(activity);
    }

    /** Taps a card of a day list and returns the intent that it started. */
    protected Intent tapCard(View day, int position) {
        Screens.list(day).getChildAt(position).findViewById(R.id.translation_card_view).performClick();
        // The shadow removes the intent it returns, so each tap's intent can be read only once. If
        // the click started nothing, the result is null.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens the first game's translation from today's list, once its records are shown. */
    protected ActivityNoNavigation openGame() throws Exception {
        // The main screen is launched and today's list loaded, then the first card is tapped and
        // its intent is used to launch ActivityNoNavigation.
        ActivityNoNavigation screen = launch(ActivityNoNavigation.class, tapCard(today(launch(ActivityMain.class, null)), 0));
        View root = screen.findViewById(R.id.fragment_win_container);
        // Records arrive asynchronously, so waiting for at least one list child makes the returned
        // screen ready for assertions.
        Screens.waitFor("the translation", () -> Screens.list(root).getChildCount() > 0);
        return screen;
    }

    /** Adds a line to a file of the stand-in's data. */
    protected void append(String file, String line) throws Exception {
        // APPEND needs the file to exist already. The trailing newline makes each appended line a
        // record of its own.
        Files.write(site.resolve(file), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }
}
