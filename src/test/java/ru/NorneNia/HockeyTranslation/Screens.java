package ru.NorneNia.HockeyTranslation;

import android.app.Activity;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Reads what a screen shows, and waits for the app's background work. */
public final class Screens {

    /** Runs the main looper (and the app's timers and tasks) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Runs the main looper (and the app's timers and tasks) for a while. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) waitFor("a while", () -> true);
    }

    /** Today's tab of the start screen, once its games are shown. */
    public static View today(FragmentActivity activity) throws InterruptedException {
        Fragment day = dayTab(activity, 6);
        waitFor("today's games", () -> list(day.getView()).getChildCount() > 0);
        return day.getView();
    }

    /** The day tab at a position (6 is today) of the tabs screen. */
    public static Fragment dayTab(FragmentActivity activity, int position) {
        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_win_container);
        return tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":" + position);
    }

    public static RecyclerView list(View root) {
        return root.findViewById(R.id.recycler_history);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** One line a card: heading (if shown) | title | details, and "disabled" in that colour. */
    public static List<String> cards(View root) {
        RecyclerView list = list(root);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View header = row.findViewById(R.id.translation_header);
            String line = header.getVisibility() == View.VISIBLE ? text(row, R.id.translation_header) + " | " : "";
            line += text(row, R.id.translation_title) + " | " + text(row, R.id.translation_time);
            CardView card = row.findViewById(R.id.translation_card_view);
            if (card.getCardBackgroundColor().getDefaultColor() == themeColor(row, R.attr.colorDisabled)) line += " | disabled";
            cards.add(line);
        }
        return cards;
    }

    public static int themeColor(View view, int attr) {
        TypedValue value = new TypedValue();
        view.getContext().getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The text of the snackbar shown in the activity, or null. */
    public static String snackbar(Activity activity) {
        View view = find(activity.getWindow().getDecorView(), R.id.snackbar_text);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static View find(View view, int id) {
        View found = null;
        if (view.getId() == id) found = view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = find(((ViewGroup) view).getChildAt(i), id);
                if (child != null) found = child;
            }
        }
        return found;
    }
}
