/*
 * Runs the app's single screen: one container, always tagged "hi_there", starts with the channel
 * list and swaps in chat, profile, wallpaper and about fragments on the back stack. At creation it
 * installs the channel fragment and a back-stack listener that retitles the toolbar and switches
 * the drawer button, connects to SendBird with a profile read from preferences, and wires the
 * drawer. Each channel load fills or refreshes the channel fragment and then fetches, filters and
 * lists users in the drawer, where picking a user enters or creates a group channel with them.
 * Profile and wallpaper choices go to this activity's private preferences, and the SendBird
 * manager and user list are shared through the application singleton.
 */
package iso.piotrowski.marek.hithere;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sendbird.android.GroupChannel;
import com.sendbird.android.OpenChannel;
import com.sendbird.android.User;

import iso.piotrowski.marek.hithere.Channels.ChannelsAdapter;
import iso.piotrowski.marek.hithere.Channels.ChannelsFragment;
import iso.piotrowski.marek.hithere.Messages.ChatFragment;
import iso.piotrowski.marek.hithere.Tools.AboutFragment;
import iso.piotrowski.marek.hithere.Tools.DownloadImageAsyncTask;
import iso.piotrowski.marek.hithere.Tools.HiThereApplication;
import iso.piotrowski.marek.hithere.Tools.SbUser;
import iso.piotrowski.marek.hithere.Tools.SendBirdManager;
import iso.piotrowski.marek.hithere.Users.UserFragment;
import iso.piotrowski.marek.hithere.Users.UsersAdapter;
import iso.piotrowski.marek.hithere.Wallpapers.Wallpaper;
import iso.piotrowski.marek.hithere.Wallpapers.WallpaperFragment;

import java.util.ArrayList;
import java.util.List;

public class HtMainActivity extends AppCompatActivity implements SendBirdManager.ConnectionListener{

    /**
     * Created in setFragments; the channel-loaded callback set up in
     * setUpSendBirdAndUserProfileDownloadProfileImage dereferences it, so setFragments has to run
     * first in onCreate.
     */
    private ChannelsFragment channelsFragment;
    /**
     * Application singleton that carries the SendBird manager, the filtered user list and the
     * bitmap cache shared with other code.
     */
    HiThereApplication app = HiThereApplication.getInstance();

    /**
     * Key under which the downloaded profile bitmap is stored in the application's bitmap cache.
     */
    private static final String USER_PROFILE_IMAGE_KEY = "USER_PROFILE_IMAGE_KEY";
    /**
     * Preference key holding the drawable resource id of the chosen wallpaper, not the image
     * itself.
     */
    private static final String WALLPAPER_IMAGE_KEY = "WALLPAPER_IMAGE_KEY";
    /**
     * Default picture URL; a user whose nick is "nobody" and whose picture is this URL counts as
     * never having set a profile and is hidden from the drawer.
     */
    private static final String URL_NOBODY_PROFILE = "http://res.cloudinary.com/example-account/image/upload/v1478597911/HITHERE/nobody.png";
    /**
     * Listener taken from the toggle at setup so toggleDrawerUse(true) can restore drawer opening
     * after toggleDrawerUse(false) replaced it with a back-stack pop.
     */
    private View.OnClickListener originalClickListener;

