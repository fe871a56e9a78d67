/*
 * Turns a list of SendBird messages into card views for a RecyclerView. The constructor sorts the
 * given list in place by creation time. getItemViewType compares each sender with the SbUser
 * passed to setSbUser and yields a MessageType code. onCreateViewHolder maps that code back to a
 * card layout, and onBindViewHolder fills only user messages, adding a profile picture on
 * group-channel cards or a nickname on open-channel cards. setSbUser must be called before the
 * RecyclerView asks for view types, because the sender comparison reads it.
 */
package iso.piotrowski.marek.hithere.Messages;

import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.User;
import com.sendbird.android.UserMessage;

import iso.piotrowski.marek.hithere.R;
import iso.piotrowski.marek.hithere.Tools.DownloadImageAsyncTask;
import iso.piotrowski.marek.hithere.Tools.HiThereApplication;
import iso.piotrowski.marek.hithere.Tools.SbUser;
import iso.piotrowski.marek.hithere.Tools.Tools;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessagesViewHolder> {
    private List<BaseMessage> messageList;
    private SbUser sbUser;

    public MessagesAdapter(List<BaseMessage> list)
    {
        this.messageList = list;

        // Sorts the caller's list itself, so the fragment's list is reordered too. Comparing with
        // < and > avoids casting a long difference to int, which could flip its sign.
        // Collections.sort is stable, so messages with equal times keep their order.
        Collections.sort(messageList, new Comparator<BaseMessage>() {
            @Override
            public int compare(BaseMessage m1, BaseMessage m2) {
                return m1.getCreatedAt() < m2.getCreatedAt() ? -1 : m1.getCreatedAt() > m2.getCreatedAt() ? 1 : 0;
            }
        });
    }

    public class MessagesViewHolder extends RecyclerView.ViewHolder
    {
        CardView cardView;

        public MessagesViewHolder(CardView cardView)
        {
            super(cardView);

            this.cardView = cardView;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Kept for any message that is neither a UserMessage nor a FileMessage.
        MessageType result = MessageType.OTHERS_MESSAGE;

        BaseMessage baseMessage = messageList.get(position);

        if (baseMessage instanceof UserMessage)
        {
            User user = ((UserMessage)baseMessage).getSender();
            // Throws if setSbUser was not called first, since sbUser is read here.
            if (user.getUserId().equals(sbUser.getUserId()))
            {
                // Two separate checks rather than else-if. A message that reports neither a group
                // nor an open channel keeps the OTHERS_MESSAGE default, even when it is the user's
                // own.
                if (((UserMessage) baseMessage).isGroupChannel())
                    result = MessageType.MY_MESSAGE;
                if (((UserMessage) baseMessage).isOpenChannel())
                    result = MessageType.MY_MESSAGE_OPEN;
            }
            else
            {
                if (((UserMessage) baseMessage).isGroupChannel())
                    result = MessageType.OTHERS_MESSAGE;
                if (((UserMessage) baseMessage).isOpenChannel())
                    result = MessageType.OTHERS_MESSAGE_OPEN;
            }

        }
        // File messages get their own codes whatever kind of channel they come from.
        if (baseMessage instanceof FileMessage)
        {
            User user = ((FileMessage)baseMessage).getSender();

            if (user.getUserId().equals(sbUser.getUserId()))
                result = MessageType.MY_FILE_MESSAGE;
            else
                result = MessageType.OTHERS_FILE_MESSAGE;
        }

        return result.getValue();
    }

    @Override
    public MessagesViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        CardView cardView = null;
        // Inverse of getValue. File types share the group-channel layouts below but get no profile
        // image or text binding.
        MessageType messageType = MessageType.fromValue(viewType);

        switch (messageType) {
            case MY_MESSAGE:
                cardView = (CardView)LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.messages_my_card_view, viewGroup, false);
                break;
            case OTHERS_MESSAGE:
                cardView = (CardView)LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.messages_others_card_view, viewGroup, false);
                break;
            case MY_MESSAGE_OPEN:
                cardView = (CardView)LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.messages_my_card_view_open_channel, viewGroup, false);
                break;
            case OTHERS_MESSAGE_OPEN:
                cardView = (CardView)LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.messages_others_card_view_open_channel, viewGroup, false);
                break;
            case MY_FILE_MESSAGE:
                cardView = (CardView)LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.messages_my_card_view, viewGroup, false);
                break;
            case OTHERS_FILE_MESSAGE:
                cardView = (CardView)LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.messages_others_card_view, viewGroup, false);
                break;
        }

        // Zero elevation removes the card's shadow for every message type.
        cardView.setCardElevation(0);

        return new MessagesViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(MessagesViewHolder viewHolder, int position) {
        BaseMessage baseMessage = messageList.get(position);

        // Only user messages are bound here. File-message types receive a card but no content from
        // this method.
        if (baseMessage instanceof UserMessage)
        {
            // The view type is recomputed here to choose between the picture branch and the
            // nickname branch.
            onBindUserMessage(viewHolder, (UserMessage)baseMessage, getItemViewType(position));
        }

    }

    private void onBindUserMessage(MessagesViewHolder viewHolder, final UserMessage userMessage, int messageType)
    {
        CardView cardView = viewHolder.cardView;

        TextView messageText = (TextView)cardView.findViewById(R.id.message_text);
        TextView timeMessage = (TextView)cardView.findViewById(R.id.time_of_message);

        messageText.setText(userMessage.getMessage());

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(userMessage.getCreatedAt());
        // %tT prints a 24-hour HH:MM:SS time in the device's default time zone. For example, a
        // message created at 2:05:09 pm shows as 14:05:09.
        timeMessage.setText(String.format("%tT", calendar));

        // Only group-channel cards show the sender's picture.
        if (messageType == MessageType.MY_MESSAGE.getValue() || messageType == MessageType.OTHERS_MESSAGE.getValue())
        {

            final ImageView userProfile = (ImageView)cardView.findViewById(R.id.user_profile_image);
            // The animation is loaded per bind and played when a bitmap is set, either from cache
            // or after download.
            final Animation imagAnim = AnimationUtils.loadAnimation(HiThereApplication.getInstance().getBaseContext(), R.anim.enter_images_card_view);

            // The bitmap cache is keyed by the file-name part of the profile URL. A cache hit is
            // shown at once; a miss empties the view and starts a download that fills it when it
            // finishes, unless the recycled card shows another sender by then (the tag tells).
            userProfile.setTag(userMessage.getSender().getProfileUrl());
            if (HiThereApplication.getInstance().isLoadedBitmap(Tools.getFileName(userMessage.getSender().getProfileUrl())))
            {
                userProfile.setImageBitmap(HiThereApplication.getInstance().getLoadedBitmap(Tools.getFileName(userMessage.getSender().getProfileUrl())));
                userProfile.startAnimation(imagAnim);
            }
            else
            {
                userProfile.setImageDrawable(null);
                DownloadImageAsyncTask downloadImageAsyncTask = new DownloadImageAsyncTask(new DownloadImageAsyncTask.ImageDownloadListener() {
                    @Override
                    public void onImageDownloaded(Bitmap userBitmap) {
                        if (userProfile != null && userMessage.getSender().getProfileUrl().equals(userProfile.getTag()))
                        {
                            userProfile.setImageBitmap(userBitmap);
                            userProfile.startAnimation(imagAnim);
                        }
                    }
                }, cardView.getContext());

                // The download starts from the full profile URL, while the cache lookup above uses
                // only its file-name part.
                downloadImageAsyncTask.execute(userMessage.getSender().getProfileUrl());
            }


        }

        // Open-channel cards show the sender's nickname. The null check lets a layout without the
        // name view pass.
        if (messageType == MessageType.MY_MESSAGE_OPEN.getValue() || messageType == MessageType.OTHERS_MESSAGE_OPEN.getValue())
        {
            TextView userName = (TextView)cardView.findViewById(R.id.user_name_message_card_view);
            if (userName != null)
                userName.setText(userMessage.getSender().getNickname());
        }


    }

    @Override
    public int getItemCount() {
        // Reads the shared list, so items appended by the fragment are counted once a new adapter
        // is swapped in.
        return messageList.size();
    }

    public void setSbUser(SbUser sbUser)
    {
        this.sbUser = sbUser;
    }

    public enum MessageType {
        /**
         * The numbers are the RecyclerView view-type codes. They must stay distinct for fromValue
         * to find the right constant.
         */
        MY_MESSAGE(1), OTHERS_MESSAGE(2), MY_MESSAGE_OPEN(3), OTHERS_MESSAGE_OPEN(4), MY_FILE_MESSAGE(5), OTHERS_FILE_MESSAGE(6);

        private int value;

        private MessageType(int value)
        {
            this.value = value;
        }

        public static MessageType fromValue(int value)
        {
            for (MessageType type : MessageType.values())
            {
                if (type.getValue() == value)
                    return type;
            }
            // A code outside 1 to 6 gives null. Codes from getItemViewType always come from
            // getValue, so this does not happen in normal use.
            return null;
        }

        public int getValue()
        {
            return value;
        }
    }
}
