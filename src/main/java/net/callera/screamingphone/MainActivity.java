/*
 * A single screen whose one button starts or stops the free-fall watcher service. The click
 * handler reads the static running flag in WatcherService to decide which to do: starting goes
 * through an intent, and stopping goes through a broadcast to the service. The button label and
 * status text are redrawn from that same flag on resume and whenever the service broadcasts a
 * status change, so the screen shows the service's actual state rather than the last click.
 */
package net.callera.screamingphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    Button mStartButton;
    TextView mMainStatus;
    BroadcastReceiver mStatusChangedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The hardware volume keys adjust the alarm stream while this screen is shown, which is
        // the stream the service plays its sound on.
        setVolumeControlStream(AudioManager.STREAM_ALARM);

        // Setup UI
        mStartButton = findViewById(R.id.start_button);
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("MainActivity", "Start button clicked.");
                // The branch depends on the static flag, not on the button label; the label only
                // changes after the service reports its new state.
                if (!WatcherService.g_WatcherIsRunning) {
                    startWatcherService();
                } else {
                    stopWatcherService();
                }
            }
        });
        mMainStatus = findViewById(R.id.main_status);

        // Register status changed receiver
        IntentFilter statusChangedIntentFilter = new IntentFilter();
        statusChangedIntentFilter.addAction(WatcherService.WATCHER_SERVICE_STATUS_CHANGED);
        // WatcherService broadcasts each change to its running state, so the button label and
        // status text follow it. Unregistered in onDestroy.
        registerReceiver(mStatusChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateStatus();
            }
        }, statusChangedIntentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is read again each time the screen returns, so the text is correct even before
        // any broadcast arrives.
        updateStatus();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive this activity.
        unregisterReceiver(mStatusChangedReceiver);
        super.onDestroy();
    }

    /**
     * Runs when user clicks Start
     */
    private void startWatcherService() {
        // Start the watcher service
        Intent watcherServiceIntent = new Intent(this, WatcherService.class);
        startService(watcherServiceIntent);
    }

    /**
     * Runs when user clicks Stop
     */
    private void stopWatcherService() {
        // Stop the watcher service
        Intent stopWatcherIntent = new Intent(WatcherService.STOP_WATCHER_SERVICE);
        // No stopService call is made here; the service's own receiver handles this broadcast and
        // stops it. If the service isn't running, no receiver in this code gets the broadcast.
        sendBroadcast(stopWatcherIntent);
    }

    private void updateStatus() {
        if (WatcherService.g_WatcherIsRunning) {
            mStartButton.setText(R.string.stop);
            mMainStatus.setText(R.string.main_started);
        } else {
            mStartButton.setText(R.string.start);
            mMainStatus.setText(R.string.main_not_started);
        }
    }
}
