/*
 * Connects to one Bluetooth LE motion sensor chosen by address and turns each notification packet
 * into a bend angle and a twist angle, which drive posture notifications and an optional CSV
 * recording. startBluetooth begins an LE scan, onLeScan connects when the wanted address appears,
 * and the GATT callback then discovers services, enables notifications on the read characteristic
 * and asks the service to start recording. Every packet passes through onCharacteristicChanged,
 * which decodes it, applies the offsets, streams the values to the service, then runs either
 * calibration or the alarm state machine and the file writer. A lost link closes the client and
 * starts a two-second timer that rescans until the device is connected again. Scan state, offsets,
 * alarm state and the file stream are plain fields shared by the scan, GATT and timer callbacks.
 */
package org.milara;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.time.Clock;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Implements the LE scan callback itself, so the same object is passed to both startLeScan and
 * stopLeScan.
 */
public class WitBluetoothScanner implements BluetoothAdapter.LeScanCallback {

    private final static String TAG = WitBluetoothScanner.class.getSimpleName();

    public WitBluetoothScanner instance;
    public String wantedDevice = "E2:5A:0E:E3:0E:5E";
    public String firstDevice = "";
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private Timer timer;
    private TimerTask reconnectTask;
    /**
     * Counts how often firstDevice has been seen again during the current scan; onLeScan stops
     * scanning once it passes 5.
     */
    private int count_loop = 0;
    /**
     * Keeps startBluetooth from issuing a second startLeScan when it is called again, for example
     * by the reconnect timer every two seconds.
     */
    private boolean mScanning = false;
    /**
     * Packet times, the calibration deadline and alarm expiry are all epoch milliseconds read from
     * this clock.
     */
    private Clock clock = Clock.systemDefaultZone();
    private boolean record_ok = false;
    private boolean destroyed = true;

    private WitBluetoothService service;

    /**
     * Time after which the current alarm state and its notification are cleared; it is set to
     * packet time plus reset_delta whenever a notification is raised or swapped.
     */
    private long last_set = 0;
    /**
     * Bend angle below which twist is forced to zero, so twist alone has no effect on alarms for a
     * nearly upright posture.
     */
    public double startTwistingMeasurement = 10.0;
    public double warningBending = 20;
    public double alarmBending = 40;
    /**
     * 0 notifies both warnings and alarms, 1 notifies only alarms and cancels an existing
     * notification on entering the warning band, and 2 tracks state without raising or cancelling
     * in the band logic.
     */
    public int alarmMod = 0;
    public double alarmTwisting = 30.0;

    // calibration
    public boolean calibration = false;
    /**
     * Number of packets summed in the running calibration; 0 means the next packet starts a new
     * run.
     */
    private int count_calib = 0;
    private long reset_calib = 5000;
    private long last_calib = 0;
    /**
     * During calibration these hold running sums of twist and bend; afterwards they hold the
     * averages subtracted from every reading.
     */
    private double m_twist_offset = 0;
    private double m_bend_offset = 0;
    /**
     * Alarm state, 0 none, 1 warning, 2 alarm; it is also the id passed to notify and
     * cancelNotification, so cancelling by this value removes the matching notification.
     */
    private int m_alarm = 0;
    // show alarm for X ms and if another alarm is set the timer is reset
    private long reset_delta = 2000;

    // recording
    public boolean recording = false;
    /**
     * True once the record file is open and its header line written.
     */
    public boolean rec_started = false;
    public String dateStr = "";
    private FileOutputStream fileout;

    /**
     * thresh_b1 is the bend alarm level and thresh_b2 the bend warning level; thresh_t1 is the
     * bend at which twist starts counting and thresh_t2 the twist alarm level.
     */
    public WitBluetoothScanner(WitBluetoothService passed_service, String passed_address, int thresh_b1, int thresh_b2, int thresh_t1, int thresh_t2, int mod) {
        service = passed_service;
        wantedDevice = passed_address;
        startTwistingMeasurement = thresh_t1;
        warningBending = thresh_b2;
        alarmBending = thresh_b1;
        alarmMod = mod;
        alarmTwisting = thresh_t2;
    }

