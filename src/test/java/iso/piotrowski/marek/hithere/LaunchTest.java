/*
 * Checks how the app starts. On a first launch with no stored profile, it logs in as a new user
 * with the default nick and picture. It registers the Firebase token as that user's push token,
 * shows the channel list on the first wallpaper, and offers to change the profile. When the
 * service is down at launch, it toasts a connection error and keeps retrying until the service is
 * back.
 */
package iso.piotrowski.marek.hithere;

import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sendbird.android.SendBirdService;
import com.sendbird.android.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import iso.piotrowski.marek.hithere.Channels.ChannelsFragment;
import iso.piotrowski.marek.hithere.Tools.HiThereApplication;
import iso.piotrowski.marek.hithere.Tools.SendBirdManager;
import iso.piotrowski.marek.hithere.Users.UserFragment;
import standin.StandIn;

import static iso.piotrowski.marek.hithere.AppDriver.cards;
import static iso.piotrowski.marek.hithere.AppDriver.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The user's id is taken from the manager, and the service's record for that id must carry the
     * default nick and picture.
     */
    @Test
    public void firstLaunchConnectsAsNobodyAndOffersTheProfile() throws Exception {
        StandIn.start();
        HtMainActivity app = AppDriver.launch();
        TextView drawerNick = (TextView) app.findViewById(R.id.nick_name_drawer);
        // Also waits for the drawer nick, since the profile is shown only after login.
        assertTrue(settle(() -> cards(app, R.id.recycler_open_channel).size() == 2 && drawerNick.length() > 0));

        assertEquals("HiThere", AppDriver.title(app));
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ChannelsFragment);
        assertEquals(R.drawable.tapetax01,
                shadowOf(app.findViewById(R.id.content_ht_main).getBackground()).getCreatedFromResId());

        String id = HiThereApplication.getInstance().getSendBirdManager().getSbUser().getUserId();
        User user = SendBirdService.getUser(id);
        assertEquals("nobody", user.getNickname());
        assertEquals("http://res.cloudinary.com/example-account/image/upload/v1478597911/HITHERE/nobody.png", user.getProfileUrl());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), SendBirdService.getPushToken(id));
        assertEquals("nobody", drawerNick.getText().toString());
        assertNotNull(((ImageView) app.findViewById(R.id.user_image_drawer)).getDrawable());

        // The offer is found by its text anywhere in the window, snackbars and dialogs included.
        // Its change-now action opens UserFragment after half a second of app time.
        assertNotNull(AppDriver.find(app, app.getString(R.string.change_profile)));
        AppDriver.find(app, app.getString(R.string.change_now)).performClick();
        AppDriver.wait(500);
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof UserFragment);
    }

    /**
     * The service is stopped before launch, so the first connection fails and the error toast
     * shows.
     */
    @Test
    public void unreachableServiceToastsAndRetriesEveryThreeSeconds() throws Exception {
        SendBirdService.stop();
        HtMainActivity app = AppDriver.launch();
        assertTrue(settle(() -> app.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast())));
        SendBirdManager manager = HiThereApplication.getInstance().getSendBirdManager();

        // Brings the service back without telling the app, so only the app's own retry can log in.
        // No user yet at 2.5 s but one by 3.1 s brackets the three-second retry.
        StandIn.start();
        AppDriver.wait(2500);
        assertNull(manager.getLoggedUser());
        AppDriver.wait(600);
        assertNotNull(manager.getLoggedUser());
        assertTrue(settle(() -> cards(app, R.id.recycler_open_channel).size() == 2));
    }
}
