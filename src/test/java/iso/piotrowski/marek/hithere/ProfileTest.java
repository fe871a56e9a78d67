/*
 * Robolectric tests of the user profile screen opened from the main activity's menu. Setup runs
 * StandIn.start, launches HtMainActivity with AppDriver and waits for two open-channel cards. It
 * then registers camera and crop activities and a media store provider so the app's picture
 * intents resolve, and opens the profile expecting the nick "nobody" and a loaded picture. Each
 * test clicks buttons and feeds results to the started activities through receiveResult. It then
 * checks the shown picture, the image StandIn holds, the user record in SendBirdService and the
 * activity's private preferences.
 */
package iso.piotrowski.marek.hithere;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sendbird.android.SendBirdService;
import com.sendbird.android.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import iso.piotrowski.marek.hithere.Tools.HiThereApplication;
import iso.piotrowski.marek.hithere.Tools.SbUser;
import standin.StandIn;

import java.io.File;
import java.nio.file.Files;

import static iso.piotrowski.marek.hithere.AppDriver.cards;
import static iso.piotrowski.marek.hithere.AppDriver.settle;
import static iso.piotrowski.marek.hithere.AppDriver.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Profile URL expected while no picture has been uploaded; a failed crop and a nick-only
     * submit must both leave it in place.
     */
    private static final String NOBODY_URL = "http://res.cloudinary.com/example-account/image/upload/v1478597911/HITHERE/nobody.png";
    private HtMainActivity app;
    /**
     * Shadow of the activity, used to click menu items, take the intents the app starts for a
     * result and send results back to them.
     */
    private ShadowActivity screen;
    /**
     * The app's own user object, read after each action to see the id and URL the app recorded.
     */
    private SbUser profile;

    @Before
    public void openTheProfile() throws Exception {
        StandIn.start();
        app = AppDriver.launch();
        // The profile menu is used only after the main list shows both open-channel cards, so the
        // launch has finished loading before the user is read.
        assertTrue(settle(() -> cards(app, R.id.recycler_open_channel).size() == 2));
        profile = HiThereApplication.getInstance().getSendBirdManager().getSbUser();
        // The device's camera and crop apps.
        ShadowPackageManager apps = shadowOf(app.getPackageManager());
        hostApp(apps, "camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        hostApp(apps, "crop", "com.android.camera.action.CROP", "image/*");
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);

        screen = shadowOf(app);
        screen.clickMenuItem(R.id.user_profile_settings);
        assertTrue(settle(() -> app.findViewById(R.id.user_nick) != null));
        assertEquals(app.getString(R.string.user_profile_title), title(app));
        assertEquals("nobody", nick().getText().toString());
        assertTrue(settle(() -> picture().getDrawable() != null));
    }

    /**
     * Adds an activity host.<name>/host.<name>.Main and a filter for the action with the DEFAULT
     * category, which implicit intents need in order to resolve; type is added as a data type only
     * when it is not null.
     */
    private static void hostApp(ShadowPackageManager apps, String name, String action, String type) throws Exception {
        ComponentName component = new ComponentName("host." + name, "host." + name + ".Main");
        apps.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) filter.addDataType(type);
        apps.addIntentFilterForActivity(component, filter);
    }

    /** The device's media store, as far as starting the camera asks it: scanning the photo's file. */
    public static class MediaStoreHost extends ContentProvider {
        private int scanned;

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + (++scanned)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private EditText nick() {
        return (EditText) app.findViewById(R.id.user_nick);
    }

    private ImageView picture() {
        return (ImageView) app.findViewById(R.id.user_profile_image_user_fragment);
    }

    /**
     * getPreferences opens a file named after the activity class, where the tests expect USER_ID,
     * USER_NICK and USER_PROFILE_URL.
     */
    private SharedPreferences stored() {
        return app.getPreferences(Activity.MODE_PRIVATE);
    }

    @Test
    public void photoIsCroppedUploadedAndSubmittedWithTheNick() throws Exception {
        app.findViewById(R.id.add_profile_image_from_camera).performClick();
        Intent camera = screen.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // An empty RESULT_OK from the camera is enough for the app to start the crop step next.
        screen.receiveResult(camera, Activity.RESULT_OK, new Intent());
        Intent crop = screen.getNextStartedActivityForResult().intent;
        assertTrue(crop.getData().getPath().startsWith(app.getExternalCacheDir().getPath() + "/JPEG_temp_hithere_1_"));
        // A solid 256x256 bitmap returned under the "data" extra is the picture the app must show
        // and upload.
        Bitmap cropped = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.MAGENTA);
        screen.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        assertEquals(cropped, ((BitmapDrawable) picture().getDrawable()).getBitmap());
        String publicId = "HITHERE/profile_image_" + profile.getUserId();
        // The upload finishes in the background; the URL must start with StandIn.ADDRESS and
        // follow YOUR_CLOUD_NAME/image/upload/v<digits>/<publicId>.jpg, e.g. version v5 for user
        // u1 ends .../v5/HITHERE/profile_image_u1.jpg.
        assertTrue(settle(() -> profile.getProfilUrl().startsWith(StandIn.ADDRESS)));
        assertTrue(profile.getProfilUrl().matches(StandIn.ADDRESS + "/YOUR_CLOUD_NAME/image/upload/v\\d+/" + publicId + "\\.jpg"));
        File saved = new File(app.getExternalCacheDir(), "profile_image_" + profile.getUserId() + ".jpg");
        // The copy saved in the external cache must hold exactly the bytes StandIn received under
        // the public id.
        assertArrayEquals(Files.readAllBytes(saved.toPath()), StandIn.image(publicId));

        nick().setText("Marek");
        app.findViewById(R.id.user_submit_action).performClick();
        // The drawer's nick follows 2 s after the service takes the update, which it does at once.
        TextView drawerNick = (TextView) app.findViewById(R.id.nick_name_drawer);
        // 1800 ms is under the 2 s delay, so even after background work ends the drawer must still
        // show the old nick.
        AppDriver.wait(1800);
        AppDriver.finishBackgroundTasks();
        assertEquals("nobody", drawerNick.getText().toString());
        assertTrue(settle(() -> "Marek".equals(drawerNick.getText().toString())));
        assertTrue(settle(() -> "HiThere".equals(title(app))));
        User user = SendBirdService.getUser(profile.getUserId());
        assertTrue(settle(() -> "Marek".equals(user.getNickname())));
        // The service, the app's user object and the preferences must all agree on the id, the
        // nick and the uploaded URL.
        assertEquals(profile.getProfilUrl(), user.getProfileUrl());
        assertEquals(profile.getUserId(), stored().getString("USER_ID", null));
        assertEquals("Marek", stored().getString("USER_NICK", null));
        assertEquals(profile.getProfilUrl(), stored().getString("USER_PROFILE_URL", null));

        // A fresh launch must reuse the stored USER_ID and, with the profile already set, show no
        // change_profile prompt.
        HtMainActivity next = AppDriver.launch();
        assertTrue(settle(() -> cards(next, R.id.recycler_open_channel).size() == 2));
        assertEquals(profile.getUserId(), HiThereApplication.getInstance().getSendBirdManager().getLoggedUser().getUserId());
        assertNull(AppDriver.find(next, next.getString(R.string.change_profile)));
    }

    /**
     * Clicks the gallery button and expects a chooser wrapping ACTION_GET_CONTENT in EXTRA_INTENT.
     * It answers with a media URI and returns the crop intent, which must crop that same URI.
     */
    private Intent cropOfAGalleryPicture() {
        app.findViewById(R.id.add_profile_image_from_gallery).performClick();
        Intent gallery = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        screen.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(chosen));
        Intent crop = screen.getNextStartedActivityForResult().intent;
        assertEquals(chosen, crop.getData());
        return crop;
    }

    @Test
    public void failedCropOrNoCroppedPictureUploadsNothingAndCancelChangesNothing() throws Exception {
        // A cancelled crop shows a toast and still leaves a bitmap in the picture view.
        screen.receiveResult(cropOfAGalleryPicture(), Activity.RESULT_CANCELED, new Intent());
        assertEquals("Cropping failed", ShadowToast.getTextOfLatestToast());
        assertNotNull(((BitmapDrawable) picture().getDrawable()).getBitmap());
        // A crop app that returns its output's address but no picture.
        Intent crop = cropOfAGalleryPicture();
        // Only EXTRA_OUTPUT is sent back, copied from the crop request, with no "data" bitmap.
        screen.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, (Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        // After background work the URL is unchanged and StandIn holds no image under the user's
        // public id.
        AppDriver.finishBackgroundTasks();
        assertEquals(NOBODY_URL, profile.getProfilUrl());
        assertNull(StandIn.image("HITHERE/profile_image_" + profile.getUserId()));

        nick().setText("Changed");
        app.findViewById(R.id.user_cancel_action).performClick();
        assertTrue(settle(() -> "HiThere".equals(title(app))));
        // 2500 ms is past the 2 s delay used after a submit, so a nick sent by cancel would
        // already have reached the service.
        AppDriver.wait(2500);
        assertEquals("nobody", SendBirdService.getUser(profile.getUserId()).getNickname());
        assertFalse(stored().contains("USER_NICK"));
    }

    @Test
    public void submitWithoutAPictureKeepsTheDefaultPicture() throws Exception {
        nick().setText("Ann");
        app.findViewById(R.id.user_submit_action).performClick();
        User user = SendBirdService.getUser(profile.getUserId());
        assertTrue(settle(() -> "Ann".equals(user.getNickname())));
        assertEquals(NOBODY_URL, user.getProfileUrl());
        assertEquals(NOBODY_URL, stored().getString("USER_PROFILE_URL", null));
    }
}
