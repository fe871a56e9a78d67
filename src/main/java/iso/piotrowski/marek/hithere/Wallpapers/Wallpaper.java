/*
 * Holds a fixed catalogue of wallpapers, each pairing a full drawable resource id with a small one
 * that the grid shows as a thumbnail.
 */
package iso.piotrowski.marek.hithere.Wallpapers;

import iso.piotrowski.marek.hithere.R;

public class Wallpaper {

    /**
     * Array order defines grid order: adapter position n reads wallpapers[n], so reordering
     * changes which image a tap selects.
     */
    public static Wallpaper[] wallpapers = {
       new Wallpaper(R.drawable.tapetax01, R.drawable.tapetax01s),
       new Wallpaper(R.drawable.tapetax02, R.drawable.tapetax02s),
       new Wallpaper(R.drawable.tapetax03, R.drawable.tapetax03s),
       new Wallpaper(R.drawable.tapetax04, R.drawable.tapetax04s),
       new Wallpaper(R.drawable.tapetax05, R.drawable.tapetax05s),
       new Wallpaper(R.drawable.tapetax06, R.drawable.tapetax06s),
       new Wallpaper(R.drawable.tapetax07, R.drawable.tapetax07s),
       new Wallpaper(R.drawable.tapetax08, R.drawable.tapetax08s)
    };

    private int wallpaperId;
    private int wallpaperIdSmall;

    public Wallpaper(int wallpaperId, int wallpaperIdSmall) {
        this.wallpaperId = wallpaperId;
        this.wallpaperIdSmall = wallpaperIdSmall;

    }

    public int getWallpaperId() {
        return wallpaperId;
    }

    public int getWallpaperIdSmall() {
        return wallpaperIdSmall;
    }


}
