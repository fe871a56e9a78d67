/*
 * Shows a list of SendBird users as cards with nick and profile picture, and reports the user on a
 * tapped card to a UserSelectedListener. Pictures come from an application-wide bitmap cache
 * reached through HiThereApplication, keyed by the file name in the profile URL. On a miss, a
 * DownloadImageAsyncTask fetches the picture, and the card's tag decides whether the result still
 * applies. The adapter keeps the list it is given, and its item count follows that list's size.
 */
package iso.piotrowski.marek.hithere.Users;

import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sendbird.android.User;

import iso.piotrowski.marek.hithere.R;
import iso.piotrowski.marek.hithere.Tools.DownloadImageAsyncTask;
import iso.piotrowski.marek.hithere.Tools.HiThereApplication;
import iso.piotrowski.marek.hithere.Tools.Tools;

import java.util.List;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.UsersCardViewHolder> {
    /**
     * Held by reference; the positions passed to onBindViewHolder and selectedUser index this
     * list.
     */
    private List<User> userList;

    private UserSelectedListener userSelectedListener;


    public interface UserSelectedListener {
        void onUserSelected(User user);
    }


    public UsersAdapter(List<User> userList, UserSelectedListener userSelectedListener) {
        this.userList = userList;
        this.userSelectedListener = userSelectedListener;
    }

    @Override
    public UsersCardViewHolder onCreateViewHolder(ViewGroup parent,
                                                  int viewType) {

        //Inflate the layout, initialize the viewHolder
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the card to its parent itself.
        CardView cardView = (CardView) inflater.inflate(R.layout.users_card_view, parent, false);
        return new UsersCardViewHolder(cardView);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the default view type is used, so every row is a users_card_view card.
        return super.getItemViewType(position);
    }


    @Override
    public void onBindViewHolder(UsersCardViewHolder holder, final int position) {

        final CardView cardView = holder.cardView;

        final ImageView userImage = (ImageView) cardView.findViewById(R.id.user_profile_image_card_view_drawer);
        final TextView userNick = (TextView) cardView.findViewById(R.id.nick_name_card_view_drawer);

        userNick.setText(userList.get(position).getNickname());

        // The cache is keyed by the file name taken from the profile URL. A download starts only
        // on a miss, with the card emptied, and lands only while the card still shows this user
        // (the tag tells).
        userImage.setTag(userList.get(position).getProfileUrl());
        if (HiThereApplication.getInstance().isLoadedBitmap(Tools.getFileName(userList.get(position).getProfileUrl())))
            userImage.setImageBitmap(HiThereApplication.getInstance().getLoadedBitmap(Tools.getFileName(userList.get(position).getProfileUrl())));
        else {
            userImage.setImageDrawable(null);
            DownloadImageAsyncTask downloadImageAsyncTask = new DownloadImageAsyncTask(new DownloadImageAsyncTask.ImageDownloadListener() {
                @Override
                public void onImageDownloaded(Bitmap bitmap) {
                    // Compares the profile URL of the user at the position captured at bind time
                    // with the card's current tag. If the card has since been rebound to a user
                    // with a different URL, the bitmap is dropped.
                    if (userImage != null && userList.get(position).getProfileUrl().equals(userImage.getTag())) {
                        userImage.setImageBitmap(bitmap);
                    }
                }
            }, cardView.getContext());
            downloadImageAsyncTask.execute(userList.get(position).getProfileUrl());
        }

        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured when this card was bound.
                selectedUser(position);
            }
        });
    }

    public void selectedUser(int position) {
        // Taps are ignored when no listener was given.
        if (userSelectedListener != null) {
            userSelectedListener.onUserSelected(userList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    public class UsersCardViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;


        public UsersCardViewHolder(CardView cardView) {
            super(cardView);
            this.cardView = cardView;
        }
    }


}
