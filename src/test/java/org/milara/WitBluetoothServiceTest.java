/*
 * Drives the service through Robolectric the way the Qt app and the sensor would. setUp builds the
 * service, registers the receiver whose native calls QtApp records, and captures each MediaPlayer
 * created. The helpers chain as start() then deliver() then connect(), and send() idles the main
 * looper after each sample so that broadcasts reach QtApp.calls before a check. Each command goes
 * through ServiceBinder and is followed by deliver(), because started intents are only queued
 * until they are handed to the controller. The checks read the recorded native calls, the sounds
 * played, vibration patterns, notifications, the LE scan state and the recording files.
 */
package org.milara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class WitBluetoothServiceTest {
    static final String ADDRESS = "C4:7F:51:00:00:01";

    Application app;
    ServiceController<WitBluetoothService> controller;
    /**
     * Sends commands to the service; each use is followed by deliver(), which hands the started
     * intents to the controller.
     */
    ServiceBinder binder = new ServiceBinder(0);
    Wit901Sensor sensor;
    /**
     * The create listener in setUp fills this in creation order, so sounds() can read every player
     * the service made.
     */
    final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // calls is static and outlives each test, so it is emptied first.
        QtApp.calls.clear();
        app = RuntimeEnvironment.getApplication();
        new ServiceBroadcastUtils().registerServiceBroadcastReceiver(app);
        // The service is created here but not started; start() and deliver() send it its commands.
        controller = Robolectric.buildService(WitBluetoothService.class).create();
        sensor = new Wit901Sensor(app, ADDRESS);
        // Gives every media source a 500 ms duration and no preparation delay, so the service's
        // players can prepare any sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the service each intent started since, as Android does, then runs the broadcasts. */
    void deliver() {
        // Robolectric's startService only queues the intent; each queued intent is drained here
        // and passed to onStartCommand with flags 0 and start id 1.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    void start() {
        WitBluetoothService.startQtAndroidService(app);
        // The setup matches the Qt app's: thresholds 20, 40, 10 and 30, MODS 0, MTR 10 and SND
        // 100.
        app.startService(QtApp.setupIntent(app, ADDRESS, 20, 40, 10, 30, 0, 10, 100));
        deliver();
    }

    void connect() {
        start();
        sensor.advertise();
        idle();
    }

    void send(double bend, double twist) {
        sensor.send(bend, twist);
        idle();
    }

    /** The raw resources of the sounds played so far. */
    List<Integer> sounds() {
        List<Integer> sounds = new ArrayList<>();
        // The source URI ends in the raw resource id, so its last segment parses back to an R.raw
        // value.
        for (MediaPlayer player : players) sounds.add(Integer.valueOf(shadowOf(player).getSourceUri().getLastPathSegment()));
        return sounds;
    }

    /** The service's notification on show, or null. */
    Notification shown() {
        // Reads the notification posted under id 1; the result is null once it has been cancelled.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    List<String> recorded(String name) throws Exception {
        // Each recording is stored as name plus .txt in the app's external files directory.
        return Files.readAllLines(new File(app.getExternalFilesDir(null), name + ".txt").toPath());
    }

    BluetoothAdapter adapter() {
        return app.getSystemService(BluetoothManager.class).getAdapter();
    }

    static double last(String name) {
        List<Object> values = QtApp.valuesOf(name);
        // Throws if the method was never called, because the list is then empty.
        return ((Number) values.get(values.size() - 1)).doubleValue();
    }

    @Test
    public void startScansAndConnectsTheWantedSensor() {
        // With a null intent, as when the system restarts a sticky service, the call must still
        // return START_STICKY.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1));
        start();
        // After setup there must be three notification channels and exactly one running LE scan.
        assertEquals(3, shadowOf(app.getSystemService(NotificationManager.class)).getNotificationChannels().size());
        assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());

        sensor.advertise();
        idle();
        // Seeing the wanted address stops the scan, reports true to Qt and enables notifications
        // by writing the 2902 descriptor.
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        assertEquals(List.of(true), QtApp.valuesOf("sendConnextionState"));
        assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(sensor.client()).getLatestWrittenBytes());

        // A second setup closes the old GATT client and starts a fresh scan.
        start();
        assertTrue(shadowOf(sensor.client()).isClosed());
        assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());
    }

    @Test
    public void scanStopsOnceAnotherDeviceIsSeenSixMoreTimes() {
        start();
        Wit901Sensor other = new Wit901Sensor(app, "C4:7F:51:00:00:02");
        // Six sightings of a different address leave the scan running; the seventh stops it.
        for (int i = 0; i < 6; i++) other.advertise();
        assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());
        other.advertise();
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void samplesReachQtAsBendAndTwist() {
        connect();
        // Bend 30 is sent as roll -(30+90) = -120, raw round(-120/180*32768) = -21845, and twist
        // 12 as raw 2185; both must come back within 0.01.
        send(30, 12);
        assertEquals(30, last("sendBending"), 0.01);
        assertEquals(12, last("sendTwising"), 0.01);

        send(5, 12);
        assertEquals(5, last("sendBending"), 0.01);
        // At bend 5 the twist is expected to be exactly 0, even though 12 was sent.
        assertEquals(0, last("sendTwising"), 0);

        // A 5-byte packet and a 20-byte packet of type 0x51 must both be ignored, which leaves two
        // bending values.
        sensor.sendRaw(new byte[]{0x55, 0x61, 1, 2, 3});
        byte[] other = new byte[20];
        other[0] = 0x55;
        other[1] = 0x51;
        sensor.sendRaw(other);
        idle();
        assertEquals(2, QtApp.valuesOf("sendBending").size());
    }

    @Test
    public void bindingGivesTheRunningService() {
        IBinder bound = controller.get().onBind(new Intent(app, WitBluetoothService.class));
        // onBind must return a LocalBinder that hands back this same service instance.
        assertSame(controller.get(), ((LocalBinder) bound).getService());
    }

    @Test
    public void calibrationOffsetsLaterReadings() throws Exception {
        connect();
        binder.startStopCalibration(app, true);
        deliver();
        send(12, 15);
        send(12, 15);
        // Calibration is expected to end only with a sample that arrives after five seconds, hence
        // the 5.1 s wait before the third sample.
        Thread.sleep(5100);
        send(12, 15);
        assertEquals(List.of(true), QtApp.valuesOf("sendEndCalibration"));

        send(42, 35);
        // The calibration at bend 12 and twist 15 is taken off later samples: 42-12 = 30 and 35-15
        // = 20.
        assertEquals(30, last("sendBending"), 0.02);
        assertEquals(20, last("sendTwising"), 0.02);
    }

    @Test
    public void alarmParametersAndSoundLevelTakeEffect() {
        connect();
        // The bend thresholds rise to 50 and 70, so 45 grades 0 and 55 grades 1; the setup values
        // would grade both as 2.
        binder.setAlarmParameters(app, 50, 70, 10, 30, 0, 10);
        binder.setSoundLevel(app, 40);
        binder.setRecording(app, "levels");
        deliver();
        send(45, 0);
        send(55, 0);
        assertEquals(List.of(0, 1), QtApp.valuesOf("sendAlarm"));
        assertEquals(List.of(R.raw.warning), sounds());
        // Sound level 40 is applied as volume 0.4, and the warning sound must be playing.
        assertEquals(0.4f, shadowOf(players.get(0)).getLeftVolume(), 1e-6);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
    }

    @Test
    public void muteModeChoosesVibrationOrNeither() {
        connect();
        binder.setRecording(app, "mute");
        // Mute mode 1 vibrates instead of playing a sound: a short pattern for a warning and a
        // longer one for danger.
        binder.setMute(app, 1);
        deliver();
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        send(25, 0);
        assertArrayEquals(new long[]{0, 300, 5, 300, 5}, shadowOf(vibrator).getPattern());
        send(45, 0);
        assertArrayEquals(new long[]{0, 300, 100, 300, 100, 300, 100, 300}, shadowOf(vibrator).getPattern());

        // Mode 2 neither vibrates nor plays: the pattern stays the earlier danger one, and no
        // player is ever created.
        binder.setMute(app, 2);
        deliver();
        send(5, 0);
        send(25, 0);
        assertArrayEquals(new long[]{0, 300, 100, 300, 100, 300, 100, 300}, shadowOf(vibrator).getPattern());
        assertEquals(List.of(1, 2, 0, 1), QtApp.valuesOf("sendAlarm"));
        assertTrue(players.isEmpty());
    }

    @Test
    public void recordingRaisesAlertsAndWritesTheFile() throws Exception {
        connect();
        binder.setRecording(app, "session");
        deliver();
        send(25, 0);
        // A warning is shown on the warning channel and plays at full volume, since SND 100 means
        // volume 1.
        assertEquals(WitBluetoothService.BodyEye_warning, shown().getChannelId());
        assertEquals(1f, shadowOf(players.get(0)).getLeftVolume(), 1e-6);
        ShadowPendingIntent opens = shadowOf(shown().contentIntent);
        // Tapping the notification must open the launcher activity through an immutable
        // PendingIntent.
        assertTrue(opens.isActivityIntent() && opens.isImmutable() && opens.getSavedIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        send(45, 0);
        assertEquals(WitBluetoothService.BodyEye_danger, shown().getChannelId());
        send(5, 0);
        // An empty name ends recording; the later bend of 45 raises no alarm, as the three-entry
        // alarm list shows.
        binder.setRecording(app, "");
        deliver();
        send(45, 0);

        assertEquals(List.of(1, 2, 0), QtApp.valuesOf("sendAlarm"));
        assertEquals(List.of(R.raw.warning, R.raw.alarm), sounds());
        List<String> lines = recorded("session");
        assertEquals(3, lines.size());
        // The file starts with the four thresholds, followed by rows of twelve comma-separated
        // fields; fields 9 to 11 of the first row read 1, 1, 0.
        assertEquals("20,40,10,30", lines.get(0));
        assertEquals(List.of("1", "1", "0"), List.of(lines.get(1).split(",")).subList(9, 12));
        assertEquals(12, lines.get(2).split(",").length);

        // A new recording writes a fresh file: a header plus one row after two samples.
        binder.setRecording(app, "again");
        deliver();
        send(5, 0);
        send(5, 0);
        assertEquals(List.of("20,40,10,30"), recorded("again").subList(0, 1));
        assertEquals(2, recorded("again").size());
    }

    @Test
    public void alertsAreGradedByBendAndTwistAndClearAfterTwoSeconds() throws Exception {
        connect();
        binder.setRecording(app, "grading");
        deliver();
        // A twist beyond 30 in either direction grades danger even at bend 25 or 15, while bends
        // of 5 and -10 with no twist grade 0.
        send(25, 35);
        send(5, 0);
        send(15, -35);
        send(-10, 0);
        send(45, 35);
        // After 2.1 s at bend 45 the grade is still 2 but the notification is gone, which shows
        // that alerts clear after two seconds.
        Thread.sleep(2100);
        send(45, 0);
        assertEquals(List.of(2, 0, 2, 0, 2, 2), QtApp.valuesOf("sendAlarm"));
        assertNull(shown());
        send(45, 0);
        // Four alarm sounds are expected across the five danger samples, and no warning sound.
        assertEquals(List.of(R.raw.alarm, R.raw.alarm, R.raw.alarm, R.raw.alarm), sounds());
    }

    @Test
    public void alarmModOneSilencesWarningsAndTwoSilencesAll() {
        connect();
        binder.setRecording(app, "mods");
        // With MODS 1 a warning is still reported to Qt but makes no sound, while danger still
        // plays the alarm.
        binder.setAlarmParameters(app, 20, 40, 10, 30, 1, 10);
        deliver();
        send(25, 0);
        send(45, 0);
        // With MODS 2 danger is reported but plays nothing, so only one alarm sound results in
        // total.
        binder.setAlarmParameters(app, 20, 40, 10, 30, 2, 10);
        deliver();
        send(5, 0);
        send(45, 0);
        assertEquals(List.of(1, 2, 0, 2), QtApp.valuesOf("sendAlarm"));
        assertEquals(List.of(R.raw.alarm), sounds());
    }

    @Test
    public void linkLossNotifiesAndReconnects() throws Exception {
        connect();
        sensor.drop();
        idle();
        // A dropped link reports false to Qt, posts the lost-link notification and closes the
        // client.
        assertEquals(List.of(true, false), QtApp.valuesOf("sendConnextionState"));
        assertEquals("BodyEye Bluetoothの接続が切れました", shown().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(sensor.client()).isClosed());
        // Polls up to 100 times at 20 ms intervals, two seconds at most, until a scan is running
        // again before the sensor advertises.
        for (int i = 0; i < 100 && shadowOf(adapter()).getLeScanCallbacks().isEmpty(); i++) Thread.sleep(20);

        sensor.advertise();
        idle();
        // Reconnecting reports true again and changes the notification title.
        assertEquals(List.of(true, false, true), QtApp.valuesOf("sendConnextionState"));
        assertEquals("BodyEye Bluetoothを再接続しました", shown().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void autoStopClosesTheLinkAndTellsQt() throws Exception {
        start();
        // With MTR 0 the link is expected to close soon after connecting and sendKill(0) to
        // follow; the loop waits up to two seconds for the close.
        binder.setAlarmParameters(app, 20, 40, 10, 30, 0, 0);
        deliver();
        sensor.advertise();
        for (int i = 0; i < 100 && !shadowOf(sensor.client()).isClosed(); i++) Thread.sleep(20);
        idle();
        assertTrue(shadowOf(sensor.client()).isClosed());
        assertEquals(List.of(0), QtApp.valuesOf("sendKill"));
    }

    @Test
    public void stopAndTaskRemovalCloseTheLink() {
        connect();
        // Removing the task must close the link and stop the service.
        controller.get().onTaskRemoved(new Intent());
        assertTrue(shadowOf(sensor.client()).isClosed());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        start();
        sensor.advertise();
        // stopService records a stop request; destroying the service then closes the client of the
        // second link.
        WitBluetoothService.stopService(app);
        assertNotNull(shadowOf(app).getNextStoppedService());
        controller.destroy();
        assertTrue(shadowOf(sensor.client()).isClosed());
    }
}
