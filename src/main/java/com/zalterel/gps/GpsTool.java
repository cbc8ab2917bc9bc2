/*
 * Wraps the platform LocationManager in static methods that register one shared listener on the
 * GPS provider and pass each fix on to one of two host callbacks. It also starts, updates and
 * stops GpsService and posts plain notifications. init stores the Activity and fetches the
 * manager, and every location method reads both, so init has to run first. startLocation and
 * startLocations replace the stored callbacks and register the shared listener again, and it keeps
 * delivering until stopLocation. The service and notification methods take their own Activity and
 * keep no state except the last title, text and icon id.
 */
package com.zalterel.gps;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Static wrapper around the platform LocationManager using the GPS provider only. There is one
 * global listener, and init must run first.
 */
public class GpsTool {
    /**
     * Set by init and then read only by the permission checks; the service and notification
     * methods use the Activity passed to them instead.
     */
    public static Activity context;
    /**
     * The two callbacks are stored independently, and each fix goes to whichever of them is
     * non-null.
     */
    static OnLocationListener onLocationListener;
    static OnLocationListener1 onLocationListener1;

    static LocationManager locationManager;

    public static void init(Activity init_context) {
        context = init_context;
        // The manager is fetched only once. Later init calls replace only the stored activity.
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
    }


    /**
     * Forwards every GPS fix to the current listener as latitude and longitude, and to the
     * five-value listener with speed, altitude and bearing too.
     */
    static LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i("xtf", "onLocationChanged: " + location.getLatitude() + " " + location.getLongitude());
            //此处将新的位置回调，并对它进行处理

            // 纬度
            double latitude = location.getLatitude();
            // 经度
            double longitude = location.getLongitude();
            if (onLocationListener != null) {
                onLocationListener.onGetLocation(latitude, longitude);
            }
            if (onLocationListener1 != null) {
                // Speed and bearing are floats widened to double, so a fix with speed 2 and
                // bearing 90 reaches this callback as 2.0 and 90.0.
                onLocationListener1.onGetLocation(latitude, longitude, (double) location.getSpeed(), location.getAltitude(), (double) location.getBearing());
            }

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Only logged; the callbacks learn of provider changes through onProviderEnabled and
            // onProviderDisabled.
            Log.i("xtf", "onStatusChanged: " + status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i("xtf", "onProviderEnabled: " + provider);
            //当Provider可用时，回调状态
            if (onLocationListener != null) {
                // The provider name goes into the errorMessage parameter, so callers receive gps
                // here rather than a message.
                onLocationListener.onGpsState(true, provider);
            }
            if (onLocationListener1 != null) {
                onLocationListener1.onGpsState(true, provider);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i("xtf", "onProviderDisabled: " + provider);
            //当Provider不可用时，回调状态
            if (onLocationListener != null) {
                onLocationListener.onGpsState(false, provider);
            }
            if (onLocationListener1 != null) {
                onLocationListener1.onGpsState(false, provider);
            }
        }
    };

