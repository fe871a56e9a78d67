package iso.piotrowski.marek.hithere.Channels;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.OpenChannel;

import iso.piotrowski.marek.hithere.R;
import iso.piotrowski.marek.hithere.Tools.HiThereApplication;
import iso.piotrowski.marek.hithere.Tools.SbUser;
import iso.piotrowski.marek.hithere.Tools.SendBirdManager;
import iso.piotrowski.marek.hithere.Tools.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Hosts the channel list. It rebuilds the adapter from the SendBirdManager lists while started,
 * and deletes group channels on a left swipe.
 */
public class ChannelsFragment extends Fragment
{
    // Lista obsługiwanych open channel
    private List<OpenChannel>  listOpenChannels;
    private List<GroupChannel> groupChannelList;
    private ChannelsAdapter.ItemEventListener itemEventListener;
    private RecyclerView recyclerView;
    private SbUser sbUserLogged;
    // UUID obsługa eventów na kanałach
    private UUID uuidHandlerMessages = UUID.randomUUID();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_open_channel, container, false);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Lists handed over before the activity existed were only stored. This shows them now.
        if(listOpenChannels != null || groupChannelList != null)
        {
            showOpenAndGroupChannels(listOpenChannels, groupChannelList);
        }

        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout)getActivity().findViewById(R.id.swipe_refresh_layout);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                HiThereApplication.getInstance().getSendBirdManager().getChannelsFromSendBird();
                // The spinner is stopped right away instead of waiting for the fetch.
                refreshingChannels(false);
            }
        });
    }


    private void refreshingChannels(boolean refreshing)
    {
        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout)getActivity().findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }



    /**
     * The lists are stored before anything that can fail. If the activity or view is not available
     * yet, the exception is swallowed and onActivityCreated shows the stored lists later.
     */
    public void showOpenAndGroupChannels(List<OpenChannel> listOpenChannels, List<GroupChannel> groupChannelList)
    {
        try
        {
            this.listOpenChannels = listOpenChannels;
            this.groupChannelList = groupChannelList;

            recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycler_open_channel);

            ChannelsAdapter channelsAdapter = new ChannelsAdapter(listOpenChannels,groupChannelList,sbUserLogged);

            // A full show plays the entry animation. Updates in refreshOpenAndGroupChannels do
            // not.
            channelsAdapter.setRefresh(true);

            setAdapterItemListener(channelsAdapter);

            recyclerView.setAdapter(channelsAdapter);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);

            setRecyclerViewTouchHelper();
        }
        catch (Exception e){}
    }


    public void refreshOpenAndGroupChannels(List<OpenChannel> listOpenChannels, List<GroupChannel> groupChannelList)
    {
        // Does nothing until showOpenAndGroupChannels has found the RecyclerView.
        if(recyclerView != null)
        {
            this.listOpenChannels = listOpenChannels;
            this.groupChannelList = groupChannelList;

            ChannelsAdapter channelsAdapter = new ChannelsAdapter(listOpenChannels,groupChannelList,sbUserLogged);

            channelsAdapter.setRefresh(false);

            setAdapterItemListener(channelsAdapter);

            // Passing false keeps the existing views and rebinds them, instead of recycling every
            // view.
            recyclerView.swapAdapter(channelsAdapter,false);
        }

    }


    public void setRecyclerViewTouchHelper()
    {
        // Left swipe only. No drag directions.
        ItemTouchHelper.SimpleCallback callback = new  ItemTouchHelper.SimpleCallback(0,ItemTouchHelper.LEFT)
        {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }


            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
            {
                // Only group channels are deleted. Swiping an open channel does nothing here.
                if(viewHolder.getItemViewType() == ChannelsAdapter.GROUP_CHANNEL)
                {
                    ChannelsAdapter.ChannelsViewHolder channelsViewHolder = (ChannelsAdapter.ChannelsViewHolder)viewHolder;
                    HiThereApplication.getInstance().getSendBirdManager().deleteGroupChannel(channelsViewHolder.getChannel());
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,int actionState, boolean isCurrentlyActive)
            {
                // Ustawienia margin
                int margin     = 10;

                // For other types, super is not called, so their view is not translated while
                // swiped.
                if(viewHolder.getItemViewType() == ChannelsAdapter.GROUP_CHANNEL)
                {
                    super.onChildDraw(c,recyclerView,viewHolder,dX,dY,actionState,isCurrentlyActive);

                    View itemView = viewHolder.itemView;

                    // Pozycja x
                    int x = itemView.getLeft() + margin;
                    // Pozycja y
                    int y = itemView.getTop() + margin;
                    // Rozmiar w poziomie
                    int width = itemView.getWidth() - (margin * 2);
                    // Rozmiar w pionie
                    int height = itemView.getHeight() - (margin * 2);

                    Paint p = new Paint();
                    // Half-transparent red behind the swiped card.
                    p.setARGB(128,200,0,0);

                    c.drawRect(new Rect(x, y, x + width, y + height), p);

                    Bitmap trashImg = BitmapFactory.decodeResource(itemView.getResources(),android.R.drawable.ic_menu_delete);

                    p.setARGB(255,255,255,255);

                    // Places the trash icon in the bottom-right corner of the box, inset by the
                    // margin once more.
                    c.drawBitmap(trashImg,
                                 x + width - trashImg.getWidth() - margin,
                                 y + height - trashImg.getHeight() - margin,
                                 p);
                }

            }
        };

        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
    }


    public void setItemEventListener(ChannelsAdapter.ItemEventListener itemEventListener) {
        this.itemEventListener = itemEventListener;
    }

    private void setAdapterItemListener(ChannelsAdapter channelsAdapter)
    {
        channelsAdapter.setItemEventListener(this.itemEventListener);
    }



    public void setSbUserLogged(SbUser sbUserLogged) {
        this.sbUserLogged = sbUserLogged;
    }


    @Override
    public void onStart()
    {
        super.onStart();

        final HiThereApplication app = HiThereApplication.getInstance();

        if(app.getSendBirdManager() != null)
        {
            // Registered in onStart and removed in onStop, so updates reach this fragment only
            // while it is visible.
            app.getSendBirdManager().registerChannelListener(uuidHandlerMessages,
                                                          null,
                                                          new SendBirdManager.SendBirdListener()
                {
                    @Override
                    public void onReceiveMessage(BaseMessage message, boolean playSound)
                    {
                        if(playSound) playMessageSound();
                        // Rebuilds from the manager's current lists rather than patching the
                        // message into the adapter.
                        refreshOpenAndGroupChannels(app.getSendBirdManager().getListOpenChannels(),
                                app.getSendBirdManager().getListGroupChannels());
                    }

                    @Override
                    public void onChannelDeleted(String channelUrl)
                    {
                        // Pobranie aktualnych channeli z SendBird
                        app.getSendBirdManager().getChannelsFromSendBird();
                    }
                }
            );
        }
    }

    private void playMessageSound()
    {
        Tools.playSound(getActivity(), R.raw.done);
    }

    @Override
    public void onStop()
    {
        HiThereApplication app = HiThereApplication.getInstance();

        if(app.getSendBirdManager() != null)
        {
            app.getSendBirdManager().unregisterChannelListener(uuidHandlerMessages);
        }

        super.onStop();
    }

    /**
     * Writes the open list first, then the group list. loadChannels must read them in the same
     * order. On an IO error the file is deleted so a partial write is never read later.
     */
    private void saveChannels()
    {
        String fileName = getActivity().getFilesDir() + "/channels.save";

        try
        {
            File messageLogs = new File(fileName);

            FileOutputStream fileOutputStream = new FileOutputStream(messageLogs);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(listOpenChannels);
            objectOutputStream.writeObject(groupChannelList);

            objectOutputStream.flush();
            objectOutputStream.close();

        }
        catch (IOException io)
        {
            File messageLogs = new File(fileName);
            if(messageLogs.exists()) messageLogs.delete();
        }
    }

    private void loadChannels()
    {
        String fileName = getActivity().getFilesDir() + "/channels.save";

        try
        {
            File messageLogs = new File(fileName);

            if(messageLogs.exists())
            {
                FileInputStream fileInputStream = new FileInputStream(messageLogs);
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                // Read order must match saveChannels: open channels first, then group channels.
                listOpenChannels  = (ArrayList<OpenChannel>)objectInputStream.readObject();
                groupChannelList  = (ArrayList<GroupChannel>)objectInputStream.readObject();
                objectInputStream.close();
            }
        }
        catch (IOException io)
        {
            // An unreadable file is deleted, leaving the current lists unchanged.
            File messageLogs = new File(fileName);
            if(messageLogs.exists()) messageLogs.delete();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

}
