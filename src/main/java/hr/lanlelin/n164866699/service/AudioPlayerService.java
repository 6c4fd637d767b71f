/*
 * Plays an internet audio stream through a local StreamProxy and reports player state and stream
 * metadata to other components through broadcasts. Clients bind through LocalBinder and call
 * play(), which stores the url and sets the notification fields. It then broadcasts
 * STATE_PREPARING and starts a background task. The task probes the stream's content type, picks
 * an AAC or MediaPlayer container and plays the proxied url; a failed start becomes STATE_ERROR.
 * The proxy reports metadata to playerMetadata, and a connectivity receiver pauses the container
 * when the network drops and replays the stored url when it returns. onCreate must run before
 * play(), because the proxy and the notification builder are created there.
 */
package hr.lanlelin.n164866699.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.shoutem.stream.AACPlayerContainer;
import com.shoutem.stream.MediaPlayerContainer;
import com.shoutem.stream.MetadataCallback;
import com.shoutem.stream.PlayerContainer;
import com.shoutem.stream.StreamProxy;

import hr.lanlelin.n164866699.HomeActivity;
import hr.lanlelin.n164866699.R;

import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class AudioPlayerService extends Service implements MetadataCallback {

    private static final String TAG = AudioPlayerService.class.getName();
    /**
     * Starts as IDLE. It changes through setState so that each change is broadcast, and both the
     * network receiver and playerMetadata read it.
     */
    private int state = STATE_IDLE;
    private final IBinder binder = new LocalBinder();
    private StreamProxy proxy;
    private ConnectivityManager connectivityManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * The last url accepted by play(). The network receiver replays it after reconnecting.
     */
    public String url;

    /**
     * Prefixed with the package name, e.g. "hr.lanlelin.n164866699.service.ACTION_STATE_CHANGED".
     */
    public static final String ACTION_STATE_CHANGED = AudioPlayerService.class.getPackage().getName() + ".ACTION_STATE_CHANGED";
    public static final String ACTION_METADATA_CHANGED = AudioPlayerService.class.getPackage().getName() + ".ACTION_METADATA_CHANGED";

    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_ICY_NAME = "icy-name";
    public static final String EXTRA_STREAM_TITLE = "StreamTitle";

    /**
     * These codes travel in EXTRA_STATE. The network receiver's own stops pass STATE_PAUSE to the
     * container, and only that state is resumed on reconnection.
     */
    public static final int STATE_STOP = 0;
    public static final int STATE_PLAY = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_IDLE = 3;
    public static final int STATE_ERROR = 4;
    public static final int STATE_PAUSE = 5;

    /**
     * Broadcasts on every call, even when the value is unchanged. Listeners read the code from
     * EXTRA_STATE.
     */
    public void setState(int state) {
        this.state = state;

        Intent intent = new Intent();
        intent.setAction(ACTION_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state);
        sendBroadcast(intent);
    }

    public int getState() {
        return state;
    }

    private PlayerContainer container;
    /**
     * Ignores connectivity changes until play() has created a container. Each branch below either
     * pauses the stream or resumes it.
     */
    private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (container != null) {
                boolean noConnectivity = intent.getBooleanExtra(
                        ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);

                // A "dataDisabled" reason is handled the same way as a complete loss of
                // connectivity.
                if (noConnectivity || "dataDisabled".equals(reason)) {
                    Log.i(TAG, "No connectivity or data was disabled - stopping stream");
                    container.stop(STATE_PAUSE);
                }
                else {
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    if (info != null && info.isConnectedOrConnecting()) {
                        if (info.isConnected()) {
                            // Resumes only from STATE_PAUSE, so a stream in any other state is not
                            // restarted. It is played again through the proxy rather than from the
                            // raw url.
                            if (state == STATE_PAUSE) {
                                Log.i(TAG, "Network type changed - try to play stream again");
                                container.play(proxy.getProxyUrl(url));
                            }
                        }
                        else {
                            Log.i(TAG, "No network connection - stopping stream");
                            container.stop(STATE_PAUSE);
                        }
                    }
                    else {
                        Log.i(TAG, "No active network - stopping stream");
                        container.stop(STATE_PAUSE);
                    }
                }
            }
        }
    };

    @Override
    public int onStartCommand(final Intent intent, int flags, int startID) {
        // START_STICKY asks the system to recreate the service after it is killed. The start
        // intent itself is not used.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here for the whole life of the service and unregistered in onDestroy.
        registerReceiver(networkStateReceiver, intentFilter);

        notificationBuilder = new NotificationCompat.Builder(this);

        proxy = new StreamProxy();

        proxy.setMetadataCallback(this);
        // The proxy must be running before play() and the receiver call getProxyUrl.
        proxy.init();
        proxy.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (container != null) {
            container.onDestroy();
        }

        unregisterReceiver(networkStateReceiver);

        proxy.stop();
        proxy = null;
    }

    /**
     * Returns true only for a non-empty url, and true means the probing task was started, not that
     * playback began. For example, play("") returns false and leaves the state untouched.
     */
    public boolean play(final String url) {
        boolean result = false;
        if (!TextUtils.isEmpty(url)) {
            this.url = url;

            initNotificationBuilder(url);

            CheckStreamTypeAndPlayTask task = new CheckStreamTypeAndPlayTask();
            // Broadcast before the task starts, so listeners see PREPARING ahead of any result.
            setState(STATE_PREPARING);
            task.execute(url);

            result = true;
        }

        return result;
    }

    private void initNotificationBuilder(String url) {
        Intent notificationIntent = new Intent(this, HomeActivity.class);
        notificationIntent.putExtra("url", url);

        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent, and each call replaces
        // its "url" extra.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String contentTitle = getString(R.string.shoutem_app_name) + " radio player";

        notificationBuilder.setContentTitle(contentTitle)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon)
                .setOngoing(true);
    }

    public void stop() {
        if (container != null) {
            container.stop();
        }
    }

    /**
     * Uses the same NOTIFICATION_ID as playerMetadata, so later metadata updates replace this
     * notification.
     */
    public void startForeground() {
        setState(STATE_PLAY);

        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    private class CheckStreamTypeAndPlayTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            String realUrl = strings[0];

            // Stays false when the connection fails or no audio content type mentions "aac". In
            // that case MediaPlayerContainer is used.
            boolean isAac = false;
            try {
                URL url = new URL(realUrl);
                URLConnection cn = url.openConnection();
                cn.setRequestProperty("Connection", "close");
                cn.connect();
                Map<String, List<String>> map = cn.getHeaderFields();

                for (Map.Entry<String, List<String>> me : map.entrySet()) {
                    // Header names are compared without regard to case. The status-line entry may
                    // have a null key, and equalsIgnoreCase then returns false.
                    if ("content-type".equalsIgnoreCase(me.getKey())) {
                        // non-audio types are skipped; an audio type mentioning "aac" selects the AAC player
                        for (String contentType : me.getValue()) {
                            if (!contentType.startsWith("audio/")) {
                                Log.w(TAG, "Content type not audio: " + contentType);
                                continue;
                            }
                            if (contentType.contains("aac")) {
                                isAac = true;
                            }
                        }
                    }
                }
                // Closes the probe connection. The stream is fetched again later through the
                // proxy.
                cn.getInputStream().close();
            } catch (Exception ex) {
                Log.e(TAG, "Could not connect to " + url, ex);
            }

            // The previous container is released before it is replaced, so two players never stay
            // alive together.
            if (container != null) container.onDestroy();
            if (isAac){
                container = new AACPlayerContainer(AudioPlayerService.this);
            } else {
                container = new MediaPlayerContainer(AudioPlayerService.this);
            }

            String proxyUrl = proxy.getProxyUrl(realUrl);

            // The container's play result becomes the task result. onPostExecute handles it on the
            // main thread.
            return container.play(proxyUrl);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                setState(STATE_ERROR);
            }
        }
    }

    @Override
    public synchronized  void playerMetadata(String key, String val) {
        Log.d(TAG, "Metadata: key=" + key + ", val=" + val);
        Intent intent = new Intent();
        intent.setAction(ACTION_METADATA_CHANGED);
        if (EXTRA_ICY_NAME.equalsIgnoreCase(key) && !TextUtils.isEmpty(val)) {
            notificationBuilder.setContentTitle(val);
            intent.putExtra(EXTRA_ICY_NAME, val);
        }
        else if (EXTRA_STREAM_TITLE.equalsIgnoreCase(key)) {
            notificationBuilder.setContentText(val);
            intent.putExtra(EXTRA_STREAM_TITLE, val);
        }

        // getExtras() is null when no extra was added, so other keys send no broadcast.
        if (intent.getExtras() != null) {
            sendBroadcast(intent);
        }

        // Refreshes the notification only while playing. Otherwise the builder keeps the values
        // until startForeground builds it.
        if (state == STATE_PLAY) {
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    public class LocalBinder extends Binder {

        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    private static final int NOTIFICATION_ID = 1;
}
