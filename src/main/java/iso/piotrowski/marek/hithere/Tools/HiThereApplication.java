/*
 * Holds process-wide state: a static reference to itself set in onCreate, a synchronized bitmap
 * cache keyed by file name, the list of chat users and the SendBirdManager in use. Other classes
 * reach it through getInstance, which returns null until onCreate has run.
 */
package iso.piotrowski.marek.hithere.Tools;

import android.app.Application;
import android.graphics.Bitmap;

import com.sendbird.android.User;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HiThereApplication extends Application {

    private static HiThereApplication hiThereApplication;
    private Map<String, Bitmap> loadedBitmap;
    private SendBirdManager sendBirdManager;

    /**
     * Stays null until setUserList is called; SendBirdManager.isNewUser treats null as knowing no
     * users.
     */
    private List<User> userList;


    public List<User> getUserList() {
        return userList;
    }

    public void setUserList(List<User> userList) {
        this.userList = userList;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        hiThereApplication = this;
        // The cache must exist before any download finishes, because addLoadedBitmap does not
        // check for null.
        hiThereApplication.inicjalizacja();

    }

    public static HiThereApplication getInstance() {
        return hiThereApplication;
    }



    private void inicjalizacja() {
        // The cache is unbounded; entries stay until clearLoadedBitmap() is called. Downloads add
        // to it from background threads, so every access is synchronized.
        loadedBitmap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    }

    public void addLoadedBitmap(String fileName, Bitmap bitmap)
    {
        loadedBitmap.put(fileName, bitmap);
    }

    /**
     * A key mapped to null would report true here but give null from getLoadedBitmap;
     * DownloadImageAsyncTask never stores null.
     */
    public boolean isLoadedBitmap(String fileName)
    {
        return loadedBitmap.containsKey(fileName);
    }

    public Bitmap getLoadedBitmap(String fileName)
    {
        return loadedBitmap.get(fileName);
    }

    public void clearLoadedBitmap()
    {
        loadedBitmap.clear();
    }

    public SendBirdManager getSendBirdManager() {
        return sendBirdManager;
    }

    public void setSendBirdManager(SendBirdManager sendBirdManager) {
        this.sendBirdManager = sendBirdManager;
    }
}
