/*
 * Wraps the SendBird SDK: connecting a user, loading open and group channels, users and message
 * history, sending messages and creating channels. Every SDK call is asynchronous; handlers store
 * results in fields or forward them to the listener interfaces declared here, and each failure
 * becomes a localized string passed to the ErrorListener. A channel handler registered under this
 * instance's UUID watches incoming messages and reloads channels or users when a message reveals
 * one not yet known.
 */
package iso.piotrowski.marek.hithere.Tools;

import android.app.Activity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelListQuery;
import com.sendbird.android.OpenChannel;
import com.sendbird.android.OpenChannelListQuery;
import com.sendbird.android.PreviousMessageListQuery;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;
import com.sendbird.android.UserListQuery;
import com.sendbird.android.UserMessage;

import iso.piotrowski.marek.hithere.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SendBirdManager {
    public static final String APP_ID = "YOUR_SENDBIRD_APP_ID";
    public static final String API_TOKEN = "YOUR_SENDBIRD_API_TOKEN";
    /**
     * Base of the REST address built in deleteGroupChannel.
     */
    public static final String API_URL = "http://127.0.0.1:17480/v3/";

    private User loggedUser;
    private SbUser sbUser;
    private List<OpenChannel> listOpenChannels;
    private List<GroupChannel> listGroupChannels;
    /**
     * One id per manager, shared by the overloads of registerChannelListener and
     * unregisterChannelListener that take no UUID, so the latter removes what the former added.
     */
    private UUID uuidHandler = UUID.randomUUID();
    private ChannelsListener channelsListener;
    /**
     * Holds the first non-null listener given to getUsersList, so later calls with null, such as
     * the one from the channel handler, still deliver their result somewhere.
     */
    private ListUserListener userListenerForInternalInvoke;
    /**
     * Increments only when a ChannelsListener is set, after its value is passed on; after one
     * connect the listener sees 0 and 1, in whichever order the two queries finish.
     */
    private int countRefresh = 0;

    private Activity activity;
    private ErrorListener errorListener;

    public SendBirdManager(Activity activity, ErrorListener errorListener)
    {
        this.activity = activity;
        this.errorListener = errorListener;
        // The SDK is initialised at construction, so every later call on this manager runs after
        // init.
        initSendBird();
    }

    public User getLoggedUser() {
        return loggedUser;
    }

    public void setLoggedUser(User loggedUser) {
        this.loggedUser = loggedUser;
    }

    public void initSendBird()
    {
        SendBird.init(APP_ID, activity);
    }

    public interface ErrorListener
    {
        void onException(String errorString);
    }


    public interface ConnectionListener
    {
        void onConnectionError();
    }

    public void connect(final SbUser sbUser, final ConnectionListener connectionListener)
    {

        setSbUser(sbUser);
        // On failure, both the error listener and the optional connectionListener are told, and
        // nothing else happens.
        SendBird.connect(sbUser.getUserId(),
                new SendBird.ConnectHandler() {

                    @Override
                    public void onConnected(User user, SendBirdException e) {
                        if (e != null) {
                            sendError(activity.getString(R.string.connection_error));
                            if(connectionListener != null) connectionListener.onConnectionError();
                            return;
                        }

                        // The profile update is not awaited; loggedUser, token registration and
                        // channel loading below proceed whether or not it succeeds.
                        SendBird.updateCurrentUserInfo(sbUser.getNick(), sbUser.getProfilUrl(), new SendBird.UserInfoUpdateHandler() {
                            @Override
                            public void onUpdated(SendBirdException e) {
                                if (e != null) {
                                    sendError(activity.getString(R.string.updating_profile_failed));
                                    return;
                                }
                            }
                        });

                        // isNewUser reads this field, so it must be set before that check runs.
                        loggedUser = user;
                        registerToken();
                        getChannelsFromSendBird();

                        }

                }

        );
    }


    public void registerToken()
    {
        // When Firebase has no token yet, no registration happens and no error is reported.
        if (FirebaseInstanceId.getInstance().getToken() != null) {
            SendBird.registerPushTokenForCurrentUser(
                    FirebaseInstanceId.getInstance().getToken(),
                    new SendBird.RegisterPushTokenWithStatusHandler() {
                        @Override
                        public void onRegistered(SendBird.PushTokenRegistrationStatus status, SendBirdException e) {
                            if (e != null) {
                                sendError(activity.getString(R.string.registering_token_failed));
                                return;
                            }
                        }
                    });
        }
    }

    public void getChannelsFromSendBird()
    {
        // Both queries run at once; each result updates only its own list and may arrive in either
        // order.
        getOpenChannelsFromSendBird();
        getGroupChannelsFromSendBird();
    }


    public void setSbUser(SbUser sbUser) {
        this.sbUser = sbUser;
    }

    public SbUser getSbUser() {
        return sbUser;
    }

    public List<OpenChannel> getListOpenChannels() {
        return listOpenChannels;
    }

    public void getOpenChannelsFromSendBird()
    {
        // next() loads one page of results, so the list holds that page.
        OpenChannelListQuery openChannelList  = OpenChannel.createOpenChannelListQuery();
        openChannelList.next(new OpenChannelListQuery.OpenChannelListQueryResultHandler() {
            @Override
            public void onResult(List<OpenChannel> list, SendBirdException e) {
                if (e != null) {
                    sendError(activity.getString(R.string.open_channel_getting_failed));
                    return;
                }

                // On failure the previous list is kept.
                listOpenChannels = list;

                if(channelsListener != null)  channelsListener.onChannelLoaded(countRefresh++);

            }
        });
    }

    public List<GroupChannel> getListGroupChannels() {
        return listGroupChannels;
    }

    public void getGroupChannelsFromSendBird()
    {
        GroupChannelListQuery groupChannelListQuery = GroupChannel.createMyGroupChannelListQuery();
        // Includes channels without messages, so a newly created group channel appears before
        // anyone writes in it.
        groupChannelListQuery.setIncludeEmpty(true);
        groupChannelListQuery.next(new GroupChannelListQuery.GroupChannelListQueryResultHandler() {
            @Override
            public void onResult(List<GroupChannel> list, SendBirdException e) {
                if (e != null) {
                    sendError(activity.getString(R.string.getting_group_channel_failed));

                    return;
                }
                listGroupChannels = list;

                if(channelsListener != null)  channelsListener.onChannelLoaded(countRefresh++);

            }
        });
    }

    public void enterToOpenChannel(OpenChannel openChannel)
    {
        openChannel.enter(new OpenChannel.OpenChannelEnterHandler() {
            @Override
            public void onResult(SendBirdException e) {
                if (e != null) {
                    sendError(activity.getString(R.string.entering_open_channel_failed));
                    return;
                }
            }
        });
    }

    public void leaveOpenChannel(OpenChannel openChannel)
    {
        openChannel.exit(new OpenChannel.OpenChannelExitHandler() {
            @Override
            public void onResult(SendBirdException e) {
                if (e != null) {
                    sendError(activity.getString(R.string.leaving_open_channel_failed));
                    return;
                }
            }
        });
    }

    public void sendMessage(String text, BaseChannel baseChannel, final SendBirdListener sendBirdListener)
    {
        // A null channel sends nothing and tells no listener.
        if(baseChannel != null)
        {
            // The message object returned at once goes to the listener before onSent runs, with
            // makeSound false; a later send failure reaches only the error listener.
            UserMessage userMessage =  baseChannel.sendUserMessage(text, new BaseChannel.SendUserMessageHandler() {
                @Override
                public void onSent(UserMessage userMessage, SendBirdException e) {
                    if (e != null) {
                        sendError(activity.getString(R.string.sending_message_failed));
                        return;
                    }

                }
            });

            if(sendBirdListener != null)
            {
                sendBirdListener.onReceiveMessage(userMessage, false);
            }

        }


    }

    public interface SendBirdListener
    {
        void onReceiveMessage(BaseMessage baseMessage, boolean makeSound);
        void onChannelDeleted(String channelURL);
    }

    public void registerChannelListener(final BaseChannel baseChannelListener, final SendBirdListener sendBirdListener)
    {
        registerChannelListener(uuidHandler, baseChannelListener, sendBirdListener);
    }


    /**
     * The handler receives messages from every channel. With a channel given, only messages from
     * that channel reach the listener. With null, every message reaches the listener, which must
     * then be non-null, and an unknown channel or sender triggers a reload of channels or of the
     * user list.
     */
    public void registerChannelListener(UUID uuidHandler_, final BaseChannel baseChannelListener, final SendBirdListener sendBirdListener)
    {
        SendBird.addChannelHandler(uuidHandler_.toString(), new SendBird.ChannelHandler() {
            @Override
            public void onMessageReceived(BaseChannel baseChannel, BaseMessage baseMessage) {
                // Add new message to view
                if(baseChannelListener != null && baseChannelListener.equals(baseChannel))
                {
                    if(sendBirdListener != null)  sendBirdListener.onReceiveMessage(baseMessage, true);
                }

                if(baseChannelListener == null)
                {
                    sendBirdListener.onReceiveMessage(baseMessage, true);

                    if(isNewChannel(baseChannel))
                    {
                        getChannelsFromSendBird();
                    }

                    if(isNewUser(baseMessage))
                    {
                        // Null makes the result go to userListenerForInternalInvoke, the first
                        // listener given earlier.
                        getUsersList(null);
                    }
                }
            }

            @Override
            public void onChannelDeleted(String s, BaseChannel.ChannelType channelType) {
                // Deletions are forwarded for every channel, whichever channel was given.
                if(sendBirdListener != null)  sendBirdListener.onChannelDeleted(s);
            }
        });
    }

    /**
     * True only for a UserMessage whose sender is neither in the application's user list nor the
     * logged user. A user list not loaded yet knows no sender.
     */
    private boolean isNewUser(BaseMessage baseMessage)
    {
        boolean result = true;
        if(baseMessage instanceof UserMessage)
        {
            if(HiThereApplication.getInstance().getUserList() != null)
            {
                for(User u : HiThereApplication.getInstance().getUserList())
                {
                    if(u.getUserId().equals(((UserMessage) baseMessage).getSender().getUserId()))
                    {
                        result = false;
                    }
                }
            }

            // loggedUser must already be set, which a successful connect does.
            if(loggedUser.getUserId().equals(((UserMessage) baseMessage).getSender().getUserId()))
            {
                result = false;
            }
        }else{
            result = false;
        }

        return result;
    }

    /**
     * Compares by channel URL, group channels first, then open ones. A list not loaded yet, or
     * whose query failed, knows no channel.
     */
    private boolean isNewChannel(BaseChannel baseChannel)
    {
        boolean result = true;

        if(listGroupChannels != null)
        {
            for(BaseChannel baseChannelKnown : listGroupChannels)
            {
                if(baseChannelKnown.getUrl().equals(baseChannel.getUrl()))
                {
                    result = false;
                }
            }
        }

        if(result && listOpenChannels != null)
        {
            for(BaseChannel baseChannelKnown : listOpenChannels)
            {
                if(baseChannelKnown.getUrl().equals(baseChannel.getUrl()))
                {
                    result = false;
                }
            }
        }

        return result;
    }

    public void unregisterChannelListener()
    {
        unregisterChannelListener(uuidHandler);
    }

    public void unregisterChannelListener(UUID uuidHandler_)
    {
        // Removes only the handler registered under this id.
        SendBird.removeChannelHandler(uuidHandler_.toString());
    }

    public interface LoadMessagesListener
    {
        void onMessagesLoaded(List<BaseMessage> baseMessageList);
    }

    public void getGroupChannelMessages(GroupChannel groupChannel,final LoadMessagesListener loadMessagesListener)
    {
        PreviousMessageListQuery mPrevMessageListQuery = groupChannel.createPreviousMessageListQuery();
        // Loads up to 200 earlier messages, newest first.
        mPrevMessageListQuery.load(200, true, new PreviousMessageListQuery.MessageListQueryResult() {
            @Override
            public void onResult(List<BaseMessage> list, SendBirdException e) {
                if (e != null) {
                    sendError(activity.getString(R.string.loading_messages_group_channel_failed));
                    return;
                }

                // Called without a null check, so the listener must be non-null; the same holds
                // for open channels.
                loadMessagesListener.onMessagesLoaded(list);

            }
        });
    }

    public interface UserProfileUpdateListener
    {
        void onUserProfileUpdated();
    }

    public void updateUserProfile(SbUser sbUser, final UserProfileUpdateListener userProfileUpdateListener)
    {
        // Unlike the update in connect, this one reports success to its optional listener.
        SendBird.updateCurrentUserInfo(sbUser.getNick(), sbUser.getProfilUrl(), new SendBird.UserInfoUpdateHandler() {
            @Override
            public void onUpdated(SendBirdException e) {
                if (e != null) {
                    sendError(activity.getString(R.string.updating_user_profile_failed));

                    return;
                }
                if(userProfileUpdateListener != null) userProfileUpdateListener.onUserProfileUpdated();
            }
        });
    }


    public void getOpenChannelMessages(OpenChannel openChannel, final LoadMessagesListener loadMessagesListener)
    {
        PreviousMessageListQuery mPrevMessageListQuery = openChannel.createPreviousMessageListQuery();
        mPrevMessageListQuery.load(200, true, new PreviousMessageListQuery.MessageListQueryResult() {
            @Override
            public void onResult(List<BaseMessage> list, SendBirdException e) {
                if (e != null) {
                    sendError(activity.getString(R.string.loading_messages_open_channel_failed));
                    return;
                }
                loadMessagesListener.onMessagesLoaded(list);
            }
        });
    }

    public void setChannelsListener(ChannelsListener channelsListener)
    {
        this.channelsListener = channelsListener;
    }

    private void sendError(String errorString)
    {
        // Errors raised while no ErrorListener is set are dropped.
        if(errorListener != null)
        {
            errorListener.onException(errorString);
        }
    }

    public interface ChannelsListener
    {
        void onChannelLoaded(int nrRefresh);
    }

    public interface ListUserListener
    {
        void onUserListLoaded(List<User> userList);
    }

    public void getUsersList(final ListUserListener userListener)
    {

        // Filled only while empty, so later listeners never replace the stored one.
        if(userListenerForInternalInvoke == null)
        {
            userListenerForInternalInvoke = userListener;
        }

        UserListQuery userListQuery = SendBird.createUserListQuery();
        userListQuery.next(new UserListQuery.UserListQueryResultHandler() {
            @Override
            public void onResult(List<User> list, SendBirdException e) {
                if (e != null) {
                    sendError(activity.getString(R.string.getting_user_list_failed));
                    return;
                }
                // A listener given to this call wins; with null the stored one gets the list, and
                // with neither the list is dropped. The result is not written to
                // HiThereApplication here.
                if(userListener != null)
                {
                    userListener.onUserListLoaded(list);
                }else if(userListenerForInternalInvoke != null) {
                    userListenerForInternalInvoke.onUserListLoaded(list);
                }

            }
        });
    }

    public interface ChannelCreateListener
    {
        void onChannelCreated(GroupChannel groupChannel);
    }

    /**
     * Channel name joins nicknames with " | ", e.g. "Ann", "Bob" gives "Ann | Bob".
     */
    public void createGroupChannel(final List<User> userList, final ChannelCreateListener channelCreateListener)
    {
        // Each user's id becomes a member, and the first user's profile URL becomes the channel
        // cover.
        String nameChannel= "";
        List<String> users = new ArrayList<>();
        for(User user : userList)
        {
            users.add(user.getUserId());
            if(nameChannel.length() > 0)
            {
                nameChannel = nameChannel + " | ";
            }
            nameChannel = nameChannel + user.getNickname();
        }

        // An empty list creates nothing and never calls the listener.
        if(userList.size() > 0)
        {
            // isDistinct is false, so each call makes a new channel even for the same members.
            GroupChannel.createChannelWithUserIds(users, false, nameChannel, userList.get(0).getProfileUrl(), null, new GroupChannel.GroupChannelCreateHandler() {
                @Override
                public void onResult(GroupChannel groupChannel, SendBirdException e) {
                    if (e != null) {
                        sendError(activity.getString(R.string.creating_channel_failed));
                        return;
                    }

                    if(channelCreateListener != null)
                    {
                        channelCreateListener.onChannelCreated(groupChannel);
                    }

                }
            });
        }

    }

    public void deleteGroupChannel(BaseChannel baseChannel)
    {
        // For channel URL c the address is API_URL + "group_channels/" + c; both the address and
        // the bare channel URL are passed to the task. The local channel lists are not updated
        // here.
        String url = API_URL + "group_channels/";
        String channel_url = baseChannel.getUrl();
        url = url + channel_url;
        RestAsyncTask restAsyncTask = new RestAsyncTask();
        restAsyncTask.execute(url, channel_url);
    }

}
