/*
 * Shows one SendBird channel's messages and sends new ones through the application's SendBird
 * manager. onActivityCreated chooses the channel by typeOfChannel, asks the manager for its
 * history, and hands that list to setRecyclerViewMessages. It then registers this fragment as the
 * channel listener and wires the send button. Each incoming message goes through onReceiveMessage
 * into the same list, and a new adapter is swapped in. onDestroy leaves the open channel and drops
 * the listener, so registration and teardown come as a pair.
 */
package iso.piotrowski.marek.hithere.Messages;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.OpenChannel;

import iso.piotrowski.marek.hithere.Channels.ChannelsAdapter;
import iso.piotrowski.marek.hithere.R;
import iso.piotrowski.marek.hithere.Tools.HiThereApplication;
import iso.piotrowski.marek.hithere.Tools.SendBirdManager;
import iso.piotrowski.marek.hithere.Tools.Tools;

import java.io.File;
import java.util.List;

/**
 * Chat screen for a single channel. Before onActivityCreated runs, the caller must call
 * setTypeOfChannel with ChannelsAdapter.OPEN_CHANNEL or GROUP_CHANNEL and the matching channel setter. Any other type
 * loads nothing, but the send button is still wired.
 */
public class ChatFragment extends Fragment implements SendBirdManager.SendBirdListener {
    private RecyclerView recyclerViewMessages;
    private LinearLayoutManager linearLayoutManager;
    private HiThereApplication app = HiThereApplication.getInstance();
    /**
     * The list handed over by the history loader, shared with the adapter and later appended to.
     * It stays null until history arrives.
     */
    private List<BaseMessage> messagesList;
    private OpenChannel openChannel;
    private GroupChannel groupChannel;
    /**
     * Starts at 0 unless set. onActivityCreated and the send handler both switch on it.
     */
    private int typeOfChannel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only open channels are entered explicitly. Group channels are marked read as they open.
        // The group case dereferences groupChannel, so it must be set.
        switch (typeOfChannel)
        {
            case ChannelsAdapter.OPEN_CHANNEL:
                app.getSendBirdManager().enterToOpenChannel(openChannel);
                getMessagesFromOpenChannel();
                receiverMessages(openChannel);
                break;
            case ChannelsAdapter.GROUP_CHANNEL:
                getMessagesFromGroupChannel();
                receiverMessages(groupChannel);
                groupChannel.markAsRead();
                break;
        }

