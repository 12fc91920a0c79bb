/*
 * Android service that starts the push cycle. On creation it begins location tracking. Each start
 * command gives the shared PushManager the application context, the intent's app key and a
 * scheduler, then runs it once. Later runs are posted on the main-thread handler through
 * resetPushTime and removed in onDestroy.
 */
package com.dalvedor.main;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.dalvedor.c.f.LocationTracker;

/**
 * 推送服务，SDK 的入口：宿主应用以 "appkey" 启动它
 */
public final class AdService extends Service {

    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        LocationTracker.getInstance().startTracking(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PushManager pushManager = PushManager.getInstance();
        pushManager.setContext(getApplicationContext());
        pushManager.setAppKey(intent.getStringExtra("appkey"));
        pushManager.setScheduler(new PushManager.PushScheduler(this));
        pushManager.run();
        // Redelivery hands a restarted service the same intent, and so the same app key, again.
        return START_REDELIVER_INTENT;
    }

    /**
     * 在指定秒数后再次推送，取代已在等待的推送
     * 
     * @param seconds 延迟秒数
     */
    public void resetPushTime(int seconds) {
        handler.removeCallbacks(PushManager.getInstance());
        handler.postDelayed(PushManager.getInstance(), seconds * 1000L);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(PushManager.getInstance());
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
