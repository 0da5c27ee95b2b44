/*
 * Runs the app's Bluetooth work as a Qt-based Android service, driven by start intents and
 * reporting back by broadcasts. Each onStartCommand call takes one branch, chosen by which extra
 * the intent carries: CAL, MUTE, REC, PARA, or else a setup branch. The setup branch registers the
 * notification channels, decodes thresholds and creates or restarts a WitBluetoothScanner for an
 * address. The scanner is handed this service, which offers notify, the send*ToQT broadcasts and
 * startRecording; startRecording arms a timed shutdown on a one-thread scheduler that onDestroy
 * shuts down.
 */
package org.milara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.qtproject.qt.android.bindings.QtService;

public class WitBluetoothService extends QtService
{
    private static final String TAG = "WitBluetoothService";
    /**
     * Stays null until a setup intent carries ADDRS; until then the CAL, REC and PARA branches
     * leave scanner settings unset.
     */
    private WitBluetoothScanner bluetoothScanner;
    /**
     * Released before each new sound or vibration, so at most one alert sound plays at a time.
     */
    private MediaPlayer mp;
    private Vibrator v;

    public static final String BodyEye_BT = "BodyEye_BT";
    public static final String BodyEye_BT_name = "BodyEye Bluetooth";
    public static final String BodyEye_danger = "BodyEye_danger";
    public static final String BodyEye_danger_name = "BodyEye すぐに姿勢を正してください";
    public static final String BodyEye_warning = "BodyEye_warning";
    public static final String BodyEye_warning_name = "BodyEye 姿勢に注意してください";
    public static final String TITLE = "DATA";

    /**
     * Used only by startRecording; onDestroy shuts it down.
     */
    final ScheduledExecutorService sheduler = Executors.newScheduledThreadPool(1);

    // 自動終了までの時間
    private int MTR=10;
    public long start_recording = 0;


     // 音量設定
     private float soundLevel = 1;
     /**
      * 0 plays a sound for each alert, 1 vibrates, and any other value does neither, though notify
      * still posts the notification.
      */
     private int mute = 0;

    /**
     * The intent has no extras, so onStartCommand takes the setup branch; it registers channels
     * but creates no scanner, because ADDRS is absent.
     */
    public static void startQtAndroidService(Context context) {
        // Start the service with start command
        Intent serviceIntent = new Intent(context, WitBluetoothService.class);
        context.startService(serviceIntent);
    }

    public static void stopService(Context context) {
        Intent serviceIntent = new Intent(context, WitBluetoothService.class);
        context.stopService(serviceIntent);
    }

