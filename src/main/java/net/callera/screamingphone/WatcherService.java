/*
 * A started foreground service that watches for free fall and plays an alarm sound when it detects
 * one. onCreate sets things up in this order: a stop receiver, the media player and audio manager,
 * a partial wake lock, an accelerometer listener at about 20 Hz, and a foreground notification; it
 * then publishes the running state. Each sensor sample goes to onSensorChanged, which counts
 * consecutive near-zero readings and calls scream once enough have built up. scream plays the
 * prepared asset under transient audio focus, and onCompletion gives that focus back. onDestroy
 * undoes the setup and clears the static flag that MainActivity reads.
 */
package net.callera.screamingphone;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;

public class WatcherService extends Service implements SensorEventListener, MediaPlayer.OnCompletionListener {

    public static final String STOP_WATCHER_SERVICE = "net.callera.screamingphone.STOP_WATCHER_SERVICE";
    public static final String WATCHER_SERVICE_STATUS_CHANGED = "net.callera.screamingphone.WATCHER_SERVICE_STATUS_CHANGED";

    /**
     * This flag is static so MainActivity can read it without binding to the service. It is
     * written only in setStatus, which also broadcasts the change.
     */
    public static boolean g_WatcherIsRunning = false;

    private MediaPlayer mMediaPlayer;
    /**
     * Cleared when a scream starts and set again only by a sample at or above the threshold, so
     * one continuous fall plays at most one scream.
     */
    private boolean mShouldScream = true;
    /**
     * Counts consecutive samples below the threshold; any sample at or above the threshold resets
     * it to zero.
     */
    private int mCounter = 0;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;

    private AudioManager mAudioManager;
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;

    private OnStopReceiver mStopReceiver;

    private final int ACCELEROMETER_REPORTING_PERIOD_US = 50000; // microseconds = 20Hz
    /**
     * With a requested period of 50,000 us, five low samples in a row amount to roughly a quarter
     * second of free fall before the first scream.
     */
    private final int COUNTER_THRESHOLD = 5;
    // Accelerometer reading (in GS) below which we need to be in free-fall
    // (expressed as 1/10 of G)
    private final float SCREAM_THRESHOLD_GS = 0.1F;
    private final int WATCHER_SERVICE_NOTIFICATION_ID = 8008135;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("WatcherService", "onCreate");

        // Register stop service listener
        mStopReceiver = new OnStopReceiver();
        IntentFilter stopWatcherIntentFilter = new IntentFilter();
        stopWatcherIntentFilter.addAction(STOP_WATCHER_SERVICE);
        registerReceiver(mStopReceiver, stopWatcherIntentFilter);

        // Prepare media player
        prepareMediaPlayer();

        // Setup a wake lock so we can work with the screen off
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WatcherService");
        // The lock is acquired with no timeout and held until onDestroy releases it. This keeps
        // the CPU awake so sensor callbacks keep arriving with the screen off.
        mWakeLock.acquire();

        // Start watching accelerometer
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The third argument is the requested sampling period in microseconds.
        mSensorManager.registerListener(this, mAccelerometer, ACCELEROMETER_REPORTING_PERIOD_US);

        // Make this a foreground service
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new Notification.Builder(this)
                .setContentTitle(getText(R.string.notification_title))
                .setContentText(getText(R.string.notification_text))
                .setSmallIcon(R.mipmap.ic_stat_notify)
                .setContentIntent(pendingIntent)
                .setTicker(getText(R.string.notification_ticker))
                .build();

        startForeground(WATCHER_SERVICE_NOTIFICATION_ID, notification);

        // Service is now started and running
        setStatus(true);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];

        // This is the magnitude of the acceleration vector in m/s². At rest it is about 9.8; in
        // free fall it is near zero. For example, (0.3, 0.4, 0) gives 0.5, which is about 0.05 g
        // and below 0.1, so it counts as falling. A phone lying still at (0, 0, 9.8) gives 1 g,
        // which resets the count.
        float longitudinal_acceleration = (float) Math.sqrt(x * x + y * y + z * z);
        float longitudinal_acceleration_in_g = longitudinal_acceleration / 9.8F;

        if (longitudinal_acceleration_in_g < SCREAM_THRESHOLD_GS) {
            // Looks like we're falling
            ++mCounter;
            // Because the test is >=, scream is called again on every further low sample. The
            // guards inside scream stop it from restarting.
            if (mCounter >= COUNTER_THRESHOLD ) {
                scream();
            }
        } else {
            // Keep calm, carry on
            mCounter = 0;
            // A normal reading re-arms the latch, so the next fall can scream again.
            mShouldScream = true;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Here for completeness
    }

    @Override
    public void onDestroy() {
        // Stop watching the accelerometer
        mSensorManager.unregisterListener(this, mAccelerometer);

        // Stop the foreground service
        stopForeground(true);

        // Service is no longer running
        setStatus(false);

        unregisterReceiver(mStopReceiver);

        // Releases the lock taken in onCreate; after this the CPU may sleep.
        mWakeLock.release();

        // Releasing stops a scream that still plays, so onCompletion will not abandon its focus.
        mMediaPlayer.release();
        mAudioManager.abandonAudioFocus(null);
    }

    private void stopWatcherService() {
        stopSelf();
    }

    private void setStatus(boolean isRunning) {
        // The flag is set before the broadcast, so a receiver calling updateStatus sees the new
        // value.
        g_WatcherIsRunning = isRunning;
        Intent watcherServiceStatusChangedIntent = new Intent(WATCHER_SERVICE_STATUS_CHANGED);
        sendBroadcast(watcherServiceStatusChangedIntent);
    }

    private void scream() {
        // The two guards stop a sound that is already playing from restarting and allow only one
        // scream per fall.
        if (!mMediaPlayer.isPlaying() && mShouldScream) {
            Log.i("WatcherService", "Aaaah!");
            mShouldScream = false;

            // Transient focus is requested here and abandoned in onCompletion, or in onDestroy.
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_ALARM,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            // The player is prepared once, in prepareMediaPlayer. After playback completes, start
            // plays the clip again from the beginning.
            mMediaPlayer.start();
        }
    }

    /**
     * Prepare media player for use.
     */
    private void prepareMediaPlayer() {
        AssetManager am = getAssets();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

        // scream and onCompletion both depend on this reference.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        try {
            AssetFileDescriptor afd = am.openFd("scream.wav");
            mMediaPlayer.setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength());

            afd.close();

            mMediaPlayer.prepare();
        } catch (IOException ex) {
            ex.printStackTrace();

            // If the asset can't be opened or prepared, the service requests its own stop, because
            // it would have no sound to play.
            stopWatcherService();
        }
    }

    /**
     * Releases audio focus once the scream has finished playing.
     *
     * @param mp MediaPlayer that we're listening to
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mAudioManager.abandonAudioFocus(null);
    }

    /**
     * Receives the stop broadcast that MainActivity sends. It is registered in onCreate and
     * unregistered in onDestroy.
     */
    private class OnStopReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            stopWatcherService();
        }
    }
}
