package iso.piotrowski.marek.hithere.Channels;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.OpenChannel;
import com.sendbird.android.User;

import iso.piotrowski.marek.hithere.R;
import iso.piotrowski.marek.hithere.Tools.DownloadImageAsyncTask;
import iso.piotrowski.marek.hithere.Tools.HiThereApplication;
import iso.piotrowski.marek.hithere.Tools.SbUser;
import iso.piotrowski.marek.hithere.Tools.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Shows group channels and open channels in one list. Group channels come first, then open
 * channels. For example, with 3 group and 2 open channels, positions 0-2 are group channels and
 * positions 3-4 are open channels at open-list index 0-1.
 */
public class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.ChannelsViewHolder>
{
    public static final int BLANK_CHANNEL = 0;
    public static final int OPEN_CHANNEL  = 1;
    public static final int GROUP_CHANNEL = 2;

    private boolean refresh    = false;

    private List<OpenChannel>  listOpenChannels;
    private List<GroupChannel> listGroupChannels;

    private ItemEventListener itemEventListener;
    private SbUser sbUserLogged;

    private int lastPosition = -1;

    /**
     * The lists are held by reference, not copied. deleteEmptyGroupChannels removes entries from
     * the caller's group list itself.
     */
    public ChannelsAdapter(List<OpenChannel> listOpenChannels, List<GroupChannel> listGroupChannels, SbUser sbUserLogged)
    {
        this.listOpenChannels = listOpenChannels;
        this.listGroupChannels = listGroupChannels;
        this.sbUserLogged = sbUserLogged;
        deleteEmptyGroupChannels();
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    /**
     * Drops group channels with at most one member, so a channel where the user is alone is not
     * listed. Matches are collected first and removed in a second pass, because removing inside
     * the for-each would throw ConcurrentModificationException.
     */
    private void deleteEmptyGroupChannels()
    {
        List<GroupChannel> tempGroupChannelsList = new ArrayList<GroupChannel>();

        if(listGroupChannels != null)
        {
            // Puste
            for(GroupChannel groupChannel : listGroupChannels)
            {
                if(groupChannel.getMemberCount() <= 1)
                {
                    tempGroupChannelsList.add(groupChannel);
                }
            }

            if(tempGroupChannelsList.size() > 0)
            {
                for(GroupChannel groupChannel : tempGroupChannelsList)
                {
                    listGroupChannels.remove(groupChannel);
                }
            }
        }

    }



    /**
     * A non-null group list decides every position: indexes below its size are group channels and
     * the rest are open. With no group list, every position is an open channel.
     */
    public int getItemViewType(int position)
    {
        int typeChannel = BLANK_CHANNEL;

        if(listGroupChannels != null && position < listGroupChannels.size()) typeChannel = GROUP_CHANNEL;
        if(listGroupChannels != null && position >= listGroupChannels.size()) typeChannel = OPEN_CHANNEL;
        if(listGroupChannels == null && listOpenChannels != null) typeChannel = OPEN_CHANNEL;

        return typeChannel;
    }


    @Override
    public ChannelsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        CardView cardView = null;

        switch (viewType)
        {
            case BLANK_CHANNEL :
                cardView = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.open_channels_card_view, parent, false);
                break;
            case OPEN_CHANNEL :
                cardView = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.open_channels_card_view, parent, false);
                break;
            case GROUP_CHANNEL :
                cardView = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.group_channels_card_view, parent, false);
                break;
        }

        return new ChannelsViewHolder(cardView);
    }


    @Override
    public void onBindViewHolder(ChannelsViewHolder holder, int position)
    {
        // Only adapters built with refresh set play the entry animation. Adapters made for
        // incoming updates bind without it.
        if(refresh) holder.setAnimationCardView(position);

        switch (getItemViewType(position))
        {
            case BLANK_CHANNEL :
                onBindBlankChannel(holder, position);
                break;
            case OPEN_CHANNEL :
                // Converts the adapter position to an open-list index by subtracting the group
                // count. With 3 group channels, position 4 becomes open index 1.
                onBindOpenChannel(holder,position - (listGroupChannels != null ? listGroupChannels.size() : 0));
                break;
            case GROUP_CHANNEL :
                onBindGroupChannel(holder, position);
                break;
        }
    }


    private void onBindBlankChannel(ChannelsViewHolder holder, int position)
    {

    }

    /**
     * The position here is an index into the open list, and it is what the click listener reports,
     * not the adapter position.
     */
    private void onBindOpenChannel(ChannelsViewHolder holder, final int position)
    {
        if(listOpenChannels != null)
        {
            holder.setChannel(listOpenChannels.get(position));

            final CardView cardView = holder.cardView;

            OpenChannel openChannel = listOpenChannels.get(position);

            TextView nameOfOpenChannel        = (TextView) cardView.findViewById(R.id.name_of_open_channel);
            TextView participantCount         = (TextView) cardView.findViewById(R.id.participants_count_open_channel);

            nameOfOpenChannel.setText(openChannel.getName());
            participantCount.setText(String.valueOf(openChannel.getParticipantCount()));

            View.OnClickListener clickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(itemEventListener != null) itemEventListener.onChannelClicked(OPEN_CHANNEL, position);
                }
            };

            cardView.setOnClickListener(clickListener);
        }
    }


    private void onBindGroupChannel(ChannelsViewHolder holder, final int position)
    {
        if(listGroupChannels != null)
        {
            holder.setChannel(listGroupChannels.get(position));

            final CardView cardView = holder.cardView;

            GroupChannel groupChannel = listGroupChannels.get(position);

            TextView nameOfGroupChannel      = (TextView) cardView.findViewById(R.id.name_of_group_channel);
            TextView usersMembersCount       = (TextView) cardView.findViewById(R.id.users_member_count_group_channel);
            TextView messagesCount           = (TextView) cardView.findViewById(R.id.messages_count_group_channel);
            TextView messageTime             = (TextView) cardView.findViewById(R.id.messages_time_group_channel);
            final ImageView userImage        = (ImageView)cardView.findViewById(R.id.user_profile_image_card_view_channels);

            // Any exception in this block skips only the name and image, which a recycled card
            // then shows empty. This includes the null user returned when no other member exists.
            // Counts and time below are still set.
            nameOfGroupChannel.setText("");
            userImage.setImageDrawable(null);
            userImage.setTag(null);
            try
            {
                // The channel is titled with the other member's nickname, not the channel name.
                final User userGroupChannel = getUserForGroupChannel(groupChannel);

                nameOfGroupChannel.setText(userGroupChannel.getNickname());
                // A download lands only while the card still shows this user (the tag tells).
                userImage.setTag(userGroupChannel.getProfileUrl());

                // Sprawdzenie czy obraz był już pobrany
                if(HiThereApplication.getInstance().isLoadedBitmap(Tools.getFileName(userGroupChannel.getProfileUrl())))
                {
                    // The image cache is keyed by the file name taken from the profile URL, so a
                    // repeat bind reuses the bitmap instead of downloading again.
                    userImage.setImageBitmap(HiThereApplication.getInstance().getLoadedBitmap(Tools.getFileName(userGroupChannel.getProfileUrl())));
                }
                else
                {
                    // Pobierz obraz użytkownika z lokalizacji
                    DownloadImageAsyncTask downloadImageAsyncTask = new DownloadImageAsyncTask(new DownloadImageAsyncTask.ImageDownloadListener()
                    {
                        @Override
                        public void onImageDownloaded(Bitmap bitmap)
                        {
                            // The bitmap goes into the ImageView captured at bind time.
                            if(userImage != null && userGroupChannel.getProfileUrl().equals(userImage.getTag())) userImage.setImageBitmap(bitmap);
                        }
                    }, cardView.getContext());
                    downloadImageAsyncTask.execute(userGroupChannel.getProfileUrl());
                }
            }
            catch (Exception ie)
            {
            }

            usersMembersCount.setText(String.valueOf(groupChannel.getMemberCount()));
            messagesCount.setText(String.valueOf(groupChannel.getUnreadMessageCount()));

            // Unread messages get a solid red badge. Zero unread falls back to the transparent red
            // colour.
            if(groupChannel.getUnreadMessageCount() > 0)
            {
                messagesCount.setBackgroundColor(Color.RED);
            }
            else
            {
                messagesCount.setBackgroundColor(cardView.getResources().getColor(R.color.colorRedTransparent));
            }

            /// UstawiTime
            if(groupChannel.getLastMessage() != null)
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(groupChannel.getLastMessage().getCreatedAt());
                // %tT prints 24-hour time with seconds, for example 14:05:09.
                messageTime.setText(String.format("%tT",calendar));
            }
            else
            {
                messageTime.setText("");
            }

            View.OnClickListener clickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(itemEventListener != null) itemEventListener.onChannelClicked(GROUP_CHANNEL, position);
                }
            };

            cardView.setOnClickListener(clickListener);
        }
    }


    /**
     * Requires sbUserLogged to be non-null. Removes the logged-in user from the list getMembers
     * returned, then returns the first remaining member, or null if none remain.
     */
    private User getUserForGroupChannel(GroupChannel groupChannel)
    {
        List<User> members = groupChannel.getMembers();

        // Wybierz użytkownika, który jest niezalogowanym użytkownikiem
        for(User user : members)
        {
            if(user.getUserId().equals(sbUserLogged.getUserId()))
            {
                members.remove(user);
                // Leaving the loop right after remove avoids a ConcurrentModificationException
                // from continuing the for-each.
                break;
            }
        }

        return members.size() >= 1 ? members.get(0) : null;
    }


    @Override
    public int getItemCount()
    {
        int countOfChannels = 0;

        if(listOpenChannels != null)
        {
            countOfChannels = listOpenChannels.size();
        }

        if(listGroupChannels != null)
        {
            countOfChannels += listGroupChannels.size();
        }

        return countOfChannels;
    }


    public void setItemEventListener(ItemEventListener itemEventListener)
    {
        this.itemEventListener = itemEventListener;
    }


    // Interfejs zdarzeń zachodzących na cardView
    public interface ItemEventListener
    {
        /**
         * position is the index within the list of channelType, not the adapter position.
         */
        void onChannelClicked(int channelType, int position);
    }

    
    public class ChannelsViewHolder extends RecyclerView.ViewHolder
    {
        private CardView cardView;
        private BaseChannel channel;

        public ChannelsViewHolder(CardView cardView)
        {
            super(cardView);
            this.cardView = cardView;
        }

        /**
         * lastPosition belongs to the adapter and is shared by all holders. A card animates only
         * when its position exceeds every position animated so far, so scrolling back never
         * replays it.
         */
        public void setAnimationCardView(int position)
        {
            if (lastPosition < position)
            {
                lastPosition = position;
                Animation anim = AnimationUtils.loadAnimation(HiThereApplication.getInstance().getBaseContext(), R.anim.enter_card_view);
                // Staggers the first nine cards by 50 ms each (0-400 ms). Later positions start
                // with no offset.
                if(position < 9) anim.setStartOffset(position * 50);
                cardView.setAnimation(anim);
            }
        }

        public BaseChannel getChannel() {
            return channel;
        }

        public void setChannel(BaseChannel channel) {
            this.channel = channel;
        }
    }

}