    /**
     * Handed by onBind to every client that binds.
     */
    private final IBinder  binder = new LocalBinder(this);
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Disconnects before stopping, so the Bluetooth link does not outlive the removed task.
        if(bluetoothScanner!=null)bluetoothScanner.disconnectBluetooth();
        this.stopSelf();
    }


    //アプリ終了時に呼ばれる
     @Override
     public void onDestroy() {
       super.onDestroy();
       // shutdownNow drops a pending auto-stop from startRecording so it cannot fire after
       // destruction.
       sheduler.shutdownNow();
       if(bluetoothScanner!=null)bluetoothScanner.disconnectBluetooth();
       this.stopSelf();
     }

     /**
      * Reads the first four bytes as a big-endian int, for example {0,0,1,44} gives 256+44=300;
      * bytes[0] is not masked, so its sign carries into the result, and an array shorter than four
      * bytes throws.
      */
     int  fromByteArray(byte[] bytes) {
         return bytes[0] << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF) << 0;
     }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent,flags,startId);
        int returnValue = START_STICKY;
        // A restart under START_STICKY brings no intent, so there is nothing to handle.
        if(intent==null) return returnValue;

        // Only the first matching extra in this chain is handled, so an intent carrying both MUTE
        // and REC changes only mute.
        if(intent.hasExtra("CAL")){
            if(bluetoothScanner!=null)
            bluetoothScanner.calibration = intent.getBooleanExtra("CAL",false);
        }else if(intent.hasExtra("MUTE")){ mute = intent.getIntExtra("MUTE",0);
        }else if(intent.hasExtra("REC")){
            if(bluetoothScanner!=null)
             {String dateStr= intent.getStringExtra("REC");
              // A non-empty string turns recording on and stores it as dateStr; an empty string
              // turns recording off.
              if(!dateStr.equals("")){
             bluetoothScanner.recording = true;
             bluetoothScanner.dateStr = dateStr;
              }else{bluetoothScanner.recording = false;
                 }
            }

        }else if(intent.hasExtra("PARA")){
        if(bluetoothScanner!=null)
        {   if (intent.hasExtra("WBT"))
            bluetoothScanner.warningBending = intent.getIntExtra("WBT",30);
            if (intent.hasExtra("ABT"))
            bluetoothScanner.alarmBending = intent.getIntExtra("ABT",60);
            if (intent.hasExtra("TBT"))
            bluetoothScanner.startTwistingMeasurement = intent.getIntExtra("TBT",10);
            if (intent.hasExtra("ATT"))
            bluetoothScanner.alarmTwisting = intent.getIntExtra("ATT",30);
            if (intent.hasExtra("MODS"))
            bluetoothScanner.alarmMod = intent.getIntExtra("MODS",0);
        }
        // SND is a percentage: 75 becomes 0.75. SND and MTR are applied even when no scanner
        // exists yet.
        if(intent.hasExtra("SND"))soundLevel = intent.getIntExtra("SND",0)/100f;
        if(intent.hasExtra("MTR"))MTR = intent.getIntExtra("MTR",10);
        }else{
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(getPackageName());
        PendingIntent pendingIntent =     PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists keeps any settings the user changed. The
        // danger and warning channels are silenced, so the only alert sound comes from playSound;
        // the BT channel keeps its default sound.
        NotificationChannel btChannel = new NotificationChannel(BodyEye_BT, BodyEye_BT_name, NotificationManager.IMPORTANCE_HIGH);
        btChannel.enableVibration(false);
        btChannel.setBypassDnd(true);
        nm.createNotificationChannel(btChannel);
        NotificationChannel dangerChannel = new NotificationChannel(BodyEye_danger, BodyEye_danger_name, NotificationManager.IMPORTANCE_HIGH);
        dangerChannel.enableVibration(false);
         dangerChannel.setSound(null, null);
        dangerChannel.setBypassDnd(true);
        nm.createNotificationChannel(dangerChannel);
        NotificationChannel warningChannel = new NotificationChannel(BodyEye_warning, BodyEye_warning_name, NotificationManager.IMPORTANCE_HIGH);
        warningChannel.enableVibration(false);
         warningChannel.setSound(null, null);
        warningChannel.setBypassDnd(true);
        nm.createNotificationChannel(warningChannel);

        Bundle bundle = intent.getExtras();

        // In this path values come as byte arrays decoded by fromByteArray, while PARA sends plain
        // ints; SND is a percentage in both. Defaults apply when a key is absent.
        int WBT=0,ABT=0,TBT=0,ATT=0,MODS=0;
        String ADDRS;
       // An absent key gets a default here (WBT 20, ABT 40, TBT 10, ATT 30, MODS 0), which differ
       // from the PARA branch defaults; MTR and SND keep their previous values when absent.
       if( intent.hasExtra("WBT") ){byte[] arr=bundle.getByteArray("WBT"); WBT = fromByteArray(arr); }else{WBT=20;}
       if( intent.hasExtra("ABT") ){byte[] arr=bundle.getByteArray("ABT"); ABT = fromByteArray(arr); }else{ABT=40;}
       if( intent.hasExtra("TBT") ){byte[] arr=bundle.getByteArray("TBT"); TBT = fromByteArray(arr); }else{TBT=10;}
       if( intent.hasExtra("ATT") ){byte[] arr=bundle.getByteArray("ATT"); ATT = fromByteArray(arr); }else{ATT=30;}
       if( intent.hasExtra("MODS") ){byte[] arr=bundle.getByteArray("MODS"); MODS = fromByteArray(arr);}else{MODS=0;}
       if( intent.hasExtra("MTR") ){byte[] arr=bundle.getByteArray("MTR"); MTR = fromByteArray(arr); }
       if( intent.hasExtra("SND") ){byte[] arr=bundle.getByteArray("SND"); soundLevel = fromByteArray(arr)/100f; }

       if( intent.hasExtra("ADDRS") ) {//接続開始
       byte[] arr=bundle.getByteArray("ADDRS");
       // Decoded with the platform default charset.
       ADDRS = new String(arr);
       // If the address matches the current scanner, it is disconnected and then restarted below
       // on the same object, so the thresholds decoded above are not applied; a new or different
       // address builds a fresh scanner with them.
       if(bluetoothScanner!=null&&ADDRS.equals(bluetoothScanner.wantedDevice)){//すでに接続済みなら停止
       bluetoothScanner.disconnectBluetooth();
       }else{bluetoothScanner = new WitBluetoothScanner(this,ADDRS,ABT,WBT,TBT,ATT,MODS );}
       bluetoothScanner.startBluetooth();
         }
        }

        return returnValue;
    }
    /**
     * Each of these broadcasts carries one extra whose name tells the receiver what it is;
     * sendKillToQT builds the same intent as sendIntToQT.
     */
    public void sendDoubleToQT(double val,String name){
         Intent intent = new Intent();
          intent.setAction(ServiceBroadcastUtils.BROADCAST_CUSTOM_ACTION);
          intent.putExtra(name,val);
          sendBroadcast(intent);
     }
        public void sendBooleanToQT(boolean val,String name){
          Intent intent = new Intent();
          intent.setAction(ServiceBroadcastUtils.BROADCAST_CUSTOM_ACTION);
          intent.putExtra(name,val);
          sendBroadcast(intent);
      }
     public void sendIntToQT(int val,String name){
          Intent intent = new Intent();
          intent.setAction(ServiceBroadcastUtils.BROADCAST_CUSTOM_ACTION);
          intent.putExtra(name,val);
          sendBroadcast(intent);
      }
      public void sendKillToQT(int val,String name){
          Intent intent = new Intent();
          intent.setAction(ServiceBroadcastUtils.BROADCAST_CUSTOM_ACTION);
          intent.putExtra(name,val);
          sendBroadcast(intent);
      }
     /**
      * alert 1 uses the warning channel, 2 the danger channel, and any other value the BT channel.
      * The channel objects here only supply an id, so the channels must already be registered by
      * the setup branch. Every notification times out after 2000 ms.
      */
     public void notify(String message,Color color,int alert){
        try{
            // A tap opens the app's launcher activity.
            Intent notificationIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(getPackageName());
            PendingIntent pendingIntent =     PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            Notification  notification;
            // 1:warning,2:danger,other:off

           if(alert==1){
         NotificationChannel warningChannel = new NotificationChannel(BodyEye_warning, BodyEye_warning_name, NotificationManager.IMPORTANCE_HIGH);
            notification = new Notification.Builder(this, warningChannel.getId())
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(message)
                    .setContentIntent(pendingIntent)
                    .setTimeoutAfter(2000)//2s
                    .build();
           }
           else if(alert==2)
            {
             NotificationChannel dangerChannel = new NotificationChannel(BodyEye_danger, BodyEye_danger_name, NotificationManager.IMPORTANCE_HIGH);
             notification = new Notification.Builder(this, dangerChannel.getId())
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(message)
                    .setContentIntent(pendingIntent)
                    .setTimeoutAfter(2000)//2s
                    .build();
            }else  {
            NotificationChannel btChannel = new NotificationChannel(BodyEye_BT, BodyEye_BT_name, NotificationManager.IMPORTANCE_HIGH);
            notification = new Notification.Builder(this, btChannel.getId())
            .setSmallIcon(R.drawable.icon)
            .setContentTitle(message)
            .setContentIntent(pendingIntent)
            .setTimeoutAfter(2000)//2s
            .build();

            // Only for the BT channel: when the screen is off, a dim wake lock turns it on and
            // releases itself after 3000 ms.
            PowerManager power = (PowerManager)getSystemService(Context.POWER_SERVICE);
            if(!power.isInteractive()){
            PowerManager.WakeLock  wl =  power.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:notificationLock");
            wl.acquire(3000);}
            }
        if(mute==0)
         this.playSound(alert);
        else if(mute==1)
         this.playVibration(alert);

        // Id 1 is used every time, so each call replaces the one foreground notification instead
        // of adding another; any exception is caught and printed.
        startForeground(1, notification);
         }catch(Exception ex){ex.printStackTrace();}
    }

   private void playSound(int alert){

      // The old player is released but not set to null.
      if (mp != null) {
         mp.release();
     }

      // alert 1 plays the bundled warning sound and 2 the alarm sound; zero or negative plays
      // nothing.
      if(alert>0){
      String packageName = this.getPackageName();
      mp = MediaPlayer.create(this, Uri.parse(alert==1?("android.resource://" + packageName + "/" + R.raw.warning):
      alert==2?("android.resource://" + packageName + "/" + R.raw.alarm):""));
      // soundLevel, from SND divided by 100, scales both stereo channels.
      mp.setVolume(soundLevel, soundLevel);
      mp.start();
      }
    }

      private void playVibration(int alert){
       // Releasing the player stops any sound still playing when the alert switches to vibration.
       if(mp != null) {
               mp.release();
           }

       if(alert>0){
       v = (Vibrator)getSystemService(VIBRATOR_SERVICE);
       // 繰り返し　-1:繰り返さない
        v.cancel();
        int loop = -1;

        if(alert==1){
        // Timings alternate off and on in ms: no delay, then two 300 ms pulses 5 ms apart; the
        // danger pattern gives four 300 ms pulses 100 ms apart.
        VibrationEffect effect = VibrationEffect.createWaveform(new long[]{0, 300, 5, 300, 5}, loop);
        v.vibrate(effect);
        }
        else if(alert==2){
        VibrationEffect effect = VibrationEffect.createWaveform(new long[]{0, 300, 100, 300, 100, 300, 100, 300}, loop);
        v.vibrate(effect);
        }
      }
     }

     /**
      * Cancels every notification this app posted, whatever id is passed.
      */
     public void cancelNotification(int id){
       NotificationManager manager =     (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
          manager.cancelAll();
     }


    @Override
    public IBinder onBind(Intent intent) {return binder;}

    /**
     * Schedules a one-shot task MTR hours after the call, with MTR read at call time; later MTR
     * changes do not move it, and each call adds another task. When it fires it disconnects the
     * scanner and broadcasts KILL with value 0.
     */
    public void startRecording() {
    sheduler.schedule(new Runnable(){
    @Override
    public void run() {
      if(bluetoothScanner!=null)
      bluetoothScanner.disconnectBluetooth();
      sendKillToQT(0,"KILL");
    }}, MTR, TimeUnit.HOURS);// MTR 時間で停止
    }

}
