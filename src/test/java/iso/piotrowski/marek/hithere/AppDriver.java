package iso.piotrowski.marek.hithere;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sendbird.android.GroupChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import iso.piotrowski.marek.hithere.Tools.HiThereApplication;
import iso.piotrowski.marek.hithere.Tools.Tools;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its users do under Robolectric (the host): HtMainActivity from the manifest's
 * launcher intent, and reads what the screens show. Used by the tests and by HiThereStart.
 */
public class AppDriver {
    /** The players that the app made for its message sounds, one per sound played. */
    public static List<ShadowMediaPlayer> players = new ArrayList<>();
    private static HtMainActivity activity;

    public static HtMainActivity launch() throws Exception {
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The host knows the sound's media, so MediaPlayer.create(...) gives a player.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends HtMainActivity> activity =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(HtMainActivity.class);
        AppDriver.activity = Robolectric.buildActivity(activity, launcher).setup().get();
        return AppDriver.activity;
    }

    /** Lets the main looper, frames and background tasks run until the condition holds (at most 10 s). */
    public static boolean settle(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            // The host draws no frames; drawing runs the drawer's slide and the swiped card's motion.
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            if (condition.call()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** Lets the app's background tasks (downloads, uploads) end and hand over their results. */
    public static void finishBackgroundTasks() throws Exception {
        // The tasks run one after another: this marker runs once those before it have ended.
        boolean[] ended = {false};
        AsyncTask.SERIAL_EXECUTOR.execute(() -> ended[0] = true);
        assertTrue(settle(() -> ended[0]));
        wait(0);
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

    /** A group channel of these users, made through the SDK as another member would. */
    public static GroupChannel groupChannel(String name, String... userIds) {
        GroupChannel[] created = new GroupChannel[1];
        GroupChannel.createChannelWithUserIds(Arrays.asList(userIds), false, name, "", null, (channel, e) -> created[0] = channel);
        shadowOf(getMainLooper()).idle();
        return created[0];
    }

    /**
     * Scrolling reuses one card of the list for position a, whose picture is still downloading,
     * then for b, whose picture is at hand, then for a again before its picture is there: the card
     * keeps b's picture when a's download ends late, and shows none of b's once it holds a again.
     */
    public static void reuseCard(RecyclerView list, int pictureId, int a, int b, String pictureUrlOfB) throws Exception {
        HiThereApplication cache = HiThereApplication.getInstance();
        cache.clearLoadedBitmap();
        Bitmap pictureOfB = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        cache.addLoadedBitmap(Tools.getFileName(pictureUrlOfB), pictureOfB);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder card = adapter.createViewHolder(list, adapter.getItemViewType(a));
        ImageView picture = (ImageView) card.itemView.findViewById(pictureId);
        adapter.bindViewHolder(card, a);
        adapter.bindViewHolder(card, b);
        finishBackgroundTasks();
        assertSame(pictureOfB, ((BitmapDrawable) picture.getDrawable()).getBitmap());
        cache.clearLoadedBitmap();
        adapter.bindViewHolder(card, a);
        assertNull(picture.getDrawable());
    }

    /** The user's pull on the channel list. */
    public static void pullToRefresh(HtMainActivity activity) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_refresh_layout))).onRefresh();
    }

    /** A finger swiping the card to the left, across most of the list's width. */
    public static void swipeLeft(View card) {
        RecyclerView list = (RecyclerView) card.getParent();
        float x = card.getRight() - 10, y = card.getTop() + card.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, x - step * card.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x - card.getWidth(), y, 0));
    }

    /** The toolbar's navigation button: the drawer toggle or the back arrow. */
    public static void navigationButton(HtMainActivity activity) {
        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
    }

    public static String title(HtMainActivity activity) {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }
}