    private ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ht_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The root fragment must exist before the SendBird callbacks can fire, and setDrawer must
        // create the toggle before any back-stack change calls toggleDrawerUse.
        setFragments();
        setOnBackStackListener();
        setUpSendBirdAndUserProfileDownloadProfileImage();
        setDrawer(toolbar);
        loadWallpaper();

    }

    //set wallpaper stored in preferences
    private void loadWallpaper() {
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.content_ht_main);
        // setBackground only exists from API 16, so older devices use the deprecated
        // setBackgroundDrawable with the same resource id.
        if(Build.VERSION.SDK_INT < 16){
            mainLayout.setBackgroundDrawable(getResources().getDrawable(loadWallpaperPreference()));

        }else {
            mainLayout.setBackground(getResources().getDrawable(loadWallpaperPreference()));

        }
    }

    // set toggle button which open navigation drawer and set search button functionality
    private void setDrawer(Toolbar toolbar) {
        setToggle(toolbar);

        ImageView searchUser = (ImageView) findViewById(R.id.search_user_button);
        searchUser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Filters the list stored by getUsers, not what the drawer currently shows, so
                // each search starts again from every known user.
                EditText searchEdit = (EditText) findViewById(R.id.search_user_edit);
                List<User>userList = HiThereApplication.getInstance().getUserList();
                List<User>filteredUsers = new ArrayList<User>();
                for(User user : userList){
                    String nickName = user.getNickname().toUpperCase();
                    String searchFraze = searchEdit.getText().toString().toUpperCase();

                    // Case-insensitive substring match: "an" matches "Anna" and "DAN"; an empty
                    // phrase matches everyone, which brings back the full list.
                    if(nickName.contains(searchFraze)){
                        filteredUsers.add(user);
                    }
                }
                // Swapping keeps the layout manager installed by setUserListDrawer, so this relies
                // on getUsers having filled the drawer once.
                refreshUserListDrawer(filteredUsers);
            }
        });
    }

    //set toggle button which open navigation drawer
    private void setToggle(Toolbar toolbar) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The two string ids are the accessibility descriptions announced when the drawer opens
        // and closes.
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        originalClickListener = toggle.getToolbarNavigationClickListener();

        // Makes the hamburger icon match the drawer's current open or closed state.
        toggle.syncState();

    }


    //get users from SendBird serwer
    private void  getUsers(){
        app.getSendBirdManager().getUsersList(new SendBirdManager.ListUserListener() {
            @Override
            public void onUserListLoaded(List<User> userList) {
                // Both helpers change and return the same list: first default-profile users are
                // dropped, then the logged user, and the result is kept for search and shown.
                List<User>tempUser = removeLoggedUser(removeNobodyUsers(userList));
                HiThereApplication.getInstance().setUserList(tempUser);
                setUserListDrawer(tempUser);

            }
        });
    }

    //remove loggedUser form user list
    private List<User> removeLoggedUser(List<User> userList) {
        User loggedUser = app.getSendBirdManager().getLoggedUser();
        // Only the first entry with the logged user's id is removed; the break ends the for-each
        // right after removal so its iterator is never used on the changed list.
        for(User user : userList){
            if(user.getUserId().equals(loggedUser.getUserId())){
                userList.remove(user);
                break;
            }
        }
        return userList;
    }

    //remove users who didn't change profile
    private List<User> removeNobodyUsers(List<User> userList) {
        // Matches are gathered first and removed in a second pass, because removing inside the
        // for-each would invalidate its iterator; both nick and URL must match, so a "nobody" with
        // its own picture stays.
        List<User> tempList = new ArrayList<>();
        for(User user : userList){
            if(user.getNickname().equals("nobody")
                    && user.getProfileUrl().equals(URL_NOBODY_PROFILE)){
                tempList.add(user);
            }
        }
        for(User user : tempList){
            userList.remove(user);
        }
        return userList;
    }


    //fill NavigationDrawer with user list
    private void setUserListDrawer(List<User> userList) {

        RecyclerView userRecyclerView = (RecyclerView) findViewById(R.id.users_list_recycler_view);

        // A tap on any listed user goes to createGroupChannel.
        final UsersAdapter usersAdapter = new UsersAdapter(userList, new UsersAdapter.UserSelectedListener() {
            @Override
            public void onUserSelected(User user) {
                createGroupChannel(user);
            }
        });

        userRecyclerView.setAdapter(usersAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        userRecyclerView.setLayoutManager(linearLayoutManager);
    }

    //Refresh adapter with filter from search button and search edit text
    private void refreshUserListDrawer(List<User> userList) {

        RecyclerView userRecyclerView = (RecyclerView) findViewById(R.id.users_list_recycler_view);

        final UsersAdapter usersAdapter = new UsersAdapter(userList, new UsersAdapter.UserSelectedListener() {
            @Override
            public void onUserSelected(User user) {
                createGroupChannel(user);
            }
        });

        // Passing false keeps the existing views for reuse; every new adapter still routes taps to
        // createGroupChannel.
        userRecyclerView.swapAdapter(usersAdapter, false);

    }

    //create group channel with selected user or enter existing group channel
    private void createGroupChannel(User user) {
        // The pair is the tapped user plus the logged user; findGroupChannel compares them by user
        // id.
        List<User> usersGroup = new ArrayList<>();
        usersGroup.add(user);
        usersGroup.add(app.getSendBirdManager().getLoggedUser());

        if(!isGroupChannel(usersGroup)){
            // Popping first leaves whatever fragment sits above the root before the new channel is
            // requested; the manager is then asked to reload channels from the server.
            getSupportFragmentManager().popBackStack();
            app.getSendBirdManager().createGroupChannel(usersGroup, new SendBirdManager.ChannelCreateListener() {
                @Override
                public void onChannelCreated(GroupChannel groupChannel) {
                    app.getSendBirdManager().getChannelsFromSendBird();
                }
            });
        }else{
            try {
                getSupportFragmentManager().popBackStack();
                // The found channel's index in the manager's group list is handed to enterToChat,
                // which reads the same list at that index; for example a match third in the list
                // gives index 2.
                enterToChat(ChannelsAdapter.GROUP_CHANNEL, app.getSendBirdManager().getListGroupChannels().indexOf(findGroupChannel(usersGroup)));

            }catch (Exception e){

            }
        }
        // The drawer closes on both paths, whether a channel was entered or creation was
        // requested.
        closeDrawer();
    }

    //check if this users exist in any group channel
    private boolean isGroupChannel(List<User> usersGroup){

        return findGroupChannel(usersGroup) != null;

    }

    //get group channel where mast be sam users as in usersGroup
    private GroupChannel findGroupChannel(List<User> usersGroup) {

        List<GroupChannel> listGroupChannels = app.getSendBirdManager().getListGroupChannels();
        GroupChannel foundedChannel = null;

        if(listGroupChannels != null){
            for(GroupChannel groupChannel : listGroupChannels){
                // A channel matches when every one of its members has an id in usersGroup: members
                // A and me match {A, me}, while A, B and me fail because B is absent.
                boolean channelCheck = true;
                List<User> userList = groupChannel.getMembers();
                for(User user : userList){
                    boolean userCheck = false;
                    for(User userChecking : usersGroup){
                        if(user.getUserId().equals(userChecking.getUserId()))
                            userCheck = true;
                    }
                    // One member missing from usersGroup makes the whole channel fail; members are
                    // not required to cover every user in usersGroup.
                    channelCheck = channelCheck & userCheck;
                }


                if(channelCheck){
                    // Later matches overwrite earlier ones, so the last matching channel in list
                    // order is returned, or null when the list is null or nothing matches.
                    foundedChannel = groupChannel;
                }
            }
        }
        return foundedChannel;
    }

    //close Drawer
    private void closeDrawer() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Closing is requested only when the start drawer is actually open.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    //make connection to SendBird and download user profile picture
    private void setUpSendBirdAndUserProfileDownloadProfileImage() {
        // A new manager is made on each onCreate and stored on the application, so fragments reach
        // the same instance; its errors appear as short toasts.
        app.setSendBirdManager(new SendBirdManager(this, new SendBirdManager.ErrorListener() {
            @Override
            public void onException(String errorMessage) {
                Toast.makeText(getBaseContext(),errorMessage,Toast.LENGTH_SHORT).show();

            }
        }));

        // This activity is the connection listener, so a failed connection lands in
        // onConnectionError; loadUserProfile may also show the change-profile suggestion.
        app.getSendBirdManager().connect(loadUserProfile(),this);

        app.getSendBirdManager().setChannelsListener(new SendBirdManager.ChannelsListener() {
            @Override
            public void onChannelLoaded(int countRefresh) {
                channelsFragment.setSbUserLogged(app.getSendBirdManager().getSbUser());
                // The count decides between first fill and refresh: 0 or 1 calls
                // showOpenAndGroupChannels, 2 or more calls refreshOpenAndGroupChannels.
                if(countRefresh < 2){
                    channelsFragment.showOpenAndGroupChannels(app.getSendBirdManager().getListOpenChannels(),app.getSendBirdManager().getListGroupChannels());
                }else{
                    channelsFragment.refreshOpenAndGroupChannels(app.getSendBirdManager().getListOpenChannels(),app.getSendBirdManager().getListGroupChannels());
                }



                // Users are fetched again after every channel load, so the drawer is rebuilt each
                // time.
                getUsers();
            }
        });

        //here we have stored user from database and want to show him in drawer(NavigationView)
        downloadUserProfileImage();
    }

    //Conection to SendBird Server error
    @Override
    public void onConnectionError() {
        // The handler posts on the calling thread's looper; after 3000 ms it reconnects with the
        // profile read again from preferences, and each further error schedules another attempt.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                app.getSendBirdManager().connect(loadUserProfile(),HtMainActivity.this);
            }
        },3000);
    }

    //download user profile picture from url given us by SendBird
    private void downloadUserProfileImage() {
        // An empty URL skips the download, and the drawer picture and nick keep their previous
        // values.
        if(!app.getSendBirdManager().getSbUser().getProfilUrl().equals("")){

            new DownloadImageAsyncTask(new DownloadImageAsyncTask.ImageDownloadListener() {
                @Override
                public void onImageDownloaded(Bitmap bitmap) {
                    // The bitmap is cached under the profile key before the drawer shows it.
                    HiThereApplication.getInstance().addLoadedBitmap(USER_PROFILE_IMAGE_KEY,bitmap);
                    setUserImageDrawer(bitmap);
                }
            },this).execute(app.getSendBirdManager().getSbUser().getProfilUrl());

        }
    }

    //set downloaded profile picture
    private void setUserImageDrawer(Bitmap bitmap) {
        ImageView userProfileImage = (ImageView) this.findViewById(R.id.user_image_drawer);
        TextView userNickNameDrawer = (TextView) findViewById(R.id.nick_name_drawer);
        userProfileImage.setImageBitmap(bitmap);
        // The nick label is updated only here, so it changes together with a finished image
        // download.
        userNickNameDrawer.setText(app.getSendBirdManager().getSbUser().getNick());
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only otherwise goes to the default handling, which
        // pops the back stack or leaves.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ht_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each of the three own items reports handled even when its fragment is already showing,
        // so the tap is consumed with nothing changed.
        boolean handled = true;
        int id = item.getItemId();

        if (id == R.id.user_profile_settings) {
            // Every fragment uses the same tag, so this finds whatever is in the container now;
            // opening is skipped if it is already a profile screen, which avoids stacking
            // duplicates.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("hi_there");
            if(!(fragment instanceof UserFragment)){
                changeUserProfile();
            }


        }else if(id == R.id.wallpaper_settings){
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("hi_there");

            if(!(fragment instanceof WallpaperFragment)){
                WallpaperFragment wallpaperFragment = new WallpaperFragment();
                wallpaperFragment.setWallpaperChangeListener(new WallpaperFragment.WallpaperChangeListener() {
                    @Override
                    public void onWallpaperChanged(Wallpaper wallpaper) {
                        // The wallpaper is applied at once and saved, so loadWallpaper restores it
                        // on the next start.
                        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.content_ht_main);
                        mainLayout.setBackground(getResources().getDrawable(wallpaper.getWallpaperId()));
                        saveWallpaperProfile(wallpaper);
                    }
                });

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter_fragment_v1,R.anim.leave_fragment_v1);

                fragmentTransaction.replace(R.id.main_container, wallpaperFragment,"hi_there");
                // The back-stack entry lets Back return to the previous fragment and triggers the
                // listener that sets the wallpapers title.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            }
        }else if(id == R.id.about_application){
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("hi_there");

            if(!(fragment instanceof AboutFragment)){
                AboutFragment aboutFragment =new AboutFragment();

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter_fragment_v1,R.anim.leave_fragment_v1);

                fragmentTransaction.replace(R.id.main_container, aboutFragment,"hi_there");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            }
        }
        else{
            handled = super.onOptionsItemSelected(item);

        }

        return handled;
    }


    private void changeUserProfile() {

        UserFragment userFragment = new UserFragment();
        // The editor starts from the manager's current profile.
        userFragment.setSbUser(app.getSendBirdManager().getSbUser());

        userFragment.setUserProfileListener(new UserFragment.UserProfileListener() {
            @Override
            public void onNewUserProfile(SbUser sbUser) {

                app.getSendBirdManager().updateUserProfile(sbUser, new SendBirdManager.UserProfileUpdateListener() {
                    @Override
                    public void onUserProfileUpdated() {
                        Handler handler = new Handler();
                        // After the server confirms the update, the picture is fetched again 2000
                        // ms later from the manager's profile URL.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                downloadUserProfileImage();

                            }
                        },2000);
                    }
                });

                // The profile is saved locally right away, without waiting for the server update.
                saveUserProfile(sbUser);
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter_fragment_v1,R.anim.leave_fragment_v1);
        fragmentTransaction.replace(R.id.main_container, userFragment,"hi_there");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }


    private void setFragments() {

        // The channel list is the root: it is committed without addToBackStack, so pops never
        // remove it and Back from it leaves the activity.
        channelsFragment = new ChannelsFragment();

        channelsFragment.setItemEventListener(new ChannelsAdapter.ItemEventListener() {
            @Override
            public void onChannelClicked(int typeOfChannel, int position) {
                // The type and position from the list item go straight to enterToChat.
                enterToChat(typeOfChannel,position);

            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter_fragment_v1,R.anim.leave_fragment_v1);

        fragmentTransaction.replace(R.id.main_container, channelsFragment,"hi_there");
        fragmentTransaction.commit();

    }

    //enter to chat channel
    public void enterToChat(int typeOfChannel, int position){
        // Called from channel taps and from createGroupChannel; the position indexes the manager's
        // list of the given type.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ChatFragment chatFragment = new ChatFragment();
        chatFragment.setTypeOfChannel(typeOfChannel);

        List<GroupChannel> groupChannelList = null;
        List<OpenChannel>  openChannelList = null;

        if(app.getSendBirdManager() != null){
            groupChannelList = app.getSendBirdManager().getListGroupChannels();
            openChannelList = app.getSendBirdManager().getListOpenChannels();
        }

        // Any other type, or a missing list, leaves the chat fragment without a channel.
        // position must be valid for the current list.
        switch(typeOfChannel){
            case ChannelsAdapter.OPEN_CHANNEL:
                if(openChannelList != null){
                    chatFragment.setOpenChannel(openChannelList.get(position));
                }

                break;
            case ChannelsAdapter.GROUP_CHANNEL:
                if(groupChannelList != null){
                    chatFragment.setGroupChannel(groupChannelList.get(position));

                }
                break;
        }

        fragmentTransaction.setCustomAnimations(R.anim.enter_fragment_v1,R.anim.leave_fragment_v1);

        fragmentTransaction.replace(R.id.main_container,chatFragment,"hi_there");
        // Adding to the back stack fires the listener, which disables the drawer and titles the
        // screen after the channel.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }


    //check if any fragment is active and set its properties
    private void setOnBackStackListener() {
        // Fires on every push and pop, reads the fragment now in the container through the shared
        // tag, and sets the drawer mode and title to match.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            Boolean userProfileChanged = false;
            Boolean  channelsChanged = false;

            @Override
            public void onBackStackChanged() {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("hi_there");

                // Chat, profile, wallpaper and about screens switch the drawer button to a back
                // arrow; only the channel list turns the drawer back on.
                if(fragment instanceof  ChatFragment){
                    ChatFragment chatFragment = (ChatFragment) fragment;
                    channelsChanged = true;

                    toggleDrawerUse(false);
                    switch (chatFragment.getTypeOfChannel()){
                        case ChannelsAdapter.OPEN_CHANNEL:
                            if(chatFragment.getOpenChannel() != null){
                                // Open channels are titled with their name in upper case.
                                setTitle(chatFragment.getOpenChannel().getName().toUpperCase());
                            }
                            break;
                        case ChannelsAdapter.GROUP_CHANNEL:
                            if(chatFragment.getGroupChannel() != null){
                                // The title is the other member's nick; getUserForGroupChannel
                                // returns null when the logged user is the only member, and then
                                // the title stays as it is.
                                User otherUser = getUserForGroupChannel(chatFragment.getGroupChannel());
                                if(otherUser != null) setTitle(otherUser.getNickname().toUpperCase());
                            }
                            break;
                    }
                }
                if(fragment instanceof UserFragment){
                    toggleDrawerUse(false);
                    setTitle(getString(R.string.user_profile_title));
                }

                if(fragment instanceof ChannelsFragment){
                    toggleDrawerUse(true);

                    if(channelsChanged) {
                        channelsChanged = false;
                    }
                    // Returning to the channel list restores the app name as title.
                    setTitle(getResources().getString(R.string.app_name));

                }
                if(fragment instanceof WallpaperFragment){
                    toggleDrawerUse(false);
                    setTitle(getString(R.string.wallpapers_title));

                }
                if(fragment instanceof AboutFragment){
                    toggleDrawerUse(false);
                    setTitle(getString(R.string.about));

                }
            }
        });
    }

    //get opposite user from group channel
    private User getUserForGroupChannel(GroupChannel groupChannel) {

        List<User> members = groupChannel.getMembers();

        // Example: members [me, B] loses my entry and B is returned; only the first entry with the
        // logged id is removed, then the loop stops.
        for (User user : members) {
            if (user.getUserId().equals(app.getSendBirdManager().getLoggedUser().getUserId())) {
                members.remove(user);
                break;
            }
        }

        return members.size() >= 1?members.get(0):null;

    }

    //save user profile to SharedPreferences
    private void saveUserProfile(SbUser sbUser){
        try{
            // getPreferences gives a file private to this activity; commit writes synchronously
            // before returning.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(SbUser.USER_ID,sbUser.getUserId());
            editor.putString(SbUser.USER_NICK,sbUser.getNick());
            editor.putString(SbUser.USER_PROFILE_URL,sbUser.getProfilUrl());
            editor.commit();
        }catch(Exception e){
        }
    }

    //get from SharedPreferences user information
    private SbUser loadUserProfile(){
        SbUser sbUser = new SbUser();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // Missing values fall back to the id a new SbUser already holds, the nick "nobody" and the
        // default picture URL.
        sbUser.setUserId(preferences.getString(SbUser.USER_ID,sbUser.getUserId()));
        sbUser.setNick(preferences.getString(SbUser.USER_NICK,"nobody"));
        sbUser.setProfilUrl(preferences.getString(SbUser.USER_PROFILE_URL,URL_NOBODY_PROFILE));
        // Runs on every load, including each reconnect after a connection error, so the suggestion
        // can appear again on retries.
        suggestChangeProfile(sbUser.getNick());
        return sbUser;
    }

    //this is message that suggest user to change his profile
    private void suggestChangeProfile(String nickName) {
        if(nickName.equals("nobody")){
            // Shown for 10000 ms, only while the nick is "nobody"; its action opens the profile
            // editor.
            Snackbar.make(findViewById(R.id.content_ht_main), R.string.change_profile, 10000)
                    .setAction(R.string.change_now, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            changeUserProfile();
                        }
                    }).show();
        }
    }

    //preferences set wallpaper
    private void saveWallpaperProfile(Wallpaper wallpaper) {
        try{
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(WALLPAPER_IMAGE_KEY, wallpaper.getWallpaperId());
            editor.commit();
        }catch(Exception e){
        }
    }

    //read wallpaper stored in preferences
    private int loadWallpaperPreference() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // With no saved choice the first bundled wallpaper is used.
        return preferences.getInt(WALLPAPER_IMAGE_KEY, R.drawable.tapetax01);
    }

    /**
     * Calls with a String choose this overload over Activity.setTitle(CharSequence), so titles go
     * straight to the support action bar.
     */
    private void setTitle(String title){
        getSupportActionBar().setTitle(title);
    }

    //disable toggle button on toolbar and turn on onBackPreessed arrow
    public void toggleDrawerUse(boolean useDrawer){
        // With false the hamburger is hidden, the up arrow shown and its tap pops the back stack;
        // with true the saved listener is restored and the icon resynced.
        toggle.setDrawerIndicatorEnabled(useDrawer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(!useDrawer);
        if(useDrawer){
            toggle.setToolbarNavigationClickListener(originalClickListener);
            toggle.syncState();
        }else{
            toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getSupportFragmentManager().popBackStack();
                }
            });
        }
    }

    //click on LinkedIn button
    public void onLinkedInClick(View view){
        // Opens the profile page through an ACTION_VIEW intent, which the system hands to a
        // browser or matching app.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.linkedin.com/in/example-user"));
        startActivity(intent);
    }
}
