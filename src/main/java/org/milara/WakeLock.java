/*
 * Acquires a screen-dim wake lock that also turns the screen on when taken, keeping the device
 * awake.
 */
package org.milara;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

//Prevents the system from falling asleep
public class WakeLock {
	protected PowerManager.WakeLock m_WakeLock = null;
	private Activity myActivity;
	
	public WakeLock(Activity _myactivity) 
	{
		myActivity = _myactivity;
	}
	public int configure()
	{
		System.out.println("Inside WakeLock::configure");
		try  {
			m_WakeLock = ((PowerManager)myActivity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
						  "My Tag");
			// Acquired with no timeout; returns 42 when taken and -1 if any exception occurs.
			m_WakeLock.acquire();
			return 42;
		} catch (Exception e) {
			System.out.println("WakeLock failed: "+ e.toString());
			return -1;
		}		
	}
}
