/*
 * Shows the wallpaper catalogue as a two-column grid and closes itself once the user picks one.
 * The host may set an outer listener at any time before a pick. onActivityCreated wraps that
 * listener in an adapter listener, which passes the choice on and then pops the back stack.
 */
package iso.piotrowski.marek.hithere.Wallpapers;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import iso.piotrowski.marek.hithere.R;

public class WallpaperFragment extends Fragment {

    private WallpaperAdapter wallpaperAdapter;
    private WallpaperChangeListener wallpaperChangeListener;

    public WallpaperFragment() {
    }

    public void setWallpaperChangeListener(final WallpaperChangeListener wallpaperChangeListener) {
        this.wallpaperChangeListener = wallpaperChangeListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallpaper, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        wallpaperAdapter = new WallpaperAdapter();

        wallpaperAdapter.setWallpaperChangeListener(new WallpaperChangeListener() {
            @Override
            public void onWallpaperChanged(Wallpaper wallpaper) {
                if (wallpaperChangeListener!= null) {
                    wallpaperChangeListener.onWallpaperChanged(wallpaper);
                }
                // The pop runs even when no outer listener is set, so every tap leaves the grid.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);

        // The recycler view is looked up through the activity, so the fragment's layout must
        // already be in the activity's view tree; this is why the lookup happens here and not in
        // onCreateView.
        RecyclerView wallpaperRecyclerView = (RecyclerView)getActivity().findViewById(R.id.wallpaper_recycler_view);


        wallpaperRecyclerView.setAdapter(wallpaperAdapter);
        wallpaperRecyclerView.setLayoutManager(gridLayoutManager);

    }

    public interface WallpaperChangeListener {
        void onWallpaperChanged(Wallpaper wallpaper);
    }
}
