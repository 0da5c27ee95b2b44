/*
 * Checks that the receiver registered by ServiceBroadcastUtils turns each extra of its custom
 * broadcast into a call of the matching native method, as recorded by QtApp, and ignores
 * broadcasts with any other action.
 */
package org.milara;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceBroadcastUtilsTest {
    @Test
    public void eachExtraReachesItsNativeMethod() {
        // calls is static and keeps entries from earlier tests, so it is emptied first.
        QtApp.calls.clear();
        Application app = RuntimeEnvironment.getApplication();
        new ServiceBroadcastUtils().registerServiceBroadcastReceiver(app);
        Intent intent = new Intent(ServiceBroadcastUtils.BROADCAST_CUSTOM_ACTION)
                .putExtra("TWIST", 1.5).putExtra("BEND", 2.5).putExtra("CNX", true).putExtra("ALRM", 2)
                .putExtra("KILL", 3).putExtra("ECAL", false).putExtra("EREC", false);
        app.sendBroadcast(intent);
        // The action differs, so this BEND of 9.0 must never show up.
        app.sendBroadcast(new Intent("another.action").putExtra("BEND", 9.0));
        shadowOf(Looper.getMainLooper()).idle();
        // TWIST, BEND, CNX, ALRM, KILL, ECAL and EREC reach sendTwising, sendBending,
        // sendConnextionState, sendAlarm, sendKill, sendEndCalibration and sendEndRecording in
        // that order, with their values unchanged.
        assertEquals(List.of(new QtApp.Call("sendTwising", 1.5), new QtApp.Call("sendBending", 2.5),
                new QtApp.Call("sendConnextionState", true), new QtApp.Call("sendAlarm", 2),
                new QtApp.Call("sendKill", 3), new QtApp.Call("sendEndCalibration", false),
                new QtApp.Call("sendEndRecording", false)), QtApp.calls);
    }
}
