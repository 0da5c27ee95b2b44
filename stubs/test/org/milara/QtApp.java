// Stand-in for the Qt (C++) app, which can't be had here. Under Robolectric this shadow receives
// the native calls of ServiceBroadcastUtils and keeps each one, name and value, for a test or the
// example to read; setupIntent builds the intent with which the Qt app sets up the service.
package org.milara;

import android.content.Context;
import android.content.Intent;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceBroadcastUtils.class)
public class QtApp {
    public record Call(String name, Object value) {}

    public static final List<Call> calls = new CopyOnWriteArrayList<>();

    /** The values that reached the native method of that name, oldest first. */
    public static List<Object> valuesOf(String name) {
        List<Object> values = new ArrayList<>();
        for (Call call : calls) if (call.name().equals(name)) values.add(call.value());
        return values;
    }

    /** Thresholds and hours as 4-byte big-endian arrays, the address as its bytes. */
    public static Intent setupIntent(Context context, String address, int wbt, int abt, int tbt, int att, int mods, int mtr, int snd) {
        Intent intent = new Intent(context, WitBluetoothService.class);
        String[] keys = {"WBT", "ABT", "TBT", "ATT", "MODS", "MTR", "SND"};
        int[] values = {wbt, abt, tbt, att, mods, mtr, snd};
        for (int i = 0; i < keys.length; i++) intent.putExtra(keys[i], ByteBuffer.allocate(4).putInt(values[i]).array());
        intent.putExtra("ADDRS", address.getBytes());
        return intent;
    }

    @Implementation protected static void sendTwising(double v) { calls.add(new Call("sendTwising", v)); }
    @Implementation protected static void sendBending(double v) { calls.add(new Call("sendBending", v)); }
    @Implementation protected static void sendConnextionState(boolean s) { calls.add(new Call("sendConnextionState", s)); }
    @Implementation protected static void sendAlarm(int s) { calls.add(new Call("sendAlarm", s)); }
    @Implementation protected static void sendKill(int s) { calls.add(new Call("sendKill", s)); }
    @Implementation protected static void sendEndCalibration(boolean trig) { calls.add(new Call("sendEndCalibration", trig)); }
    @Implementation protected static void sendEndRecording(boolean trig) { calls.add(new Call("sendEndRecording", trig)); }
}
