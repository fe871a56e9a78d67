/*
 * Binds each entry of Wallpaper.wallpapers to a card in a RecyclerView, showing its small image
 * and passing a tap to an optional change listener. The holder keeps only the inflated CardView,
 * and the image view is looked up again on every bind. Item count and positions come straight from
 * the static array, so position n shows and reports wallpapers[n].
 */
package iso.piotrowski.marek.hithere.Wallpapers;

import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import iso.piotrowski.marek.hithere.R;

public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.WallpaperHolder> {

    private WallpaperFragment.WallpaperChangeListener wallpaperChangeListener;

    public WallpaperAdapter() {
    }

    public void setWallpaperChangeListener(final WallpaperFragment.WallpaperChangeListener wallpaperChangeListener) {
        this.wallpaperChangeListener = wallpaperChangeListener;
    }


    public class WallpaperHolder extends RecyclerView.ViewHolder  {

        CardView cardView;

        public WallpaperHolder(CardView cardView) {
            super(cardView);
            this.cardView = cardView;

        }
    }

    @Override
    public WallpaperHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CardView cardView = (CardView)LayoutInflater.from(parent.getContext()).inflate(R.layout.wallpaper_card_view, parent, false);
        return new WallpaperHolder(cardView);

    }

    @Override
    public void onBindViewHolder(WallpaperHolder holder, final int position) {
        final CardView cardView = holder.cardView;

        // The Handler is created on the binding thread, and setting the image is posted to its
        // queue, so the thumbnail is set after this bind returns rather than during it.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {

                ImageView wallpaperImage =  (ImageView) cardView.findViewById(R.id.wallpaper_image_card_view);
                wallpaperImage.setImageResource(Wallpaper.wallpapers[position].getWallpaperIdSmall());
            }
        });

        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; if none has been set, a tap does nothing.
                if (wallpaperChangeListener != null) {
                    wallpaperChangeListener.onWallpaperChanged(Wallpaper.wallpapers[position]);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // Bind indexes the array by position, so the count has to be exactly the array length.
        return Wallpaper.wallpapers.length;
    }
}
