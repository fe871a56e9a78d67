package iso.piotrowski.marek.hithere;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its users do under Robolectric (the host): HtMainActivity from the manifest's
 * launcher intent, and reads what the screens show. Used by the tests and by HiThereStart.
 */
public class AppDriver {
    /** How many times the app's message sound was played. */
    public static int sounds;

    public static HtMainActivity launch() throws Exception {
        sounds = 0;
        // The host knows the sound's media, so MediaPlayer.create(...) gives a player.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            sounds++;
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends HtMainActivity> activity =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(HtMainActivity.class);
        return Robolectric.buildActivity(activity, launcher).setup().get();
    }

    /** Lets the main looper, frames and background tasks run until the condition holds (at most 10 s). */
    public static boolean settle(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** Lets the app run the given time on its clock. */
    public static void wait(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The texts of each card in a list, joined by " | ". */
    public static List<String> cards(HtMainActivity activity, int recyclerViewId) {
        List<String> cards = new ArrayList<>();
        RecyclerView list = (RecyclerView) activity.findViewById(recyclerViewId);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            cards.add(texts(list.getChildAt(i)));
        }
        return cards;
    }

    public static View card(HtMainActivity activity, int recyclerViewId, String text) {
        RecyclerView list = (RecyclerView) activity.findViewById(recyclerViewId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no card with " + text + " in " + cards(activity, recyclerViewId));
    }

    /** The view on the screen (snackbars and dialogs included) that shows this text, or null. */
    public static View find(HtMainActivity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        List<String> texts = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) texts.add(text);
        }
        return String.join(" | ", texts);
    }

    public static String title(HtMainActivity activity) {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }
}
