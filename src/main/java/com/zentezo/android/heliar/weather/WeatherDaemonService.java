/*
 * An Android service that, while it lives, downloads weather data on a background Timer thread,
 * first immediately and then at an interval read from configuration. It exposes whether it is
 * running through a static flag.
 */
package com.zentezo.android.heliar.weather;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zentezo.android.heliar.utils.Configuration;

import java.util.Timer;
import java.util.TimerTask;

public class WeatherDaemonService extends Service {
    private static final String CONFIG_SCHEDULE_INTERVAL = "weather.sync.interval";
    /**
     * Set on creation and cleared on destruction. Assigning a new Boolean inside the synchronized
     * block swaps the very object used as the lock.
     */
    private static Boolean workFlag = false;
    private Timer scheduleTimer = new Timer();

    public static Boolean isWork() {
        return workFlag;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and restarts the timer.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.d("Heliar-Log", "weather daemon service created");
        initScheduleTimer();

        synchronized (workFlag) {
            workFlag = true;
        }
    }

    @Override
    public void onDestroy() {
        Log.d("Heliar-Log", "weather daemon service destroyed");
        destroyScheduleTimer();

        synchronized (workFlag) {
            workFlag = false;
        }
    }

    private void initScheduleTimer() {
        // Timer.schedule treats this as a period in milliseconds and throws
        // IllegalArgumentException unless it is positive.
        long scheduleInterval = Configuration.getInstance()
                .getLongConfiguration(CONFIG_SCHEDULE_INTERVAL);
        scheduleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // WeatherException is caught and logged, so a failed download leaves later
                    // runs scheduled.
                    WeatherManager.downloadWeatherDataFile(WeatherDaemonService.this);
                } catch (WeatherException e) {
                    Log.e("Heliar-Log", e.getMessage(), e);
                }
            }
        }, 0, scheduleInterval);
    }

    private void destroyScheduleTimer() {
        // cancel stops future runs but lets a run already in progress finish; a cancelled Timer
        // cannot be reused, and each service instance gets its own Timer from the field
        // initializer.
        if (scheduleTimer != null)
            scheduleTimer.cancel();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only in started mode.
        return null;
    }

    @Override
    public void onStart(Intent intent, final int startId) {
        super.onStart(intent, startId);
    }
}