    /**
     * Returns without scanning if there is no manager or adapter; the adapter is kept so
     * stopBluetooth can end the same scan.
     */
    public void startBluetooth() {
        final BluetoothManager bluetoothManager = (BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE);

        final BluetoothAdapter bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) return;
        this.bluetoothAdapter = bluetoothManager.getAdapter();

        Log.e("bt", "try startBluetooth, mScanning " + (mScanning ? "TRUE" : "FALSE"));

        if (!mScanning) {
            Log.e("bt", "startBluetooth");
            bluetoothAdapter.startLeScan(this);
            mScanning = true;
        }
    }

    public void stopBluetooth() {
        if (bluetoothAdapter == null) return;
        if (mScanning) {
            bluetoothAdapter.stopLeScan(this);
            mScanning = false;
        }
    }

    /**
     * The client is released but the field keeps it, so the reconnect task can still read its
     * device.
     */
    public void disconnectBluetooth() {
        if (bluetoothGatt == null) return;
        bluetoothGatt.disconnect();
        bluetoothGatt.close();
    }

    /**
     * When Bluetooth disconnected for any reason, we'll try to reconnect every two seconds
     */
    private void startReconnect() {
        if (timer == null)
            timer = new Timer();
        reconnectTask = new TimerTask() {
            public void run() {
                Log.e("bt", "TRY RECONNECT");
                final BluetoothManager btManager = (BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE);
                // Asks the manager for the link state of the previous client's device each tick
                // instead of waiting for a callback.
                final int connectionState = btManager.getConnectionState(bluetoothGatt.getDevice(), BluetoothProfile.GATT);
                if (connectionState != BluetoothProfile.STATE_CONNECTED)
                    startBluetooth();
                else
                    cancelReconnect();
            }
        };
        // Runs at once and then every 2000 ms until cancelReconnect stops it.
        timer.scheduleAtFixedRate(reconnectTask, 0, 2000);
    }

    /**
     * The reconnect notification is sent only when a task was pending, so a first connection stays
     * silent; the timer is dropped because a cancelled Timer cannot schedule again and
     * startReconnect then creates a new one.
     */
    private void cancelReconnect() {
        if (reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;

            service.notify("BodyEye Bluetoothを再接続しました", Color.valueOf(Color.RED), -1);

            Log.e("bt", "CANCEL RECO TASK");
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Stops any reconnect loop as soon as the link is up.
                cancelReconnect();

                service.sendBooleanToQT(true, "CNX");

                // Discover the service.
                gatt.discoverServices();
            } else {
                // Any state other than connected is handled as a lost link.
                service.sendBooleanToQT(false, "CNX");

                service.notify("BodyEye Bluetoothの接続が切れました", Color.valueOf(Color.RED), -1);
                disconnectBluetooth();
                startReconnect();
            }


        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Check if the service discovery is successful.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Check if the service exists in the device.
                BluetoothGattService mservice = gatt.getService(WIT901_SERVICE_UUID);
                // If the service or the read characteristic is missing, nothing is enabled and no
                // recording is requested.
                if (mservice != null) {
                    // Check if the characteristics exists in the service.
                    BluetoothGattCharacteristic characteristic = mservice.getCharacteristic(WIT901_CHARACTERISTIC_READ);
                    if (characteristic != null) {
                        // Handle receiving characteristics notifications.
                        gatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor bluetoothGattDescriptor = characteristic.getDescriptor(WIT901_READ_DESCRIPTOR);
                        bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(bluetoothGattDescriptor);
                        // Recording is requested right after the descriptor write is queued, not
                        // after that write completes.
                        service.startRecording();
                    }
                }
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        public byte[] longToBytes(long x) {
            final ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
            buffer.putLong(x);
            return buffer.array();
        }

        /**
         * This is called when a characteristic has been updated.
         *
         * @param gatt           Gatt information.
         * @param characteristic The updated characteristic.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Ignore devices without the WIT901 service.
            if (gatt.getService(WIT901_SERVICE_UUID) == null) return;
            // If the characteristic is exactly the one we expected, then
            // handle it.
            if (WIT901_CHARACTERISTIC_READ.equals(characteristic.getUuid())) {
                byte[] data = characteristic.getValue();
                // Packets shorter than 18 bytes or whose second byte is not 0x61 are ignored.
                if (data.length >= 18 && data[1] == 0x61) {
                	// The timestamp is taken when the packet is handled,
                	// not when it was received.
                	long sensT = clock.millis();
                	// Each value is a signed little-endian 16-bit pair: the high byte keeps its
                	// sign through the shift and the low byte is masked to 0..255; bytes 0x00,0x40
                	// give 16384, which scales to 1000 here (full scale 2000) or to 8.0 for
                	// acceleration (full scale 16).
                	double gyroX  = ((data[9] << 8) + (data[8] & 0xff)) / 32768.0 * 2000.0;
                	int gyroYi    = (data[11] << 8) + (data[10] & 0xff);
                	double gyroZ  = ((data[13] << 8) + (data[12] & 0xff)) / 32768.0 * 2000.0;
                	double accX   = ((data[3] << 8) + (data[2] & 0xff)) / 32768.0 * 16.0;
                	double accY   = ((data[5] << 8) + (data[4] & 0xff)) / 32768.0 * 16.0;
                	int accZi     = ((data[7] << 8) + (data[6] & 0xff)) ;
                	double gyroY  = gyroYi / 32768.0 * 2000.0;
                	int accYi     = (data[15] << 8) + (data[14] & 0xff);
                	int halpha    = (data[17] << 8) + (data[16] & 0xff);
                	double accZ   = accZi / 32768.0 * 16.0;
                	// Raw 8192 gives 8192 / 32768 * 180 = 45 degrees of twist.
                	double alpha  = halpha / 32768.0 * 180.0;
                	// Raw -16384 gives 90 - 90 = 0, and raw 0 gives -90; the full raw range yields
                	// about -270 to 90.
                	double inclin = -(accYi / 32768.0 * 180.0) - 90;
                	// wrap the inclination back into the -180..180 range
                	if (inclin < -180.0 && inclin >= -270) {
                		// Raw 20000 gives about -109.86 - 90 = -199.86, which becomes 160.14.
                		inclin = inclin + 360.0;
                	}

                    // Offsets are left out while calibrating so the sums collect uncorrected
                    // readings.
                    if (!calibration) {
                        inclin -= m_bend_offset;
                        alpha -= m_twist_offset;
                    }

                    // The test uses the corrected bend, and the zeroed twist is what gets sent,
                    // summed, logged and alarmed on.
                    if (inclin < startTwistingMeasurement) {
                        alpha = 0.0;
                    }


                    service.sendDoubleToQT(inclin, "BEND");
                    service.sendDoubleToQT(alpha, "TWIST");

                    if (calibration) {
                        // The first packet of a run clears the sums and sets the deadline five
                        // seconds ahead; it still lands in the summing branch, so count_calib is
                        // at least 1 when the sums are divided.
                        if (count_calib == 0) {
                            m_twist_offset = 0.0;
                            m_bend_offset = 0.0;

                            last_calib = sensT + reset_calib;
                        }

                        if (sensT > last_calib) {

                            // Bends of 10, 12 and 14 summed over the window give a bend offset of
                            // 36 / 3 = 12.
                            m_twist_offset /= count_calib;
                            m_bend_offset /= count_calib;

                            calibration = false;
                            count_calib = 0;

                            // Tells the receiver that calibration has finished and the new offsets
                            // are in use.
                            service.sendBooleanToQT(true, "ECAL");
                        } else {
                            m_twist_offset += alpha;
                            m_bend_offset += inclin;

                            count_calib++;
                        }
                    } else {
                        // Warnings, alarms and file output only happen while recording is on.
                        if (recording) {
                            boolean displayWarning = false;
                            boolean displayAlarm = false;
                            boolean displayTwistAlarm = false;
                            // A bend outside 0..180 clears any alarm state.
                            if (inclin >= 0 && inclin <= 180.0) {
                                    // With warning 20, alarm 40 and twist 30, a bend of 25 with
                                    // twist 35 takes the inner branch and sets state 2, while
                                    // twist 10 gives state 1.
                                    if (inclin >= warningBending && inclin < alarmBending) {
                                        displayWarning = true;

                                        // in warning area
                                        if (alpha > alarmTwisting || alpha < -alarmTwisting) {
                                            displayTwistAlarm = true;
                                            // The notification is raised only on entering state 2;
                                            // last_set is not extended while the state stays 2, so
                                            // the expiry check clears it after two seconds and the
                                            // next such packet raises it again.
                                            if (m_alarm != 2) {
                                                if (alarmMod != 2) {
                                                    service.cancelNotification(m_alarm);
                                                    service.notify("BodyEye すぐに姿勢を正してください", Color.valueOf(Color.RED), 2);

                                                    last_set = sensT + reset_delta;
                                                }
                                                m_alarm = 2;
                                            }
                                        } else {
                                            //tilt warning
                                            if (alarmMod == 0) {
                                                if (m_alarm != 1) {
                                                    service.cancelNotification(m_alarm);
                                                    service.notify("BodyEye 姿勢に注意してください", Color.valueOf(Color.rgb(255, 153, 0)), 1);

                                                    last_set = sensT + reset_delta;
                                                }
                                            } else if (m_alarm != 0 && alarmMod != 2) {
                                                service.cancelNotification(m_alarm);

                                                last_set = sensT + reset_delta;
                                            }
                                            // State 1 is set even when no notification was raised,
                                            // so the expiry check still resets it.
                                            m_alarm = 1;
                                        }
                                    } else if (inclin >= alarmBending) {
                                        displayWarning = true;
                                        displayAlarm = true;

                                        // tilt alarm
                                        if (m_alarm != 2) {
                                            if (alarmMod != 2) {
                                                service.cancelNotification(m_alarm);
                                                service.notify("BodyEye すぐに姿勢を正してください", Color.valueOf(Color.RED), 2);

                                                last_set = sensT + reset_delta;
                                            }
                                            m_alarm = 2;
                                        }

                                        if (alpha > alarmTwisting || alpha < -alarmTwisting) {
                                            displayTwistAlarm = true;
                                        }
                                    } else if (alpha > alarmTwisting || alpha < -alarmTwisting) {
                                        displayTwistAlarm = true;
                                        // twist alarm
                                        if (m_alarm != 2) {
                                            if (alarmMod != 2) {
                                                service.cancelNotification(m_alarm);
                                                service.notify("BodyEye すぐに姿勢を正してください", Color.valueOf(Color.RED), 2);

                                                last_set = sensT + reset_delta;
                                            }
                                            m_alarm = 2;
                                        }
                                    } else {
                                        if (m_alarm != 0) {
                                            if (alarmMod != 2)
                                                service.cancelNotification(m_alarm);
                                            m_alarm = 0;
                                        }
                                    }
                            } else {
                                if (m_alarm != 0) {
                                    if (alarmMod != 2)
                                        service.cancelNotification(m_alarm);
                                    m_alarm = 0;
                                }
                            }

                            // The alarm state is sent for every processed packet, including 0.
                            service.sendIntToQT(m_alarm, "ALRM");

                            try {
                                // The first packet after recording starts only opens the file and
                                // writes the header; its own reading is not written.
                                if (rec_started == true) {
                                    // Row order is time, bend, twist, acceleration x y z, rotation
                                    // x y z, then warning, bend alarm and twist alarm flags as 1
                                    // or 0.
                                    String toWrite = sensT + "," + inclin + "," + alpha + "," + accX + "," + accY + "," + accZ + "," + gyroX + "," + gyroY + ","  + gyroZ + "," + 
                                    (displayWarning ? "1" : "0") + "," + (displayAlarm ? "1" : "0") + "," + (displayTwistAlarm ? "1" : "0")  + "\n";

                                    // A new writer wraps the same stream for each row and is
                                    // flushed, so every row reaches the file at once; closing the
                                    // writer would also close fileout.
                                    OutputStreamWriter writer = new OutputStreamWriter(fileout);
                                    writer.write(toWrite);
                                    writer.flush();
                                } else {                           
                                    // Creates or truncates dateStr.txt in the app's external files
                                    // directory.
                                    fileout = new FileOutputStream(new File(service.getExternalFilesDir(null), dateStr + ".txt"));
                                    OutputStreamWriter writer = new OutputStreamWriter(fileout);
                                    // Header holds warning bend, alarm bend, twist start bend and
                                    // twist alarm, truncated to whole numbers.
                                    writer.write((int) warningBending + "," + (int) alarmBending + "," + (int) startTwistingMeasurement + "," + (int) alarmTwisting +"\n");
                                    writer.flush();
                                    rec_started = true;
                                }
                            }
                            catch (IOException e) {
                                Log.e("Exception", "File write failed: " + e.toString());
                            }
                        }
                        else {
                            // The file is closed here; when recording restarts, the next packet
                            // opens a new file and writes a new header.
                            if (rec_started) {
                                // The flag is cleared before closing, so a failed close still lets
                                // the next recording open a new file.
                                rec_started = false;
                                try {
                                    fileout.close();
                                }
                                catch (IOException e) {
                                    Log.e("Exception", "File write failed: " + e.toString());
                                }
                            }
                        }
                    }

                    // clear the alarm notification once its display time has passed
                    if (m_alarm != 0 && sensT > last_set) {
                                service.cancelNotification(m_alarm);
                                m_alarm = 0;
                    }

                }
            }
        }
    };

    /*
    UUID of the WIT901 bluetooth service.
    */
    UUID WIT901_SERVICE_UUID = UUID.fromString("0000ffe5-0000-1000-8000-00805f9a34fb");
    UUID WIT901_CHARACTERISTIC_WRITE = UUID.fromString("0000ffe9-0000-1000-8000-00805f9a34fb");
    UUID WIT901_CHARACTERISTIC_READ = UUID.fromString("0000ffe4-0000-1000-8000-00805f9a34fb");
    /*
    Special UUID that needs to be written to the device, so it can start 
    reporting data.
    */
    UUID WIT901_READ_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");



    /**
     * A match on the wanted address stops the scan and connects with autoConnect off, sending all
     * later events to bluetoothGattCallback.
     */
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device.getAddress().equals(wantedDevice)) {
            stopBluetooth();
            bluetoothGatt = device.connectGatt(service, false, bluetoothGattCallback);
        }
        else if (device.getAddress().equals(firstDevice)) {
            // The scan stops on the sixth sighting of the first other device, and the remembered
            // address is reset for the next scan.
            count_loop++;
            if (count_loop > 5) {
                stopBluetooth();
                count_loop = 0;
                firstDevice = "";
            }
        }
        else if (firstDevice.equals("")){
            // Only the first non-matching address seen is remembered; others are ignored.
            firstDevice = device.getAddress();
        }
    }



    /**
     * Stopping the scan and the timer first keeps either from reaching a client after it is
     * released.
     */
    public void close() {
        // The scan and the reconnect timer stop first, so neither outlives the client nulled below.
        stopBluetooth();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (bluetoothGatt == null) return;
        try {
            if (fileout != null)
                fileout.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }



}
