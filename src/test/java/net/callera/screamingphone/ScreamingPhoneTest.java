/*
 * Robolectric tests that drive MainActivity and WatcherService through the shadowed Android
 * framework, using the launcher intent, the start button and fake accelerometer readings. setUp
 * resets the shared static running flag and registers a shadow accelerometer. It also gives every
 * media source a 1000 ms length and catches the MediaPlayer the service builds into the player
 * field, so both must be in place before any service is created. The helpers wrap these steps, and
 * tests then read the player, audio focus, wake lock and notification state that the service
 * leaves behind.
 */
package net.callera.screamingphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreamingPhoneTest {

    private static final float[] FALLING = {0.3F, 0.4F, 0.7F}; // about 0.09 g
    /**
     * Its magnitude is 9.8 m/s², about 1 g, and one such reading between falling readings breaks a
     * run, as the scream test shows.
     */
    private static final float[] AT_REST = {0F, 0F, 9.8F};

    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private Sensor accelerometer;
    private MediaPlayer player;

    @Before
    public void setUp() {
        // The static flag outlives each test in the same JVM, so a true set by the resume test
        // would otherwise make later screens start out as started.
        WatcherService.g_WatcherIsRunning = false;
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // The host's part: the scream's length, and the player that the service makes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // player stays null until a service is created, so tests read it only after startService
        // or startFromButton.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    private ActivityController<MainActivity> openApp() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // This checks that the manifest's launcher entry resolves to MainActivity before the
        // activity is built from that same intent.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    private void assertScreen(MainActivity activity, int status, int button) {
        // Runs the UI work posted to the main looper, such as a status change after a click,
        // before the text is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(status), ((TextView) activity.findViewById(R.id.main_status)).getText().toString());
        assertEquals(app.getString(button), ((Button) activity.findViewById(R.id.start_button)).getText().toString());
    }

    private WatcherService startService() {
        // Only onCreate runs here, which the fall tests rely on to register the sensor listener
        // and build the player.
        return Robolectric.buildService(WatcherService.class).create().get();
    }

    private void send(float[]... readings) {
        for (float[] values : readings) {
            // Each reading goes at once to every registered listener, in the order given.
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
        }
    }

    private void playToEnd() {
        // 1100 ms is longer than the 1000 ms length set in setUp, so the player's completion runs
        // within this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void openAppShowsNotStartedAndFollowsTheServiceOnResume() {
        ActivityController<MainActivity> controller = openApp();
        assertScreen(controller.get(), R.string.main_not_started, R.string.start);
        assertEquals(AudioManager.STREAM_ALARM, controller.get().getVolumeControlStream());

        WatcherService.g_WatcherIsRunning = true;
        // Pausing and resuming makes the activity read the flag again, so the screen switches to
        // started without a real service.
        controller.pause().resume();
        assertScreen(controller.get(), R.string.main_started, R.string.stop);
    }

    private ServiceController<WatcherService> startFromButton(MainActivity activity) {
        activity.findViewById(R.id.start_button).performClick();
        // A click only records the start request, so the service is built from that intent to run
        // what the button asked for.
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(WatcherService.class, started).create();
    }

    @Test
    public void startWatchingFromTheButton() {
        MainActivity activity = openApp().get();
        WatcherService service = startFromButton(activity).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(8008135, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getText(R.string.notification_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(app.getText(R.string.notification_text), notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(app.getText(R.string.notification_ticker), notification.tickerText);
        assertEquals(R.mipmap.ic_stat_notify, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(sensors).hasListener(service, accelerometer));
        assertScreen(activity, R.string.main_started, R.string.stop);
    }

    @Test
    public void stopWatchingFromTheButton() {
        MainActivity activity = openApp().get();
        ServiceController<WatcherService> controller = startFromButton(activity);
        WatcherService service = controller.get();
        // The wake lock is kept here because the assertions after destroy must check this same
        // lock.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        activity.findViewById(R.id.start_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // stopSelf is only recorded, so destroy runs onDestroy, where the listener, wake lock and
        // foreground cleanup checked below take place.
        controller.destroy();
        assertFalse(shadowOf(sensors).hasListener(service));
        assertFalse(wakeLock.isHeld());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertScreen(activity, R.string.main_not_started, R.string.start);
    }

    @Test
    public void screamsOncePerFallAfterFiveFreeFallReadings() {
        startService();
        // Four falling readings, a rest, then four more never make five in a row, so there is no
        // scream and no focus request.
        send(FALLING, FALLING, FALLING, FALLING, AT_REST, FALLING, FALLING, FALLING, FALLING);
        assertFalse(player.isPlaying());
        assertNull(shadowOf(audio).getLastAudioFocusRequest());

        // This is the fifth falling reading in a row, so the scream starts and alarm-stream
        // transient focus is requested.
        send(FALLING);
        assertTrue(player.isPlaying());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(audio).getLastAudioFocusRequest().streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);

        playToEnd();
        // These readings continue the fall that already screamed, so they do not start a second
        // scream.
        send(FALLING, FALLING);
        assertFalse(player.isPlaying());

        // The rest reading ends the old fall, and five new falling readings start the second
        // scream.
        send(AT_REST, FALLING, FALLING, FALLING, FALLING, FALLING);
        assertTrue(player.isPlaying());
        ShadowAudioManager.AudioFocusRequest secondScream = shadowOf(audio).getLastAudioFocusRequest();

        // A new fall while the last scream still plays does not restart it.
        send(AT_REST, FALLING, FALLING, FALLING, FALLING, FALLING);
        // Had the scream restarted, a new focus request object would replace secondScream and
        // assertSame would fail.
        assertSame(secondScream, shadowOf(audio).getLastAudioFocusRequest());
    }

    @Test
    public void screamEndAbandonsAudioFocus() {
        startService();
        send(FALLING, FALLING, FALLING, FALLING, FALLING);
        AudioManager.OnAudioFocusChangeListener other = focusChange -> { };
        // Abandoning with another listener first makes the null checked later come only from the
        // service's own abandon when the scream ends.
        audio.abandonAudioFocus(other);
        assertSame(other, shadowOf(audio).getLastAbandonedAudioFocusListener());

        playToEnd();
        assertFalse(player.isPlaying());
        // WatcherService abandons with the null listener that it asked with.
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void stopsItselfWhenTheScreamCannotBeRead() {
        // Every file-descriptor source is keyed as "scream.wav", so the exception added next is
        // raised when the service sets its data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "scream.wav");
        ShadowMediaPlayer.addException(DataSource.toDataSource("scream.wav"), new IOException("unreadable"));
        assertTrue(shadowOf(startService()).isStoppedBySelf());
    }
}
