/*
 * Downloads an image on a background thread and decodes it into a Bitmap. A decoded result is
 * stored in the application-wide bitmap cache under a name derived from its URL. The Bitmap, or
 * null on any failure, then goes to the listener on the main thread. Only the first string passed
 * to execute is read.
 */
package iso.piotrowski.marek.hithere.Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DownloadImageAsyncTask extends AsyncTask<String, Void, Bitmap> {

    private ImageDownloadListener imageDownloadListener;
    private Context context;

    public interface ImageDownloadListener {
        void onImageDownloaded(Bitmap bitmap);
    }

    public DownloadImageAsyncTask(ImageDownloadListener imageDownloadListener, Context context) {
        this.imageDownloadListener = imageDownloadListener;
        this.context = context;
    }

    @Override
    protected Bitmap doInBackground(String... strings) {

        Bitmap bitmap = null;
        URLConnection connection = null;
        InputStream in = null;
        try
        {
            // Any exception from here on is swallowed, and bitmap stays null unless decoding had
            // already finished, so the listener receives null.
            URL url = new URL(strings[0]);
            connection = url.openConnection();
            in = new BufferedInputStream(connection.getInputStream());
            bitmap = BitmapFactory.decodeStream(in);
            // The cache key comes from Tools.getFileName, so two URLs that yield the same name
            // overwrite each other's entry.
            saveImage(strings[0], bitmap);

        }catch(Exception e){}
        finally
        {
            // Closing the stream, or dropping the connection when no stream came, releases it
            // whether or not the download worked.
            try
            {
                if(in != null) in.close();
                else if(connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
            }catch(Exception e){}
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Called without a null check, so the listener given to the constructor must be non-null.
        imageDownloadListener.onImageDownloaded(bitmap);
    }


    private void saveImage(String urlWithFileName, Bitmap bitmap)
    {
        // A failed decode gives null, which is never cached.
        if(bitmap != null)
        {
            try
            {
                HiThereApplication.getInstance().addLoadedBitmap(Tools.getFileName(urlWithFileName), bitmap);
            }catch (Exception e){}

        }
    }

}
