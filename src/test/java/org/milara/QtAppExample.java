/*
 * Runs the whole flow once as the Qt app would: it registers the receiver, starts the service with
 * a setup intent, lets a sensor connect, sends four samples and prints every native call recorded,
 * in order.
 */
package org.milara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Plays the Qt app's part: sets up the service, lets the sensor connect, prints what reaches Qt. */
@RunWith(RobolectricTestRunner.class)
public class QtAppExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Without this receiver no native call reaches QtApp.calls.
        new ServiceBroadcastUtils().registerServiceBroadcastReceiver(app);
        WitBluetoothService.startQtAndroidService(app);
        app.startService(QtApp.setupIntent(app, "C4:7F:51:00:00:01", 20, 40, 10, 30, 0, 10, 100));
        // startService only queues intents, so the service is built here and each queued intent is
        // handed to onStartCommand.
        ServiceController<WitBluetoothService> service = Robolectric.buildService(WitBluetoothService.class).create();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) service.withIntent(intent).startCommand(0, 1);

        // Same address as the setup intent, so the service's scan connects to this sensor.
        Wit901Sensor sensor = new Wit901Sensor(app, "C4:7F:51:00:00:01");
        sensor.advertise();
        // Each pair is a bend and a twist in degrees.
        double[][] samples = {{5, 20}, {15, 20}, {30, -8}, {60, 45}};
        for (double[] sample : samples) sensor.send(sample[0], sample[1]);
        // Runs the queued broadcasts so their native calls are recorded before printing.
        shadowOf(Looper.getMainLooper()).idle();
        for (QtApp.Call call : QtApp.calls) System.out.println(call.name() + "(" + call.value() + ")");
    }
}
