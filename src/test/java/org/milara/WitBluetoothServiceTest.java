package org.milara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WitBluetoothServiceTest {
    static final String ADDRESS = "C4:7F:51:00:00:01";

    Application app;
    ServiceController<WitBluetoothService> controller;
    ServiceBinder binder = new ServiceBinder(0);
    Wit901Sensor sensor;

    @Before
    public void setUp() {
        QtApp.calls.clear();
        app = RuntimeEnvironment.getApplication();
        new ServiceBroadcastUtils().registerServiceBroadcastReceiver(app);
        controller = Robolectric.buildService(WitBluetoothService.class).create();
        sensor = new Wit901Sensor(app, ADDRESS);
    }

    /** Hands the service each intent started since, as Android does, then runs the broadcasts. */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void start() {
        WitBluetoothService.startQtAndroidService(app);
        app.startService(QtApp.setupIntent(app, ADDRESS, 20, 40, 10, 30, 0, 10, 100));
        deliver();
    }

    void connect() {
        start();
        sensor.advertise();
        shadowOf(Looper.getMainLooper()).idle();
    }

    BluetoothAdapter adapter() {
        return app.getSystemService(BluetoothManager.class).getAdapter();
    }

    static double last(String name) {
        List<Object> values = QtApp.valuesOf(name);
        return ((Number) values.get(values.size() - 1)).doubleValue();
    }

    @Test
    public void startScansAndConnectsTheWantedSensor() {
        start();
        assertEquals(3, shadowOf(app.getSystemService(NotificationManager.class)).getNotificationChannels().size());
        assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());

        sensor.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        assertEquals(List.of(true), QtApp.valuesOf("sendConnextionState"));
        assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(sensor.client()).getLatestWrittenBytes());

        app.startService(QtApp.setupIntent(app, ADDRESS, 20, 40, 10, 30, 0, 10, 100));
        deliver();
        assertTrue(shadowOf(sensor.client()).isClosed());
        assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());
    }

    @Test
    public void scanStopsOnceAnotherDeviceIsSeenSixMoreTimes() {
        start();
        Wit901Sensor other = new Wit901Sensor(app, "C4:7F:51:00:00:02");
        for (int i = 0; i < 6; i++) other.advertise();
        assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());
        other.advertise();
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void samplesReachQtAsBendAndTwist() {
        connect();
        sensor.send(30, 12);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, last("sendBending"), 0.01);
        assertEquals(12, last("sendTwising"), 0.01);

        sensor.send(5, 12);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, last("sendBending"), 0.01);
        assertEquals(0, last("sendTwising"), 0);

        sensor.sendRaw(new byte[]{0x55, 0x61, 1, 2, 3});
        byte[] other = new byte[20];
        other[0] = 0x55;
        other[1] = 0x51;
        sensor.sendRaw(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, QtApp.valuesOf("sendBending").size());
    }

    @Test
    public void bindingGivesTheRunningService() {
        IBinder bound = controller.get().onBind(new Intent(app, WitBluetoothService.class));
        assertSame(controller.get(), ((LocalBinder) bound).getService());
    }
}