        // Runs after the switch and for any channel type. It finds views through the activity, so
        // the layout from onCreateView must already exist.
        setSendMessages();
    }

    private void receiverMessages(BaseChannel baseChannel)
    {
        // The manager calls back onReceiveMessage and onChannelDeleted on this fragment until
        // unregisterChannelListener in onDestroy.
        app.getSendBirdManager().registerChannelListener(baseChannel, this);
    }

    @Override
    public void onReceiveMessage(BaseMessage message, boolean soundEnable) {
        // While messagesList is still null, because history has not loaded or failed to load, a
        // received message is dropped rather than shown.
        if (messagesList != null)
        {
            messagesList.add(message);
            // Builds a new MessagesAdapter, whose constructor re-sorts the shared list by creation
            // time. A late-arriving older message therefore lands in its time slot, not at the
            // end.
            refreshRecyclerViewMessages(this.messagesList);
            scrollToBottom();

            if (soundEnable)
                playMessageSound();

            // The message was seen while the chat was open, so the group channel is marked read
            // again.
            if (typeOfChannel == ChannelsAdapter.GROUP_CHANNEL)
                if (groupChannel != null)
                    groupChannel.markAsRead();
        }
    }

    @Override
    public void onChannelDeleted(String url) {
        // Only a group channel is compared. Deleting an open channel never closes this screen.
        if (groupChannel != null && groupChannel.getUrl().equals(url))
        {
            // The channel list is reloaded before this screen is popped, so the screen underneath
            // no longer lists the deleted channel.
            HiThereApplication.getInstance().getSendBirdManager().getChannelsFromSendBird();

            Toast.makeText(getActivity(), R.string.channel_deleted_by_another_user, Toast.LENGTH_LONG).show();

            getActivity().getSupportFragmentManager().popBackStack();
        }

    }

    private void playMessageSound()
    {
        Tools.playSound(getActivity(), R.raw.done);
    }

    private void setSendMessages()
    {
        Button sendButton = (Button)getActivity().findViewById(R.id.send_message_button);
        final EditText messageEdit = (EditText)getActivity().findViewById(R.id.edit_message);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Empty text sends nothing. The text box is cleared only after a send, but the
               // keyboard is hidden on every click.
               switch (typeOfChannel)
               {
                   case ChannelsAdapter.OPEN_CHANNEL:
                       if (!messageEdit.getText().toString().equals("")) {
                           app.getSendBirdManager().sendMessage(messageEdit.getText().toString(), openChannel, ChatFragment.this);
                           messageEdit.setText("");
                       }
                       break;
                   case ChannelsAdapter.GROUP_CHANNEL:
                       if (!messageEdit.getText().toString().equals("")) {
                           app.getSendBirdManager().sendMessage(messageEdit.getText().toString(), groupChannel, ChatFragment.this);
                           messageEdit.setText("");
                       }
                       break;
               }
                Tools.hideSoftKeyboard(getActivity(), getView());
            }
        });
    }

    private void getMessagesFromGroupChannel()
    {
        app.getSendBirdManager().getGroupChannelMessages(groupChannel, new SendBirdManager.LoadMessagesListener() {
            @Override
            public void onMessagesLoaded(List<BaseMessage> messagesList) {
                // Any exception while building the list, such as a null activity, is caught and
                // ignored. messagesList then stays null, and later messages are dropped.
                try {
                    setRecyclerViewMessages(messagesList);
                    scrollToBottom();
                } catch (Exception e) {
                }
            }
        });
    }

    private void getMessagesFromOpenChannel()
    {
        app.getSendBirdManager().getOpenChannelMessages(openChannel, new SendBirdManager.LoadMessagesListener() {
            @Override
            public void onMessagesLoaded(List<BaseMessage> messagesList) {
                try {
                    setRecyclerViewMessages(messagesList);
                    scrollToBottom();
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Only the open channel was entered in onActivityCreated, so only it is left here.
        if (app.getSendBirdManager() != null)
            if (openChannel != null)
                app.getSendBirdManager().leaveOpenChannel(openChannel);
        if (app.getSendBirdManager() != null)
            app.getSendBirdManager().unregisterChannelListener();

        super.onDestroy();
    }

    public void setRecyclerViewMessages(List<BaseMessage> messagesList)
    {
        // Keeps the caller's list itself, not a copy, so onReceiveMessage appends to the list the
        // loader produced.
        this.messagesList = messagesList;

        recyclerViewMessages = (RecyclerView)getActivity().findViewById(R.id.messages_recycler_view);
        MessagesAdapter messagesAdapter = new MessagesAdapter(messagesList);
        // The adapter's view-type check reads this user's id, so it must be set before the
        // RecyclerView lays out.
        messagesAdapter.setSbUser(app.getSendBirdManager().getSbUser());
        recyclerViewMessages.setAdapter(messagesAdapter);

        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewMessages.setLayoutManager(linearLayoutManager);
    }

    private void scrollToBottom()
    {
        if (linearLayoutManager != null && messagesList != null)
            linearLayoutManager.scrollToPosition(messagesList.size() - 1);
    }

    public void refreshRecyclerViewMessages(List<BaseMessage> messagesList)
    {
        MessagesAdapter messagesAdapter = new MessagesAdapter(messagesList);
        messagesAdapter.setSbUser(app.getSendBirdManager().getSbUser());
        // Passing false keeps the current item views for reuse by the new adapter instead of
        // removing them. recyclerViewMessages is already set, because messagesList is non-null
        // only after setRecyclerViewMessages.
        recyclerViewMessages.swapAdapter(messagesAdapter, false);
    }

    public void setGroupChannel(GroupChannel groupChannel)
    {
        this.groupChannel = groupChannel;
    }

    public void setOpenChannel(OpenChannel openChannel)
    {
        this.openChannel = openChannel;
    }

    public void setTypeOfChannel(int type)
    {
        this.typeOfChannel = type;
    }

    /**
     * Deletes files in the app's files directory whose name contains ".jpg" at an index above 1.
     * "ab.jpg" (index 2) is deleted, while "a.jpg" (index 1) is kept.
     */
    private void deleteJpgFiles()
    {
        File dir = getActivity().getFilesDir();
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for(String file : children)
            {
                if(file.indexOf(".jpg") > 1)
                    new File(dir, file).delete();
            }
        }
    }

    public int getTypeOfChannel() {
        return typeOfChannel;
    }

    public OpenChannel getOpenChannel() {
        return openChannel;
    }

    public GroupChannel getGroupChannel() {
        return groupChannel;
    }
}
