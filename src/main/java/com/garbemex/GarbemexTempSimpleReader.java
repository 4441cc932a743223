/*
 * Holds a single shared temperature reader that turns periodic sensor replies into a corrected
 * latest reading and screens it against an alarm range. init stores the callback, asks the server
 * for the school's low/high range and reads a correction offset from device config. initTempSensor
 * registers a listener that adds that offset to each raw value and pushes it into a small deque,
 * then queries the sensor every 500 ms on one background thread. getTemperature returns only the
 * newest reading, and returns 0 when it is not above the low threshold.
 */
package com.garbemex;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.common.hardware.TempReader;
import link.qingzhou.common.hardware.TempSensorImpl;
import link.qingzhou.common.net.HttpWorker;
import link.qingzhou.common.utils.NumberUtils;
import link.qingzhou.common.utils.StringUtils;

public class GarbemexTempSimpleReader extends TempReader {
    private static String TAG = GarbemexTempSimpleReader.class.getSimpleName();
    /**
     * Created lazily by get() and reused afterwards.
     */
    private static GarbemexTempSimpleReader tempReader;
    /**
     * Holds Float readings, newest at the tail; written from the sensor callback and read by
     * getTemperature, and trimmed to four entries after each insert.
     */
    LinkedBlockingDeque tempPool = new LinkedBlockingDeque();
    /**
     * A single thread runs the periodic sensor query.
     */
    ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
    TempSensorImpl tempSensor;

    /**
     * Defaults used until the remote range arrives; they stay in place if the request fails or
     * returns no usable value.
     */
    float lowTemp = 35f;
    float highTemp = 38f;
    /**
     * Added to every raw reading; it stays 0 for readings that arrive before init sets it.
     */
    float tempCorrect = 0.0f;

    static public GarbemexTempSimpleReader get() {
        if (tempReader == null) {
            tempReader = new GarbemexTempSimpleReader();
        }
        return tempReader;
    }

    @Override
    public void init(Context context, TempReaderCallback cb) {
        setTempReaderCallback(cb);
        loadTempConfig();

        tempCorrect = DeviceConfigV2.get().getFloat("tempCorrect");
    }

    public void initTempSensor(String device, int baudRate) {
        Log.d(TAG, "initTempSensor");
        tempSensor = TempSensorImpl.getInstance();
        tempSensor.init(device, baudRate);

        tempSensor.setOnDataReceiveListener(new TempSensorImpl.OnDataReceiveListener() {
            @Override
            public void onDataReceive(String data, float tempdata, boolean status) {
                // Example: a raw 36.2 with tempCorrect 0.3 is stored as 36.5.
                float corrected = NumberUtils.add(tempdata, tempCorrect);
                Log.i(TAG, "tempPool onDataReceive: " + data + ", tmp: " + tempdata + ", correct: " + corrected + ", success: " + status);
                reportTemp(corrected);
            }

            @Override
            public void onTempArray(TempSensorImpl.TempData data) {
                Log.d(TAG, "onTempArray");
            }
        });

        SendTimerTask timerTask = new SendTimerTask();
        // query the sensor immediately, then every 500 ms
        service.scheduleAtFixedRate(timerTask, 0, 500, TimeUnit.MILLISECONDS);
    }

    private void loadTempConfig() {
        // Requests the "temperaterRange" config for the current school id; onFailure leaves the
        // thresholds unchanged.
        HttpWorker.getInstance().loadSchoolConfig(DeviceConfigV2.get().getSchoolInfo().getId(), "temperaterRange", new HttpWorker.HttpCallback() {
            @Override
            public void onFailure(int errorNo, String result) {
                super.onFailure(errorNo, result);
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                if (result != null && result.length() > 0) {
                    JSONObject response = JSON.parseObject(result);
                    if (response != null) {
                        String configValue = response.getString("configValue");
                        if (!StringUtils.isEmpty(configValue)) {
                            // "low,high" in tenths of a degree
                            String[] values = configValue.split(",");
                            if (values.length == 2) {
                                // Example: configValue "355,373" gives lowTemp 35.5 and highTemp
                                // 37.3.
                                highTemp = Float.valueOf(values[1]) / 10;
                                lowTemp = Float.valueOf(values[0]) / 10;
                                Log.d(TAG, "告警体温：" + highTemp);
                            }
                        }
                    }
                }
            }
        });
    }

    private void reportTemp(float temp) {
        // offer appends at the tail, so removing from the head drops the oldest readings and
        // peekLast stays the newest.
        tempPool.offer(temp);
        // keep only the latest readings
        while (tempPool.size() > 4) {
            tempPool.pollFirst();
        }
    }

    /**
     * Example with lowTemp 35: a newest reading of 36.6 returns 36.6, while 34.8 or an empty pool
     * returns 0.
     */
    public float getTemperature(long outTime) {
        float temp = sumTemperature();
        if (temp > lowTemp) {
            return temp;
        } else {
            return 0;
        }
    }

    private float sumTemperature() {
        // peekLast gives null when no reading has arrived yet.
        Float num = (Float) tempPool.peekLast();
        if (num != null && num > lowTemp) {
            return num.floatValue();
        }
        return 0.0f;
    }

    @Override
    public float getHighTemp() {
        return highTemp;
    }

    @Override
    public float getLowTemp() {
        return lowTemp;
    }

    public float getRandomTemp() {
        // Math.random() * 0.5 lies in [0, 0.5); rounding to one decimal gives 0.0 to 0.5, so the
        // result is 36.0 to 36.5, for example 0.27 rounds to 0.3 and gives 36.3.
        float mima = (float) (Math.random() * 0.5);
        BigDecimal b = new BigDecimal(mima);
        float min = b.setScale(1, b.ROUND_HALF_UP).floatValue() + (float) 36;
        return min;
    }

    /**
     * Run by the scheduled executor rather than a Timer; catching Throwable matters because a task
     * that throws stops all its later runs.
     */
    class SendTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                if (tempSensor != null) {
                    tempSensor.sendQueryTemp();
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }
}