    /**
     * GPS启动后一直会获取位置信息，不是一次性使用的。
     */
    public static void startLocation(int minTime, int minDistance, OnLocationListener listener) {
        Log.i("xtf", "startLocation: ");
        // The listener is replaced before the permission check. Without permission this returns
        // silently, leaving only a log line.
        onLocationListener = listener;
        // Passes when at least one of the two location permissions is granted.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i("xtf", "startLocation: no per");
            return;
        }
        // Clears any earlier registration before requesting with new parameters.
        stopLocation();
        // minTime is in milliseconds and minDistance in meters. With no Looper argument, the
        // calling thread's Looper is used, so that thread must have one. Updates continue until
        // stopLocation.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER
                , minTime, minDistance, locationListener);
        Log.i("xtf", "startLocation: request");
    }

    /**
     * The same as startLocation, for the five-value listener (speed, altitude and bearing too).
     */
    public static void startLocations(int minTime, int minDistance, OnLocationListener1 listener) {
        // The five-value callback is stored first. startLocation then runs with null, which clears
        // the two-value callback, so only this one receives fixes until a later startLocation sets
        // it again.
        onLocationListener1 = listener;
        startLocation(minTime, minDistance, null);
    }

    /**
     * The last GPS fix as "lat,lng,speed,altitude,bearing". Without permission or a fix, all five
     * are 0.
     */
    public static String getLastLocation() {
        // Both failure cases return the same integer zeros, so a caller cannot tell a missing
        // permission from a missing fix by this string.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return "0,0,0,0,0";
        }
        // getLastKnownLocation returns the cached GPS fix without waiting for a new one, and null
        // when the provider has none.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            return "0,0,0,0,0";
        }
        // Java prints each number in its shortest form, so a fix at 22.25, 113.5 with speed 2,
        // altitude 40 and bearing 90 gives 22.25,113.5,2.0,40.0,90.0; the fallback zeros carry no
        // decimal point.
        return location.getLatitude() + "," + location.getLongitude() + "," + location.getSpeed() + "," + location.getAltitude() + "," + location.getBearing();
    }

    /**
     * 关闭位置信息监听
     */
    public static void stopLocation() {
        // Does nothing if init never ran.
        if (locationManager != null) {
            // Removing the shared listener ends updates for both callbacks at once; the stored
            // callbacks stay set.
            locationManager.removeUpdates(locationListener);
        }
    }


    /**
     * 开始定位服务
     */
    public static void startService(Activity context, String title, String msg, int id) {
        // cmd 0 starts the service. On API 26+, it must call startForeground soon after being
        // started this way.
        Intent intent = new Intent(context, GpsService.class);
        intent.putExtra("cmd", 0);
        intent.putExtra("title", title);
        intent.putExtra("msg", msg);
        intent.putExtra("id", id);
        sTitle = title;
        sMsg = msg;
        sId = id;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Hold the title, text and icon id of the last startService or updateNotifation call; they are
     * written before the intent is sent.
     */
    public static String sTitle, sMsg;
    public static int sId;

    /**
     * 更新通知
     */
    public static void updateNotifation(Activity context, String title, String msg, int id) {
        // cmd 1 updates the service. It also uses startForegroundService, so the startForeground
        // rule applies on every update.
        Intent intent = new Intent(context, GpsService.class);
        intent.putExtra("cmd", 1);
        intent.putExtra("title", title);
        intent.putExtra("msg", msg);
        intent.putExtra("id", id);
        sTitle = title;
        sMsg = msg;
        sId = id;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 停止定位服务
     */
    public static void stopService(Activity context) {
        // Ends the foreground service and its notification only; location updates keep running
        // until stopLocation.
        context.stopService(new Intent(context, GpsService.class));
    }

    /**
     * 发送通知
     */
    public static void showNotification(Activity context, String channelId, String channelName, String title, String text, int smallResId, int largeResId, boolean hasSound, String data, int id, int type) {
        // Empty channel values fall back to defaults. An id of 0 becomes a fixed id, so calls
        // without an id replace each other.
        if (TextUtils.isEmpty(channelId)) {
            // With an empty channelId and channelName and id 0, as in the test, this posts
            // notification 9988772 on channel notifation named 通知.
            channelId = "notifation";
        }
        if (TextUtils.isEmpty(channelName)) {
            channelName = "通知";
        }
        if (id == 0) {
            id = 9988772;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            // Channel sound is fixed once the channel exists, so hasSound only applies when a
            // channelId is first created.
            if (!hasSound) {
                notificationChannel.setSound(null, null);
            }
            notificationChannel.setDescription(channelName);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            if (notificationManager != null) {
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                // The channel is created only when none exists with this id, so its name,
                // description and importance stay as first created.
                if (channel == null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A large icon that cannot be decoded becomes null and is left out.
            builder = new Notification.Builder(context, channelId)
                    .setContentTitle(title) //设置通知栏标题
                    .setContentText(text) //通知内容
                    .setSmallIcon(smallResId) //设置通知小ICON
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeResId));
        } else {
            builder = new Notification.Builder(context)
                    .setContentTitle(title) //设置通知栏标题
                    .setContentText(text) //通知内容
                    .setSmallIcon(smallResId) //设置通知小ICON
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeResId));
        }
        // Tapping reopens the calling activity's class. type is always set, and data only when it
        // is non-empty.
        Intent intent = new Intent(context, context.getClass());
        if (!TextUtils.isEmpty(data)) {
            intent.putExtra("data", data);
        }
        intent.putExtra("type", type);
        // Request code 0 and an intent that differs from other calls only in extras make every
        // call for the same Activity class share one PendingIntent. FLAG_UPDATE_CURRENT writes the
        // newest data and type into it, so earlier notifications open with those extras too.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);//设置此通知启动时跳转的PendingIntent
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Posting with an id that is already showing replaces that notification in place.
            notificationManager.notify(id, builder.build());
        }
    }


    /**
     * Receives the two-value updates from startLocation; both methods run on the thread whose
     * Looper requestLocationUpdates used.
     */
    public interface OnLocationListener {
        void onGetLocation(Double latitude, Double longitude);

        void onGpsState(Boolean is_gps_active, String errorMessage);
    }

    /**
     * Receives the five-value updates from startLocations, with speed in meters per second,
     * altitude in meters and bearing in degrees, as Location reports them.
     */
    public interface OnLocationListener1 {
        void onGetLocation(Double latitude, Double longitude, Double speed, Double altitude, Double bearing);

        void onGpsState(Boolean is_gps_active, String errorMessage);
    }
}
