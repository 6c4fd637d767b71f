/*
 * Screen with a URL field, a status text and play, stop and web actions. onCreate registers for
 * the service's state and metadata broadcasts, starts AudioPlayerService and binds to it. The
 * actions work only once onServiceConnected has stored the service. The status text shows the
 * state name, station name and stream title from all broadcasts received so far.
 */
package hr.lanlelin.n164866699;

import static hr.lanlelin.n164866699.service.AudioPlayerService.*;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import hr.lanlelin.n164866699.service.AudioPlayerService;
import hr.lanlelin.n164866699.web.WebActivity;

public class HomeActivity extends Activity implements ServiceConnection {

    private AudioPlayerService service;
    private EditText urlField;
    private TextView status;
    /**
     * Collects the extras of every broadcast, so a metadata broadcast doesn't erase the last state
     * and the reverse; a newer value for the same key replaces the older one.
     */
    private final Bundle shown = new Bundle();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            shown.putAll(intent.getExtras());
            String[] states = getResources().getStringArray(R.array.states);
            // The state is an index into R.array.states, so that array must follow the order of
            // the state values. Before any state broadcast it shows STATE_IDLE's entry. Example:
            // "Playing\nTest FM\nFirst song".
            status.setText(states[shown.getInt(EXTRA_STATE, STATE_IDLE)] + "\n" + shown.getString(EXTRA_ICY_NAME, "")
                    + "\n" + shown.getString(EXTRA_STREAM_TITLE, ""));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_activity);
        urlField = findViewById(R.id.url);
        status = findViewById(R.id.status);
        urlField.setText(getIntent().getStringExtra("url"));

        IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
        filter.addAction(ACTION_METADATA_CHANGED);
        // Registered before the service is started, so broadcasts from its start are seen.
        registerReceiver(receiver, filter);
        Intent intent = new Intent(this, AudioPlayerService.class);
        // Starting as well as binding keeps the service running after unbindService in onDestroy;
        // a service that is only bound ends when its last client unbinds.
        startService(intent);
        bindService(intent, this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindService(this);
        unregisterReceiver(receiver);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast works only because the service runs in this process and hands out its
        // LocalBinder.
        service = ((AudioPlayerService.LocalBinder) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    public void play(View view) {
        // "no_url" is shown both before the service is bound and when the service rejects the URL,
        // such as an empty field.
        if (service == null || !service.play(urlField.getText().toString())) status.setText(R.string.no_url);
    }

    public void stop(View view) {
        // Does nothing until the service is bound.
        if (service != null) service.stop();
    }

    public void web(View view) {
        // The field's text goes to WebActivity as "url", with its navigation bar turned on.
        startActivity(new Intent(this, WebActivity.class).putExtra("url", urlField.getText().toString())
                .putExtra("showNavigation", true));
    }
}
