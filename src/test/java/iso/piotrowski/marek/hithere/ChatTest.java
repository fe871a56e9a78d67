/*
 * Drives the chat screens of the launched app under Robolectric. Before each test the seeded
 * service holds a group conversation between alice and the logged user with one message from each,
 * plus a group whose only member is the logged user. Each test acts either through AppDriver as
 * the user would (taps, pulls, swipes, back presses) or through SendBirdService as another member
 * would. It then settles until the screen or the service reaches the expected state. A group
 * card's texts read as the other member's nick, the member count, the unread count and the time of
 * the last message, joined by " | ".
 */
package iso.piotrowski.marek.hithere;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.OpenChannel;
import com.sendbird.android.SendBirdService;
import com.sendbird.android.User;
import com.sendbird.android.UserMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import iso.piotrowski.marek.hithere.Channels.ChannelsAdapter;
import iso.piotrowski.marek.hithere.Tools.HiThereApplication;
import iso.piotrowski.marek.hithere.Tools.SendBirdManager;
import standin.StandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static iso.piotrowski.marek.hithere.AppDriver.card;
import static iso.piotrowski.marek.hithere.AppDriver.cards;
import static iso.piotrowski.marek.hithere.AppDriver.settle;
import static iso.piotrowski.marek.hithere.AppDriver.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Ids of the three lists the tests read: the channel list, the open chat's messages and the
     * drawer's users.
     */
    private static final int LIST = R.id.recycler_open_channel, MESSAGES = R.id.messages_recycler_view,
            USERS = R.id.users_list_recycler_view;
    /**
     * Set anew before every test: the launched activity, the logged user, alice, and the group
     * holding both of them.
     */
    private HtMainActivity app;
    private User me, alice;
    private GroupChannel withAlice;

    /**
     * The group holding only the logged user never gets a card: the list goes from the two seeded
     * open channels to three, and the first test checks the exact three texts.
     */
    @Before
    public void launchWithAConversation() throws Exception {
        StandIn.start();
        app = AppDriver.launch();
        // Two cards mean the app has connected and loaded the open channels, so the groups made
        // next reach it as new events.
        assertTrue(settle(() -> cards(app, LIST).size() == 2));
        me = HiThereApplication.getInstance().getSendBirdManager().getLoggedUser();
        alice = SendBirdService.getUser("alice");
        withAlice = AppDriver.groupChannel("Alice | nobody", "alice", me.getUserId());
        AppDriver.groupChannel("alone", me.getUserId());
        // This order fixes the expected history order, and leaves exactly one message unread by
        // the logged user.
        SendBirdService.post(withAlice, alice, "Hi, it's Alice");
        SendBirdService.post(withAlice, me, "Hello Alice");
        assertTrue(settle(() -> cards(app, LIST).size() == 3));
    }

    /**
     * Taps the first card whose joined texts contain the given text, then waits until the chat
     * lays out exactly that many message cards.
     */
    private void openChat(String card, int messages) throws Exception {
        card(app, LIST, card).performClick();
        assertTrue(settle(() -> cards(app, MESSAGES).size() == messages));
    }

    /**
     * True while the action bar shows the up arrow: the chat screens turn it on and the channel
     * list turns it off.
     */
    private boolean backArrow() {
        return (app.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /**
     * The background colour of the message card at that child index, which tells the logged user's
     * messages from everyone else's.
     */
    private int cardColour(int position) {
        return ((CardView) ((RecyclerView) app.findViewById(MESSAGES)).getChildAt(position)).getCardBackgroundColor().getDefaultColor();
    }

    /**
     * Groups are listed before open channels. A pull on the list reloads it from the service.
     */
    @Test
    public void channelListShowsGroupsFirstThenOpenChannelsAndReloadsOnPull() throws Exception {
        // %tT formats hours, minutes and seconds on a 24-hour clock, for example 14:05:09, to
        // match the card's time text.
        String time = String.format("%tT", withAlice.getLastMessage().getCreatedAt());
        assertEquals(Arrays.asList("Alice | 2 | 1 | " + time, "General | 0", "Random | 0"), cards(app, LIST));
        View aliceCard = card(app, LIST, "Alice");
        TextView unread = (TextView) aliceCard.findViewById(R.id.messages_count_group_channel);
        // With one message unread the badge is plain red. The history test checks the transparent
        // red it turns to at zero.
        assertEquals(Color.RED, ((ColorDrawable) unread.getBackground()).getColor());
        // The other member's picture loads in the background, so the test waits for it instead of
        // checking at once.
        assertTrue(settle(() -> ((ImageView) aliceCard.findViewById(R.id.user_profile_image_card_view_channels)).getDrawable() != null));

        // A channel added only on the service shows up after the pull, not before.
        SendBirdService.addOpenChannel("Games");
        AppDriver.pullToRefresh(app);
        assertTrue(settle(() -> cards(app, LIST).contains("Games | 0")));
    }

    /**
     * Adds a second group so that two group cards have different pictures, then lets reuseCard
     * bind one card to the other group, then to bob's, then to the other again.
     */
    @Test
    public void reusedChannelCardShowsOnlyItsOwnPicture() throws Exception {
        AppDriver.groupChannel("Bob | nobody", "bob", me.getUserId());
        AppDriver.pullToRefresh(app);
        assertTrue(settle(() -> cards(app, LIST).size() == 4));
        List<GroupChannel> groups = HiThereApplication.getInstance().getSendBirdManager().getListGroupChannels();
        // bob becomes the position of bob's group, judged by the first member of the first group;
        // 1 - bob is then the group whose picture is still downloading.
        int bob = groups.get(0).getMembers().get(0).getUserId().equals("bob") ? 0 : 1;
        AppDriver.reuseCard((RecyclerView) app.findViewById(LIST), R.id.user_profile_image_card_view_channels,
                1 - bob, bob, SendBirdService.getUser("bob").getProfileUrl());
    }

    /**
     * Binds positions 0 to 2 of a fresh adapter over the manager's current lists, with refresh set
     * first. Every bound card must hold an animation, position 0 included.
     */
    @Test
    public void everyCardOfAShownListPlaysItsEntryAnimationTheFirstToo() {
        SendBirdManager manager = HiThereApplication.getInstance().getSendBirdManager();
        ChannelsAdapter adapter = new ChannelsAdapter(manager.getListOpenChannels(), manager.getListGroupChannels(), manager.getSbUser());
        adapter.setRefresh(true);
        for (int position = 0; position < 3; position++) {
            ChannelsAdapter.ChannelsViewHolder card = adapter.onCreateViewHolder((RecyclerView) app.findViewById(LIST), adapter.getItemViewType(position));
            adapter.onBindViewHolder(card, position);
            assertNotNull(card.itemView.getAnimation());
        }
    }

    /**
     * The title is the other member's nick in capitals. The history runs oldest first, and the
     * logged user's cards take their own colour.
     */
    @Test
    public void groupChatShowsHistoryOldestFirstAndIsMarkedRead() throws Exception {
        openChat("Alice", 2);
        assertEquals("ALICE", title(app));
        assertTrue(backArrow());
        List<String> messages = cards(app, MESSAGES);
        assertTrue(messages.get(0).startsWith("Hi, it's Alice | "));
        assertTrue(messages.get(1).startsWith("Hello Alice | "));
        assertEquals(app.getResources().getColor(R.color.colorOthersMessage), cardColour(0));
        assertEquals(app.getResources().getColor(R.color.colorMyMessage), cardColour(1));
        View first = ((RecyclerView) app.findViewById(MESSAGES)).getChildAt(0);
        assertTrue(settle(() -> ((ImageView) first.findViewById(R.id.user_profile_image)).getDrawable() != null));
        // Opening the chat marks it read on the service itself, not only on the badge.
        assertEquals(0, SendBirdService.getUnreadCount(withAlice.getUrl(), me.getUserId()));

        // Back leaves the chat. Three cards laid out again mean the list has been shown anew.
        app.onBackPressed();
        assertTrue(settle(() -> cards(app, LIST).size() == 3));
        assertEquals("HiThere", title(app));
        assertFalse(backArrow());
        TextView unread = (TextView) card(app, LIST, "Alice").findViewById(R.id.messages_count_group_channel);
        assertEquals("0", unread.getText().toString());
        // At zero unread the badge uses the transparent red instead of plain red.
        assertEquals(app.getResources().getColor(R.color.colorRedTransparent), ((ColorDrawable) unread.getBackground()).getColor());
    }

    /**
     * Once alice has left, the group still opens with both old messages and the up arrow, but the
     * title stays the app's name.
     */
    @Test
    public void groupChatStillOpensAfterTheOtherMemberLeft() throws Exception {
        SendBirdService.leave(withAlice, "alice");
        openChat("Alice", 2);
        assertTrue(backArrow());
        assertEquals("HiThere", title(app));
    }

    /**
     * A three-member group in which bob posts first and alice second, so message cards 0 and 1
     * have different senders. Alice's picture is the one cached as already at hand.
     */
    @Test
    public void reusedMessageCardShowsOnlyItsSendersPicture() throws Exception {
        GroupChannel three = AppDriver.groupChannel("Bob | Alice | nobody", "bob", "alice", me.getUserId());
        SendBirdService.post(three, SendBirdService.getUser("bob"), "Hi all");
        SendBirdService.post(three, alice, "Hi Bob");
        // Four cards: the two open channels, the conversation with alice and this new group.
        assertTrue(settle(() -> cards(app, LIST).size() == 4));
        openChat("Bob", 2);
        AppDriver.reuseCard((RecyclerView) app.findViewById(MESSAGES), R.id.user_profile_image, 0, 1, alice.getProfileUrl());
    }

    /**
     * An open channel is entered while its chat is shown. Its participant count is 1 there and
     * drops to 0 after the toolbar's back arrow.
     */
    @Test
    public void openChannelIsEnteredWhileItsChatIsOpen() throws Exception {
        OpenChannel general = HiThereApplication.getInstance().getSendBirdManager().getListOpenChannels().get(0);
        openChat("General", 2);
        assertEquals("GENERAL", title(app));
        // Open channel messages start with the sender's nick. Group messages start with their
        // text.
        assertTrue(cards(app, MESSAGES).get(0).startsWith("Alice | Hello everyone! | "));
        assertEquals(1, general.getParticipantCount());

        AppDriver.navigationButton(app);
        // Leaving the channel finishes in the background, so the test waits for the count.
        assertTrue(settle(() -> general.getParticipantCount() == 0));
        assertEquals("HiThere", title(app));
    }

    /**
     * Tapping send with the field empty still posts to the channel, as alice's unread count
     * reaching 1 shows.
     */
    @Test
    public void sentMessageShowsAtOnceAndReachesTheOtherMember() throws Exception {
        openChat("Alice", 2);
        EditText edit = (EditText) app.findViewById(R.id.edit_message);
        View send = app.findViewById(R.id.send_message_button);
        send.performClick();
        assertEquals(1, SendBirdService.getUnreadCount(withAlice.getUrl(), "alice"));

        // The keyboard is shown first so the test can see that sending hides it.
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(edit, 0);
        edit.setText("See you");
        send.performClick();
        // The adapter holds the new message as soon as send returns, before the list has laid out
        // its card.
        assertEquals(3, ((RecyclerView) app.findViewById(MESSAGES)).getAdapter().getItemCount());
        assertEquals("", edit.getText().toString());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertEquals("See you", ((UserMessage) withAlice.getLastMessage()).getMessage());
        // Alice now has two unread messages: the empty one and "See you".
        assertEquals(2, SendBirdService.getUnreadCount(withAlice.getUrl(), "alice"));
        // Laid-out cards lag behind the adapter's count, hence the wait.
        assertTrue(settle(() -> cards(app, MESSAGES).size() == 3));
        assertTrue(cards(app, MESSAGES).get(2).startsWith("See you | "));
        // The sent message takes the logged user's colour.
        assertEquals(app.getResources().getColor(R.color.colorMyMessage), cardColour(2));
    }

    /**
     * A message from alice while the list is shown raises the card's unread count to 2 and plays
     * one sound. With the chat open, the next one is appended live and plays another sound, and
     * the logged user's unread count stays at 0.
     */
    @Test
    public void messagesFromOthersArriveLiveWithTheSound() throws Exception {
        // The baseline, so that only the sounds from these posts are counted.
        int sounds = AppDriver.players.size();
        SendBirdService.post(withAlice, alice, "Are you there?");
        assertTrue(settle(() -> cards(app, LIST).get(0).startsWith("Alice | 2 | 2 | ")));
        assertEquals(sounds + 1, AppDriver.players.size());

        openChat("Alice", 3);
        SendBirdService.post(withAlice, alice, "Hello?");
        // Waits for the adapter's item first, then for the last laid-out card to show it.
        assertTrue(settle(() -> ((RecyclerView) app.findViewById(MESSAGES)).getAdapter().getItemCount() == 4));
        assertTrue(settle(() -> cards(app, MESSAGES).get(cards(app, MESSAGES).size() - 1).startsWith("Hello? | ")));
        assertEquals(sounds + 2, AppDriver.players.size());
        assertEquals(0, SendBirdService.getUnreadCount(withAlice.getUrl(), me.getUserId()));
        // Each sound's player is released once it has played.
        assertTrue(settle(() -> AppDriver.players.stream().allMatch(player -> player.getState() == ShadowMediaPlayer.State.END)));
    }

    /**
     * A second manager, connected but holding no loaded channels, hears alice's message. It ends
     * with a loaded group list, and its listener has received the message.
     */
    @Test
    public void messageArrivingBeforeTheChannelsAreLoadedReloadsThem() throws Exception {
        // Kept apart from the app's own manager, so no channels are loaded when the message
        // arrives.
        SendBirdManager manager = new SendBirdManager(app, null);
        manager.connect(HiThereApplication.getInstance().getSendBirdManager().getSbUser(), null);
        List<BaseMessage> heard = new ArrayList<>();
        // Registered under a fresh random key.
        manager.registerChannelListener(UUID.randomUUID(), null, new SendBirdManager.SendBirdListener() {
            @Override
            public void onReceiveMessage(BaseMessage message, boolean makeSound) {
                heard.add(message);
            }

            @Override
            public void onChannelDeleted(String url) {
            }
        });
        SendBirdService.post(withAlice, alice, "Are you there?");
        assertTrue(settle(() -> manager.getListGroupChannels() != null && heard.size() == 1));
    }

    /**
     * A message in a group the app has not listed brings in carol's group as the second card, with
     * one unread. A message from a user the app has not listed brings dan into the drawer's users.
     */
    @Test
    public void messageInAnUnknownChannelOrFromAnUnknownUserReloadsThem() throws Exception {
        GroupChannel withCarol = AppDriver.groupChannel("Carol | nobody", "carol", me.getUserId());
        SendBirdService.post(withCarol, SendBirdService.getUser("carol"), "Hi from Carol");
        assertTrue(settle(() -> cards(app, LIST).size() == 4 && cards(app, LIST).get(1).startsWith("Carol | 2 | 1")));

        SendBirdService.addUser("dan", "Dan", alice.getProfileUrl());
        SendBirdService.post(withAlice, SendBirdService.getUser("dan"), "I'm new here");
        assertTrue(settle(() -> cards(app, USERS).contains("Dan")));
    }

    @Test
    public void tappingAUserOpensTheirConversationOrStartsOne() throws Exception {
        User x = SendBirdService.addUser("x", "X", alice.getProfileUrl());
        // The pull is what brings the new user into the drawer's list.
        AppDriver.pullToRefresh(app);
        assertTrue(settle(() -> cards(app, USERS).contains("X")));
        DrawerLayout drawer = (DrawerLayout) app.findViewById(R.id.drawer_layout);
        AppDriver.navigationButton(app);
        assertTrue(settle(() -> drawer.isDrawerOpen(GravityCompat.START)));

        // X has no conversation yet: tapping X creates a group named by X's nick and the logged
        // user's nick, with X's picture as its cover, and closes the drawer.
        card(app, USERS, "X").performClick();
        assertTrue(settle(() -> cards(app, LIST).size() == 4 && !drawer.isDrawerOpen(GravityCompat.START)));
        // The new group is second in the manager's list of groups.
        GroupChannel created = HiThereApplication.getInstance().getSendBirdManager().getListGroupChannels().get(1);
        assertEquals("X | nobody", created.getName());
        assertEquals(x.getProfileUrl(), created.getCoverUrl());
        assertTrue(cards(app, LIST).get(1).startsWith("X | 2 | 0"));

        // Alice already shares a group with the logged user, so tapping her opens that chat
        // instead of making another.
        card(app, USERS, "Alice").performClick();
        assertTrue(settle(() -> cards(app, MESSAGES).size() == 2));
        assertEquals("ALICE", title(app));
    }

    /**
     * Swiping a group card left deletes the channel on the service and removes its card. The same
     * swipe on an open channel's card leaves the channel and its card in place.
     */
    @Test
    public void swipingAGroupCardLeftDeletesItButAnOpenCardStays() throws Exception {
        AppDriver.swipeLeft(card(app, LIST, "Alice"));
        assertTrue(settle(() -> SendBirdService.getChannel(withAlice.getUrl()) == null));
        assertTrue(settle(() -> cards(app, LIST).size() == 2 && !cards(app, LIST).get(0).startsWith("Alice")));

        AppDriver.swipeLeft(card(app, LIST, "Random"));
        // Nothing changes on screen to settle on, so the test lets a fixed second of app time
        // pass.
        AppDriver.wait(1000);
        assertEquals(2, HiThereApplication.getInstance().getSendBirdManager().getListOpenChannels().size());
        assertTrue(cards(app, LIST).contains("Random | 0"));
    }

    /**
     * Deleting the open conversation on the service shows a toast, then returns to the list under
     * the app's title.
     */
    @Test
    public void conversationDeletedByAnotherMemberToastsAndReturnsToTheList() throws Exception {
        openChat("Alice", 2);
        assertTrue(SendBirdService.deleteGroupChannel(withAlice.getUrl()));
        assertTrue(settle(() -> app.getString(R.string.channel_deleted_by_another_user).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(settle(() -> cards(app, LIST).size() == 2));
        assertEquals("HiThere", title(app));
    }

    /**
     * Back first closes the drawer over the chat, keeping the chat's title, then leaves the chat
     * for the list, and finally finishes the activity.
     */
    @Test
    public void backClosesTheDrawerThenTheChatThenLeaves() throws Exception {
        openChat("Alice", 2);
        DrawerLayout drawer = (DrawerLayout) app.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is already open when back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        app.onBackPressed();
        assertTrue(settle(() -> !drawer.isDrawerOpen(GravityCompat.START)));
        assertEquals("ALICE", title(app));
        app.onBackPressed();
        assertTrue(settle(() -> "HiThere".equals(title(app))));
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }
}
