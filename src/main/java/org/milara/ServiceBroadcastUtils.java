/*
 * Nothing reaches the native side until registerServiceBroadcastReceiver has attached the receiver
 * to a context. After that, each broadcast with BROADCAST_CUSTOM_ACTION is checked for every known
 * extra key separately. Each key present is forwarded to its matching JNI native method, so one
 * intent can cause several calls in the order listed.
 */
package org.milara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

//The class relaying broadcast messages from the Bluetooth service
//to native Qt code
public class ServiceBroadcastUtils {
	private static final String TAG = "ActivityUtils";
    public static final String BROADCAST_CUSTOM_ACTION = "org.qtproject.example.qtandroidservice.broadcast.custom";

    public void registerServiceBroadcastReceiver(Context context) {
        //the intent filter to be used with service messages broadcast
        final IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction(BROADCAST_CUSTOM_ACTION);
        // From API 33 the exported state can be given, and RECEIVER_NOT_EXPORTED limits delivery
        // to broadcasts from this app; older releases lack that overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(serviceMessageReceiver, broadcastFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(serviceMessageReceiver, broadcastFilter);
        }
    }

    /**
     * Created with the object, so the field is already set when registerServiceBroadcastReceiver
     * passes it.
     */
    private BroadcastReceiver serviceMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BROADCAST_CUSTOM_ACTION.equals(intent.getAction())) {
            	//Get measurements
            	if (intent.hasExtra("TWIST")) {
                    // The -1 default is used only if TWIST exists with a non-double type, since
                    // hasExtra already confirmed the key.
                    double twising = intent.getDoubleExtra("TWIST", -1);
                    sendTwising(twising);
                }
                if (intent.hasExtra("BEND")) {
                    double bending = intent.getDoubleExtra("BEND", -1);
                    sendBending(bending);
                } 
                //get connection states
                if (intent.hasExtra("CNX")) {
                    boolean state_cnx = intent.getBooleanExtra("CNX", false);
                    sendConnextionState(state_cnx);
                }
				if (intent.hasExtra("ALRM")) {
					int state_alrm = intent.getIntExtra("ALRM", 0);
					sendAlarm(state_alrm);
				}
				if (intent.hasExtra("KILL")) {
					int state_kill = intent.getIntExtra("KILL", 0);
					sendKill(state_kill);
				}
				if (intent.hasExtra("ECAL")) {
					// Defaults of true here and false or 0 above apply only when the key holds a
					// value of another type.
					boolean state_ccal = intent.getBooleanExtra("ECAL", true);
					sendEndCalibration(state_ccal);
				}
				if (intent.hasExtra("EREC")) {
					boolean state_crec = intent.getBooleanExtra("EREC", true);
					sendEndRecording(state_crec);
				}
            }
        }
    };
    //measurements
    public static native void sendTwising(double v);
    public static native void sendBending(double v);
    //Connection
    public static native void sendConnextionState(boolean s);
    public static native void sendAlarm(int s);
    public static native void sendKill(int s);
    public static native void sendEndCalibration(boolean trig);
    public static native void sendEndRecording(boolean trig);
    
}
