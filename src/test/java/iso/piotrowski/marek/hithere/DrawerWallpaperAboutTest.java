/*
 * Covers the drawer's user list and its search, the wallpaper picker and the about screen. Before
 * each launch the setup adds a user half, who has the default nick but bob's picture, and stores a
 * profile under the id zoe in the activity's preferences, so the app starts as zoe. The drawer
 * then settles on four users: alice, bob, carol and half, who shows as "nobody". Everything is
 * read from the screen through AppDriver, or from the service and the stored preferences.
 */
package iso.piotrowski.marek.hithere;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.sendbird.android.SendBirdService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import iso.piotrowski.marek.hithere.Tools.AboutFragment;
import standin.StandIn;

import java.util.Arrays;

import static iso.piotrowski.marek.hithere.AppDriver.cards;
import static iso.piotrowski.marek.hithere.AppDriver.settle;
import static iso.piotrowski.marek.hithere.AppDriver.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerWallpaperAboutTest {
    private static final int USERS = R.id.users_list_recycler_view;
    private HtMainActivity app;

    @Before
    public void launch() throws Exception {
        StandIn.start();
        // Changed only the picture: stays listed, unlike the seeded "nobody" with the default picture.
        SendBirdService.addUser("half", "nobody", SendBirdService.getUser("bob").getProfileUrl());
        // The logged user, an edited profile stored by an earlier run, is left out of its own drawer.
        RuntimeEnvironment.getApplication().getSharedPreferences("HtMainActivity", Activity.MODE_PRIVATE).edit()
                .putString("USER_ID", "zoe").putString("USER_NICK", "Zoe").putString("USER_PROFILE_URL", "").commit();
        // Launched only after the preferences are written, so the app reads zoe's profile at
        // start.
        app = AppDriver.launch();
        assertTrue(settle(() -> cards(app, USERS).size() == 4));
    }

    /**
     * The stored nick reaches the service at login. Every laid-out user card must get a picture.
     * Search matches nicks case-insensitively by substring: "aR" finds only Carol, through the
     * "ar" in "Carol", and an empty search brings back all four users.
     */
    @Test
    public void drawerListsOtherEditedUsersWithPicturesAndSearchFiltersByNick() throws Exception {
        assertEquals("Zoe", SendBirdService.getUser("zoe").getNickname());
        assertEquals(Arrays.asList("Alice", "Bob", "Carol", "nobody"), cards(app, USERS));
        RecyclerView users = (RecyclerView) app.findViewById(USERS);
        // Pictures load in the background, so the test waits until each laid-out card holds one.
        assertTrue(settle(() -> {
            for (int i = 0; i < users.getChildCount(); i++) {
                if (((ImageView) users.getChildAt(i).findViewById(R.id.user_profile_image_card_view_drawer)).getDrawable() == null) return false;
            }
            return true;
        }));

        EditText search = (EditText) app.findViewById(R.id.search_user_edit);
        search.setText("aR");
        app.findViewById(R.id.search_user_button).performClick();
        assertTrue(settle(() -> cards(app, USERS).equals(Arrays.asList("Carol"))));
        search.setText("");
        app.findViewById(R.id.search_user_button).performClick();
        assertTrue(settle(() -> cards(app, USERS).size() == 4));

        // With no filter, cards 0 and 1 are Alice and Bob, and bob's picture is the one cached as
        // at hand.
        AppDriver.reuseCard(users, R.id.user_profile_image_card_view_drawer, 0, 1, SendBirdService.getUser("bob").getProfileUrl());
    }

    /**
     * The wallpaper menu item shows a two-column grid of eight cards. Tapping the third card sets
     * tapetax03 as the main background and stores its id under WALLPAPER_IMAGE_KEY, and a new
     * launch restores it.
     */
    @Test
    public void pickedWallpaperIsShownStoredAndRestoredAtTheNextLaunch() throws Exception {
        shadowOf(app).clickMenuItem(R.id.wallpaper_settings);
        assertTrue(settle(() -> app.findViewById(R.id.wallpaper_recycler_view) != null));
        assertEquals(app.getString(R.string.wallpapers_title), title(app));
        RecyclerView grid = (RecyclerView) app.findViewById(R.id.wallpaper_recycler_view);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(8, grid.getAdapter().getItemCount());
        // Waits until at least three cards are laid out, so that child 2 exists.
        assertTrue(settle(() -> grid.getChildCount() > 2));
        ImageView third = (ImageView) grid.getChildAt(2).findViewById(R.id.wallpaper_image_card_view);
        // The grid card shows tapetax03s, while tapping it sets tapetax03 as the background.
        assertEquals(R.drawable.tapetax03s, shadowOf(third.getDrawable()).getCreatedFromResId());

        grid.getChildAt(2).performClick();
        assertTrue(settle(() -> "HiThere".equals(title(app))));
        assertEquals(R.drawable.tapetax03, background(app));
        // Read from the activity's own preferences, with 0 as the value when the key is absent.
        assertEquals(R.drawable.tapetax03, app.getPreferences(Activity.MODE_PRIVATE).getInt("WALLPAPER_IMAGE_KEY", 0));
        // A second launch in the same test must read back the stored id.
        assertEquals(R.drawable.tapetax03, background(AppDriver.launch()));
    }

    /**
     * The drawable resource that the main content area's background was created from.
     */
    private static int background(HtMainActivity activity) {
        return shadowOf(activity.findViewById(R.id.content_ht_main).getBackground()).getCreatedFromResId();
    }

    /**
     * The about menu item puts AboutFragment in the main container with the about title. Clicking
     * the LinkedIn text starts an ACTION_VIEW intent for the profile address.
     */
    @Test
    public void aboutScreenSendsTheLinkedInProfileToTheBrowser() throws Exception {
        shadowOf(app).clickMenuItem(R.id.about_application);
        assertTrue(settle(() -> app.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof AboutFragment));
        assertEquals(app.getString(R.string.about), title(app));
        View linkedIn = AppDriver.find(app, app.getString(R.string.linkedin));
        linkedIn.performClick();
        // Robolectric records started activities instead of starting them, so the next one is the
        // intent sent by the click.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse("https://www.linkedin.com/in/example-user"), sent.getData());
    }
}
