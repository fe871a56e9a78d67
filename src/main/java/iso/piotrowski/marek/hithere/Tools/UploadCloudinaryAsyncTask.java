/*
 * Uploads a local JPEG to Cloudinary in the background and gives the resulting URL, or null, to a
 * listener on the main thread. It expects a folder path and a file name without extension. The
 * file read is folder/name.jpg, and its public id is the name under the HITHERE folder. A new
 * Cloudinary client is built for each upload.
 */
package iso.piotrowski.marek.hithere.Tools;

import android.os.AsyncTask;
import android.util.Log;

import com.cloudinary.Cloudinary;
import com.cloudinary.Uploader;
import com.cloudinary.utils.ObjectUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UploadCloudinaryAsyncTask extends AsyncTask<String, Void, String> {

    private Cloudinary cloudinary;
    private UserProfileUrlListener userProfileUrlListener;

    public interface UserProfileUrlListener
    {
        void onUserProfileUrlChanged(String url);
    }

    public UploadCloudinaryAsyncTask(UserProfileUrlListener userProfileUrlListener)
    {
        this.userProfileUrlListener = userProfileUrlListener;
    }

    @Override
    protected String doInBackground(String... strings) {
        String url = null;
        try
        {
        // With fewer than two arguments nothing is uploaded and the listener gets null.
        if(strings.length >= 2)
        {
            String folderPath = strings[0];
            String fileName = strings[1];
            startCloudinary();
            Uploader uploader = cloudinary.uploader();
            Map params = ObjectUtils.asMap(
                    "public_id", "HITHERE/"+fileName);
            // A result map without a "url" entry also gives null.
            url = (String)  uploader.upload(new File(folderPath,fileName + ".jpg"), params).get("url");

        }
        }catch(Exception e){
            // The listener only gets null, so the cause is kept in the log.
            Log.w("UploadCloudinary", "Upload failed", e);
        }


        return url;
    }

    @Override
    protected void onPostExecute(String s) {
        // Called without a null check, so the listener must be non-null.
        userProfileUrlListener.onUserProfileUrlChanged(s);
    }

    private void startCloudinary()
    {
        Map config = new HashMap();
        config.put("cloud_name", "YOUR_CLOUD_NAME");
        config.put("api_key", "YOUR_CLOUDINARY_API_KEY");
        config.put("api_secret", "YOUR_CLOUDINARY_API_SECRET");
        // upload_prefix replaces the default base address that upload requests go to.
        config.put("upload_prefix", "http://127.0.0.1:17480");
        cloudinary = new Cloudinary(config);
    }
}
