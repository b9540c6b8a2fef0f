/*
 * Runs one BLE link to the arm: start scans the GATT services for two fixed UUIDs, records the arm
 * type from whichever matched, and uses that service's first characteristic for both notifications
 * and writes. Incoming notification text is turned into complete lines, which go to
 * messenger.didBleResponse. A daemon timer drains sendData's byte cache, sending at most sSendSize
 * bytes per tick in writes of up to 20 bytes. If both UUIDs are present, the service iterated last
 * decides the type and the characteristic. messenger must be assigned before start, because the
 * timer task calls it on each tick once a characteristic is found.
 */
package com.zalritra.play.core.remote.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.zalritra.play.core.remote.RemoteMessenger;
import com.zalritra.play.core.remote.RemoteProcessor;
import com.zalritra.play.global.DataWraper;
import com.zalritra.play.global.LogUtil;
import com.vise.baseble.ViseBluetooth;
import com.vise.baseble.callback.IBleCallback;
import com.vise.baseble.exception.BleException;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteMainCtrlService
{
    private static final String TAG = "RemoteMainCtrlService";

    /**
     * Matched against the lowercase text that UUID.toString produces, so these constants must stay
     * lowercase.
     */
    private static final String BLE_SERVICE_ID_2 = "0000ffe2-0000-1000-8000-00805f9b34fb";
    private static final String BLE_SERVICE_ID_3 = "0000ffe3-0000-1000-8000-00805f9b34fb";

    private static final String LIST_NAME = "NAME";
    private static final String LIST_UUID = "UUID";
    /**
     * Timer period in milliseconds; schedule uses fixed delay, so a slow tick pushes the next one
     * back.
     */
    private static final int SENDING_INTERVAL = 100;
    private long lastTime = 0;

    // maximum number of bytes taken from the send cache per timer tick
    static int sSendSize = 60;

    /**
     * Outbound queue; the timer task removes bytes from the front of its sendDataCache each tick.
     */
    public DataWraper sendData = new DataWraper();
    /**
     * Holds received text that has no line break yet; complete lines are cut from the front as
     * they arrive.
     */
    public StringBuffer receivedDataString = new StringBuffer();
    /**
     * Every received line break is rewritten to this marker and lines are split on it, so a
     * payload that literally contains this text is split there too.
     */
    private static final String end_string = "<eeffgg>";

    /**
     * The first characteristic of the last matching service, or null if none matched; null keeps
     * the timer task from sending.
     */
    public BluetoothGattCharacteristic writeCharacteristic;

    public RemoteMessenger messenger;

    private TimerTask sendDataTask;
    private Timer sendDataTimer;

    public BluetoothGatt mBluetoothGatt;

    /**
     * Only stores the GATT handle; services are read from it when start runs.
     */
    public RemoteMainCtrlService(BluetoothGatt t_bluetoothGatt)
    {
        mBluetoothGatt = t_bluetoothGatt;
    }

    /**
     * Cancels and drops the task and timer so start can replace them without an older timer still
     * firing; Timer.cancel does not interrupt a task that is already running.
     */
    public void reset()
    {
        if(sendDataTask != null)
        {
            sendDataTask.cancel();
        }
        sendDataTask = null;

        if(sendDataTimer != null)
        {
            sendDataTimer.purge();
            sendDataTimer.cancel();
        }
        sendDataTimer = null;
    }


    /**
     * A null list returns with writeCharacteristic and the arm type unchanged.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices)
    {
        if (gattServices == null) return;

        LogUtil.i(TAG, "[ble] service 001a");

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices)
        {
            LogUtil.i(TAG, "[ble] service 001b");

            //得到要连接的设备
            if(!BLE_SERVICE_ID_2.equals(gattService.getUuid().toString())
                    &&
               !BLE_SERVICE_ID_3.equals(gattService.getUuid().toString())
              )
            {
                // Other services are skipped and touch neither the arm type nor
                // writeCharacteristic.
                continue;
            }

            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            if(BLE_SERVICE_ID_2.equals(gattService.getUuid().toString()))
            {
                RemoteProcessor.getInstance().curConnectedUarmType = RemoteProcessor.UarmType.UarmType_Swift;
            }

            if(BLE_SERVICE_ID_3.equals(gattService.getUuid().toString()))
            {
                RemoteProcessor.getInstance().curConnectedUarmType = RemoteProcessor.UarmType.UarmType_Pro;
            }

            LogUtil.i(TAG, "[ble] service 001c");

            // A matching service with no characteristics still sets the arm type but keeps the
            // previous writeCharacteristic.
            if(gattCharacteristics.size() > 0)
            {
                writeCharacteristic = gattCharacteristics.get(0);

                // Each onSuccess of this callback is treated as one received notification value.
                ViseBluetooth.getInstance()
                                .enableCharacteristicNotification(
                                        writeCharacteristic,
                                        new IBleCallback<BluetoothGattCharacteristic>()
                                        {
                                            @Override
                                            public void onSuccess(BluetoothGattCharacteristic characteristic, int type)
                                            {
                                                synchronized (this)
                                                {
                                                    LogUtil.i(TAG, "[ble] service send");

                                                    LogUtil.i(TAG, "Characteristic Notification Success");
                                                    LogUtil.i(TAG, "onCharacteristicChanged data:" + new String(characteristic.getValue()));

                                                    // Recreates the buffer if the public field was set
                                                    // to null, so the append below cannot fail.
                                                    if (receivedDataString == null)
                                                    {
                                                        receivedDataString = new StringBuffer();
                                                    }

                                                    // Bytes are decoded with the platform default
                                                    // charset.
                                                    String resultValue = new String(characteristic.getValue());

                                                    if (resultValue == null)
                                                        resultValue = "";

                                                    // The CRLF pair is replaced first so it becomes one
                                                    // marker and not two; for example "ok\r\n" becomes
                                                    // "ok<eeffgg>".
                                                    resultValue = resultValue.replaceAll("\r\n", end_string);
                                                    resultValue = resultValue.replaceAll("\n", end_string);
                                                    resultValue = resultValue.replaceAll("\r", end_string);

                                                    LogUtil.i(TAG, "rec resultValue = " + resultValue);

                                                    receivedDataString.append(resultValue);

                                                    LogUtil.i(TAG, "rec cuurStr = " + receivedDataString);

                                                    // An exception, including one thrown by the
                                                    // messenger, ends the loop; text still in the buffer
                                                    // waits for the next notification.
                                                    try
                                                    {
                                                        // Emits one line per pass: "a<eeffgg>b<eeffgg>c"
                                                        // sends "a", then "b", and leaves "c" until its line
                                                        // break arrives.
                                                        while (receivedDataString.indexOf(end_string) >= 0)
                                                        {
                                                            String tmpString = new String(receivedDataString);

                                                            // With limit -1 the first element is the text before
                                                            // the first marker, which is empty when the buffer
                                                            // begins with a marker.
                                                            String receicedCompleteString = tmpString.split(end_string, -1)[0];

                                                            tmpString = new String(receivedDataString);
                                                            // drop only the first complete line so identical lines after it are kept
                                                            tmpString = tmpString.substring(receicedCompleteString.length() + end_string.length());

                                                            // The field is replaced with the remainder, so the
                                                            // while test sees what is left.
                                                            receivedDataString = new StringBuffer(tmpString);

                                                            // The first argument is always null here; the line
                                                            // is passed without its marker.
                                                            messenger.didBleResponse(null,
                                                                    receicedCompleteString);
                                                        }
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        e.printStackTrace();
                                                    }

                                                }
                                            }

                                            @Override
                                            public void onFailure(BleException exception)
                                            {
                                                // Only logged; writeCharacteristic stays set, so the
                                                // timer still writes to it.
                                                LogUtil.i(TAG, "Characteristic Notification Failure");
                                            }
                                        }, false);
            }

        }
    }

    /**
     * True only after start found a characteristic; ticks return early while it is false.
     */
    private boolean characteristicStatus;


    /**
     * Order matters: discover the characteristic, set the flag, cancel any old timer, then
     * schedule the new one.
     */
    public void start()
    {
        characteristicStatus = false;
        LogUtil.i(TAG, "[ble] service 001");

        // writeCharacteristic is not cleared first, so a value from an earlier start call survives
        // when no service matches now.
        displayGattServices(mBluetoothGatt.getServices());

        LogUtil.i(TAG, "[ble] service 002");


        if(writeCharacteristic != null )
        {
            characteristicStatus = true;
        }

        LogUtil.i(TAG, "[ble] service 003");

        // Called before the new timer is made so repeated start calls leave only one timer
        // running.
        reset();

        LogUtil.i(TAG, "[ble] service 004");

        sendDataTask = new TimerTask()
        {
            @Override
            public void run()
            {
                synchronized (this)
                {
                    if(characteristicStatus == false)

                    {
                        LogUtil.i(TAG, "[ble] _onSendDataTimer  error");
                        return;
                    }

                    if(writeCharacteristic == null)
                    {
                        return;
                    }

                    if (sendData == null)
                    {
                        LogUtil.i(TAG, "[ble] service sendData null");
                        return;
                    }

                    // Called on every tick that passes the checks above, even when the cache is
                    // empty.
                    messenger.didBleSendingDataOnTimer();

                    // Takes the smaller of the queued length and sSendSize: with 130 bytes queued
                    // this tick takes 60 and leaves 70.
                    Integer tmpDataLength = sendData.length() >= sSendSize ? sSendSize : sendData.length();

                    if(tmpDataLength == 0)
                    {
                        return;
                    }

                    LogUtil.i(TAG, "等待发送的数据长度为: " + sendData.length());

                    byte[] tmpData = DataWraper.subBytes(sendData.sendDataCache, 0, tmpDataLength);

                    // The remainder becomes the new cache; when everything was taken, the cache is
                    // set to an empty array.
                    if(sendData.length() > tmpDataLength)
                    {
                        sendData.sendDataCache = DataWraper.subBytes(sendData.sendDataCache, tmpDataLength, sendData.length() - tmpDataLength);
                    }
                    else
                    {
                        sendData.sendDataCache = new byte[0];
                    }

                    // Splits the batch into writes of at most 20 bytes: 60 bytes go as 20, 20, 20
                    // and 45 bytes as 20, 20, 5.
                    final int mMaxByteSize = 20;
                    int positon = 0;
                    int leftLength = tmpData.length;

                    while (leftLength > 0)
                    {
                        byte[] byteSendData;

                        if (leftLength >= mMaxByteSize)
                        {
                            byteSendData = DataWraper.subBytes(tmpData, positon, mMaxByteSize);
                            leftLength -= mMaxByteSize;
                            positon += mMaxByteSize;
                        }
                        else
                        {
                            byteSendData = DataWraper.subBytes(tmpData, positon, leftLength);

                            leftLength -= leftLength;
                            positon += leftLength;
                        }

                        if (byteSendData.length > 0)
                        {
                            LogUtil.i(TAG, "sending data : " + new String(byteSendData));

                            // The write is asynchronous; success is ignored and each failed chunk
                            // calls didBleRequestFail once.
                            ViseBluetooth.getInstance()
                                            .writeCharacteristic(
                                                    writeCharacteristic,
                                                    byteSendData,

                                                    new IBleCallback<BluetoothGattCharacteristic>()
                                                    {
                                                        @Override
                                                        public void onSuccess(BluetoothGattCharacteristic characteristic, int type)
                                                        {

                                                        }

                                                        @Override
                                                        public void onFailure(BleException exception)
                                                        {
                                                            messenger.didBleRequestFail(null);
                                                        }
                                                    }
                                            );

                            try
                            {
                                // Sleeps on the timer thread between chunks, so a full 60-byte
                                // batch adds about 30 ms to the tick.
                                Thread.sleep(10);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        };

        // A daemon timer, so it does not keep the process alive; the first tick runs at once.
        sendDataTimer = new Timer(true);
        sendDataTimer.schedule(sendDataTask, 0,  SENDING_INTERVAL);
    }

}
