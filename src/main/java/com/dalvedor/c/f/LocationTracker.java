/*
 * Keeps the latest latitude and longitude reported by Android's network location provider.
 * startTracking registers the listener built in the constructor, asking for updates at most about
 * once a minute (60000 ms) with no minimum distance. Each fix overwrites both fields, and the
 * getters just read them. Until the first fix arrives, or if startTracking is never called, both
 * read as 0. getInstance lazily creates one shared instance, but the public constructor also
 * allows others.
 */
package com.dalvedor.c.f;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * 经纬度跟踪
 * 
 * 
 */
public final class LocationTracker {

    /**
     * 单例
     **/
    private static LocationTracker instance;

    /**
     * 纬度
     **/
    private double latitude = 0;
    /**
     * 经度
     **/
    private double longitude = 0;

    /**
     * 经纬度监听器，由 startTracking 注册
     **/
    private final LocationListener listener;

    /**
     * 构造
     */
    public LocationTracker() {
        // Only position changes are used; the interface requires the other three callbacks, and
        // they are ignored. Callbacks arrive on the Looper of the thread that called
        // startTracking.
        listener = new LocationListener() {

            /**
             * 经纬度变化回调
             * 
             * @param location 地址
             */
            @Override
            public void onLocationChanged(Location location) {
                // 纬度
                LocationTracker.this.latitude = location.getLatitude();
                // 经度
                LocationTracker.this.longitude = location.getLongitude();

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }

        };
    }

    /**
     * 向设备的 LocationManager 注册监听器
     * 
     * @param context context
     */
    public void startTracking(Context context) {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 0, listener);
    }

    /**
     * 获得sington
     * 
     * @return {@link LocationTracker}实例对象
     */
    public static LocationTracker getInstance() {
        // Created on first request, before tracking starts; startTracking must still be called
        // separately.
        if (instance == null) {
            instance = new LocationTracker();
        }

        return instance;
    }

    /**
     * get the field latitude
     * 
     * @return the latitude
     */
    public double getLatitude() {
        // 0 means no fix yet, which looks the same as a real position at 0 degrees.
        return latitude;
    }

    /**
     * get the field longitude
     * 
     * @return the longitude
     */
    public double getLongitude() {
        return longitude;
    }
}
