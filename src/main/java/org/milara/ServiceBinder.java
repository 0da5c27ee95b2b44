/*
 * Sends commands and settings to WitBluetoothService as intent extras: each method builds an
 * explicit intent for that service, adds its keyed values and calls startService, which creates
 * the service if it is not running and delivers the intent. Calls are one-way; each return value
 * is fixed by the input rather than reported by the service.
 */
package org.milara;

import android.content.Context;
import android.content.Intent;

public class ServiceBinder {
        private boolean mBound;
        private int test;
        
        public WitBluetoothService m_service;
        
        public ServiceBinder(int test) {
            this.mBound = false;
            this.test = test;
        }

        
        public boolean startStopCalibration(Context context, boolean state) {
            Intent intent = new Intent(context, WitBluetoothService.class);
            // The returned value is the requested state itself, not a confirmation from the
            // service.
            intent.putExtra("CAL", state);
            context.startService(intent);
            return state;
        }
        /*
         * Set all alarm parameters values
         * from the GUI
         * @args
         * 	WBT : Warning bending threshold
         *  ABT : Alert bending threshold
         *  TBT : Total bending time threshold
         *  ATT : After penalty training time
         *  MODS : Budget
         *  MTR : Minimum length of 'good bending' repetitions
         * */
        public boolean setAlarmParameters(Context context, int wBdThreshold,
        		int aBdThreshold,
        		int tBdTimeThreshold,
        		int aTrainTimeThreshold,
        		int mods,
        		int minTrRepetition) {
        	Intent intent = new Intent(context, WitBluetoothService.class);
        	// PARA marks the intent as a parameter update; the six threshold values follow under
        	// their short keys.
        	intent.putExtra("PARA", true);
        	intent.putExtra("WBT", wBdThreshold);
        	intent.putExtra("ABT", aBdThreshold);
        	intent.putExtra("TBT", tBdTimeThreshold);
        	intent.putExtra("ATT", aTrainTimeThreshold);
        	intent.putExtra("MODS", mods);
        	intent.putExtra("MTR", minTrRepetition);
        	context.startService(intent);
        	return true;
        }
        
        /*
         * Set the sound level 
         * */
        public boolean setSoundLevel(Context context, int soundLevel) {
        	Intent intent = new Intent(context, WitBluetoothService.class);
        	// Sends PARA like setAlarmParameters but with only SND set, so the other parameter
        	// keys are absent from this intent.
        	intent.putExtra("PARA", true);
        	intent.putExtra("SND", soundLevel);
        	context.startService(intent);
        	return true;
        }
        public boolean setMute(Context context, int mute) {
        	Intent intent = new Intent(context, WitBluetoothService.class);
        	// Unlike the parameter setters, mute and recording intents carry no PARA flag, only
        	// their own key.
        	intent.putExtra("MUTE", mute);
        	context.startService(intent);
        	return true;
        }
        public boolean setRecording(Context context, String fileName) {
        	Intent intent = new Intent(context, WitBluetoothService.class);
        	intent.putExtra("REC", fileName);
        	context.startService(intent);
        	return true;
        }
    }
