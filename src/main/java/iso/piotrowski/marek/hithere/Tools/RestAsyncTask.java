package iso.piotrowski.marek.hithere.Tools;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends an HTTP DELETE to SendBird's REST API with the API token. Expects (url, channelUrl); the
 * result is the response code, or -1 when the request could not be made.
 */
public class RestAsyncTask extends AsyncTask<String, Void, Integer> {

    @Override
    protected Integer doInBackground(String... strings) {
        int responseCode = -1;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(strings[0]).openConnection();
            connection.setRequestMethod("DELETE");
            connection.setRequestProperty("Api-Token", SendBirdManager.API_TOKEN);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf8");
            responseCode = connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
        }
        return responseCode;
    }
}
