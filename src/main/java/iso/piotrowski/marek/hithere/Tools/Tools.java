/*
 * Static helpers for activity views, hiding the soft keyboard, playing short sounds and naming
 * downloaded images in the cache. The view lookups use the activity set last with setActivity and
 * fail if none has been set. They cast without checking, so an id of another widget type throws
 * ClassCastException.
 */
package iso.piotrowski.marek.hithere.Tools;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

public class Tools {

    /**
     * Held until replaced by the next setActivity call.
     */
    private static Activity activity;

    public static void setActivity(Activity activity_)
    {
        activity = activity_;
    }

    public static View getView(int indexR)
    {
        return activity.findViewById(indexR);
    }

    public static EditText getEditText(int indexR)
    {
        return (EditText) getView(indexR);
    }

    public static ImageView getImageView(int indexR) {
        return (ImageView) getView(indexR);
    }

    public static Button getButton(int indexR) {
        return (Button) getView(indexR);
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        // A null activity or view does nothing.
        if (activity == null || view == null) return;
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Each call gets its own player, released once its sound has played.
     */
    public static void playSound(Context context, int soundId) {
        MediaPlayer mediaPlayer = MediaPlayer.create(context, soundId);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();
    }

    public static String getFileName(String urlWithFileName)
    {
        // Splitting "a/b/c/d.png" gives four parts, so the result is "b_d.png" (third from last,
        // then last). Fewer than four parts give the fixed "jpg.jpg", so all such inputs share one
        // cache entry.
        String split[] = urlWithFileName.split("/");
        String result = "jpg.jpg";
        if(split.length > 3)
        {
            result = split[split.length - 3] + "_" + split[split.length - 1];
        }

        return result;
    }
}
