/*
 * Keeps the most recent location fix reported by any enabled Android location provider.
 * initGpsManager creates the single shared instance. start opens one HandlerThread per enabled
 * provider; each thread registers itself for updates on its own Looper and writes every fix into
 * lastGpsLocation, which getlastGpsLocation reads. stop raises the isStopping flag and posts
 * MSG_GPS_STOP to each thread's handler, where GpsListnerHandler unregisters the listener and
 * quits the Looper; stop then joins every thread. start must follow initGpsManager, because every
 * method works through the static instance rather than through this.
 */
package com.galdelia.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galdelia.JBCPManager;
import com.galdelia.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GpsManager {
    private static final String TAG = "GpsManager";
    /**
     * This is the single shared instance, created once by initGpsManager; later calls ignore the
     * context they are given.
     */
    private static GpsManager gpsManager = null;

    private Location lastGpsLocation;
    private Context context;
    public LocationManager locationManager;
    private int minUpdateTime;
    private int minUpdateDistance;
    /**
     * Volatile because it is written by the thread that calls start or stop and read on each
     * listener thread.
     */
    private volatile boolean isStopping;
    private ArrayList<GpsListner> listnerThreads;

    public static GpsManager initGpsManager(Context pContext){
        if(gpsManager == null){
            gpsManager = new GpsManager(pContext);
        }
        return gpsManager;
    }
    /**
     * コンストラクタ。<br>
     */
    private GpsManager(Context pContext) {
        context = pContext;
        locationManager = null;
        listnerThreads = null;
        // These defaults are in milliseconds and metres, the units that requestLocationUpdates
        // takes; start overwrites both.
        minUpdateTime = 10000;
        minUpdateDistance = 20;
        lastGpsLocation = null;
        isStopping = false;
    }

    /**
     * LocationListeningスレッドを起動する。<br>
     */
    public void start()
    {
        gpsManager.isStopping = false;
        // GPS_INTERVAL is multiplied by 1000 to give milliseconds; for example, 10 becomes 10000
        // ms.
        gpsManager.minUpdateTime = JBCPManager.GPS_INTERVAL * 1000;
        gpsManager.minUpdateDistance = JBCPManager.GPS_DISTANCE;
        gpsManager.locationManager = (LocationManager) gpsManager.context.getSystemService(Context.LOCATION_SERVICE);
        // Only providers enabled at this moment get a thread; a provider enabled later is not
        // picked up until start runs again.
        List<String> providers = gpsManager.locationManager.getProviders(true);
        gpsManager.listnerThreads = new ArrayList<GpsListner>();
        for (int i=0; i<providers.size(); i++) {
            String provider = providers.get(i);
            GpsListner gpsListner = gpsManager.new GpsListner(provider);
            gpsListner.start();
            gpsManager.listnerThreads.add(gpsListner);
        }
        Util.logD(TAG, "started");
    }

    /**
     * LocationListeningスレッドを停止する。<br>
     */
    public void stop()
    {
        // stop acts only when start has created at least one thread. With no enabled providers, or
        // after an earlier stop has nulled the list, it does nothing.
        if (gpsManager != null && gpsManager.listnerThreads != null && 0 < gpsManager.listnerThreads.size()) {
            gpsManager.isStopping = true;
            for (GpsListner gpsListner : gpsManager.listnerThreads) {
                // Stop messages go out to all threads before any join, so the threads shut down in
                // parallel.
                gpsListner.stopListner();
            }
            // thread wait
            for (GpsListner gpsListner : gpsManager.listnerThreads) {
                try {
                    // join waits until the thread's run returns, which happens once its handler
                    // quits the Looper.
                    gpsListner.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            gpsManager.listnerThreads = null;
            Util.logD(TAG, "stoped");
            Log.i("JBCPService", "GpsListner was stopped");
        }
    }

    /**
     * 最後に検知したGPS座標を取得する。<br>
     * @return Location 最新のGPS座標
     */
    public static Location getlastGpsLocation() {
        // Returns null until initGpsManager has run and the first fix has arrived. A fix from any
        // provider replaces the previous one, with no comparison of accuracy.
        return ( gpsManager == null ? null : gpsManager.lastGpsLocation );
    }

    //
    // ここから、Listenerスレッド
    //
    private class GpsListner extends HandlerThread implements LocationListener {
        private static final String TAG = "GpsListner";
        private String provider;
        /**
         * Written on the listener thread in run and read by stopListner on the stopping thread,
         * hence volatile; it stays null until run has started.
         */
        private volatile Handler listnerHandler;

        private GpsListner(String pProvider) {
            super(pProvider);
            Util.logD(TAG, "GpsListner(" + pProvider + ")");
            // Logcatにもログを出力する
            Log.i("JBCPService", "GpsListner(" + pProvider + ") was started");
            provider = pProvider;
        }

        private void stopListner() {
            Message msg = new Message();
            msg.what = MSG_GPS_STOP;
            // GpsListnerHandler is a static class, so the listener to unregister is carried in
            // msg.obj.
            msg.obj = this;
            if (listnerHandler != null) {
                listnerHandler.sendMessage(msg);
            } else {
                Log.e(TAG, "listnerHandler is null");
            }
        }

        @Override
        public void run() {
            Util.logD(TAG, "run(" + provider + ")");
            Looper.prepare();
            // The no-argument Handler binds to the calling thread's Looper, so prepare must come
            // first; the handler then runs on this listener thread.
            listnerHandler = new GpsListnerHandler() ;
            // A stop that ran before the handler existed sent no stop message, so it is not
            // waited for.
            if (gpsManager.isStopping) return;

            // Below Android M, permissions are granted at install time, so only M and later check
            // them at run time. Without either permission, run returns and the thread ends without
            // receiving updates.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || gpsManager.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || gpsManager.context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Passing this thread's Looper delivers the callbacks on this thread; loop() then
                // blocks until the handler quits it.
                locationManager.requestLocationUpdates(provider, minUpdateTime, minUpdateDistance, this, Looper.myLooper());
                Looper.loop();
            }
        }

        /**
         * 位置情報取得イベント<br>
         */
        @Override
        public void onLocationChanged(Location location) {
            // Fixes that arrive after stop has begun are dropped, so lastGpsLocation does not
            // change during shutdown.
            if (!gpsManager.isStopping) {
                Util.logD(TAG, "onLocationChanged(" + provider + ")");
                String longitude = String.valueOf(location.getLongitude()); //経度
                String latitude = String.valueOf(location.getLatitude());   //緯度
                String locationTime = new Date(location.getTime()).toString();
                // Logcatにもログを出力する
                Log.i(TAG, "LocationChanged:" + locationTime + ":" + latitude + "," + longitude);
                Util.logD(TAG, "LocationChanged:" + locationTime + ":" + latitude + "," + longitude);
                gpsManager.onLocationchanged(location);
            }
        }

        /**
         * プロバイダがOFFになった時
         */
        @Override
        public void onProviderDisabled(String provider) {
        }

        /**
         * プロバイダがONになった時
         */
        @Override
        public void onProviderEnabled(String provider) {

        }

        /**
         * プロバイダの状態が変更された時
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Synchronized so that fixes stored by two provider threads at the same moment are serialized;
     * the last writer wins.
     */
    public synchronized void onLocationchanged(Location location) {
        gpsManager.lastGpsLocation = location;
    }

    //
    // ここから、GpsListnerスレッド Handler
    //
    private static class GpsListnerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GpsListner listner = (GpsListner) msg.obj;
            switch (msg.what) {
                case MSG_GPS_STOP:
                    if (gpsManager.locationManager != null) {
                        try {
                            // 権限が無い場合は removeUpdates をせずに Looper を止める
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && gpsManager.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && gpsManager.context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                // removeUpdates requires a location permission, so the Looper is
                                // only quit here, and break skips the shared quit below.
                                Looper.myLooper().quit();
                                break;
                            }
                            gpsManager.locationManager.removeUpdates(listner);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Quitting ends Looper.loop in run, so the thread finishes and the join in
                    // stop returns; this line runs even if removeUpdates threw.
                    Looper.myLooper().quit();
                    break;
            }
        }
    }
    /**
     * Compared against msg.what in GpsListnerHandler; it is the only message type handled, and
     * others are ignored.
     */
    private static final int MSG_GPS_STOP = 900;
}
