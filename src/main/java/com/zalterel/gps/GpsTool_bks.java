/*
 * Static helper that feeds device positions from the fused location client to one shared listener,
 * and drives GpsService and standalone notifications for an Activity. init must run first to store
 * the Activity and create the client. startLocation then registers locationCallback and reads the
 * last known position either once (time 0) or on a Timer every time milliseconds. stopLocation
 * removes the updates and cancels that timer, and it also runs at the start of every new session.
 * startService and updateNotifation send cmd 0 or 1 intents to GpsService and keep the same title,
 * message and id in static fields.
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
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Timer;
import java.util.TimerTask;

public class GpsTool_bks {
    /**
     * Set by init and required before startLocation, because every permission check and the
     * timer's runOnUiThread go through it.
     */
    public static Activity context;
    /**
     * Replaced by each startLocation call and read only when a result arrives, so late results
     * from an earlier session reach the newest listener.
     */
    static OnLocationListener onLocationListener;
    static FusedLocationProviderClient fusedLocationClient;

    private static int time;//更新间隔 单位毫秒
    /**
     * Non-null only while a periodic session started with a nonzero time is running.
     */
    private static Timer timer;

    static LocationManager locationManager;

    //定位回调，time为0时只定位一次后停止
    private static final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // With time 0, the first result goes to the listener, since there may have been no
            // last location, and ends the session. Otherwise the listener only receives positions
            // through getLastLocation in getLocationMessage.
            if(time==0){
                Location location = locationResult.getLastLocation();
                if (location != null && onLocationListener != null) {
                    onLocationListener.onGetLocation(location.getLatitude(), location.getLongitude());
                }
                // Unregisters this same callback, so in one-shot mode only the first result batch
                // is delivered.
                stopLocation();
            }
        }
    };


    public static void init(Activity init_context) {
        context = init_context;
        // Must run before startLocation, which uses this client without a null check.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }


    /**
     * 临时获取地址
     * @param time =0时 只获取一次
     * @param distance 最小更新距离（米）
     */
    public static void startLocation(int time,int distance,OnLocationListener listener) {
        // Stored before the permission check, so a refusal is reported to the new listener rather
        // than the previous one.
        GpsTool_bks.time = time;
        onLocationListener = listener;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Returns before stopLocation, so a session that is already running keeps going when
            // permission is missing.
            onLocationListener.onGpsState(false, "无权限");
            return;
        }
        // Clears any earlier registration and timer so that only one session feeds the listener at
        // a time.
        stopLocation();
        LocationRequest.Builder locationRequestBuilder = new LocationRequest.Builder(time);
        locationRequestBuilder.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequestBuilder.setIntervalMillis(time);
        locationRequestBuilder.setWaitForAccurateLocation(false);
        // Together with the interval, for example time 5000 and distance 10, this asks for fixes
        // about every 5 s and only after at least 10 m of movement.
        locationRequestBuilder.setMinUpdateDistanceMeters(distance);
        // Callbacks run on the looper of the thread that called startLocation.
        fusedLocationClient.requestLocationUpdates(locationRequestBuilder.build(), locationCallback, Looper.myLooper());
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // With time 0 the listener can get two positions: the cached last location from
        // getLocationMessage first, then the fresh fix from locationCallback.
        if(time==0){
            getLocationMessage();
        }else{
            timer = new Timer();
            // Delay 0 and period time: with time 3000 the reads happen at 0 s, 3 s, 6 s and so on.
            // Each tick hops to the UI thread before calling getLocationMessage.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getLocationMessage();
                        }
                    });
                }
            }, 0, time);
        }
    }

    /**
     * Checked again on every tick because permission can be revoked while the timer runs, and in
     * that case the read is skipped without telling the listener.
     */
    private static void getLocationMessage() {
        //Gms包位置获取
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fusedLocationClient
                .getLastLocation()
                .addOnSuccessListener(context, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if(location!=null){
                            double latitude = location.getLatitude();
                            double longitude = location.getLongitude();
                            if (onLocationListener != null) {
                                onLocationListener.onGetLocation(latitude, longitude);
                            }
                        }

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (onLocationListener != null) {
                            // Reports the task's failure message with a false state.
                            onLocationListener.onGpsState(false, e.getMessage());
                        }
                    }
                });
    }

    /**
     * 关闭位置信息监听
     */
    public static void stopLocation() {
        // Each step is skipped when its object is absent, so calling this before init or twice in
        // a row changes nothing, and exceptions are only printed.
        try {
            if (fusedLocationClient != null) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始定位服务
     */
    public static void startService(Activity context, String title, String msg, int id) {
        Intent intent = new Intent(context, GpsService.class);
        // cmd 0 marks a start request, while updateNotifation sends cmd 1 through the same path.
        intent.putExtra("cmd", 0);
        intent.putExtra("title", title);
        intent.putExtra("msg", msg);
        intent.putExtra("id", id);
        sTitle = title;
        sMsg = msg;
        sId = id;
        // From Android O on the start goes through startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Hold the title, message and id from the latest startService or updateNotifation call.
     */
    public static String sTitle, sMsg;
    public static int sId;

    /**
     * 更新通知
     */
    public static void updateNotifation(Activity context, String title, String msg, int id) {
        Intent intent = new Intent(context, GpsService.class);
        intent.putExtra("cmd", 1);
        intent.putExtra("title", title);
        intent.putExtra("msg", msg);
        intent.putExtra("id", id);
        sTitle = title;
        sMsg = msg;
        sId = id;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // An update also goes through startForegroundService on Android O and later, exactly
            // like a start.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 停止定位服务
     */
    public static void stopService(Activity context) {
        context.stopService(new Intent(context, GpsService.class));
    }

    /**
     * 发送通知
     */
    public static void showNotification(Activity context, String channelId, String channelName, String title, String text, int smallResId, int largeResId, boolean hasSound, String data, int id, int type) {
        if (TextUtils.isEmpty(channelId)) {
            channelId = "notifation";
        }
        if (TextUtils.isEmpty(channelName)) {
            channelName = "通知";
        }
        // Every call that passes id 0 shares this fixed id, so each such notification replaces the
        // previous one.
        if (id == 0) {
            id = 9988772;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            if (!hasSound) {
                notificationChannel.setSound(null, null);
            }
            notificationChannel.setDescription(channelName);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            if (notificationManager != null) {
                // The channel is created only if it is absent, so hasSound and channelName only
                // take effect on the first call for a given channelId.
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                if (channel == null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
        // A tap reopens the calling Activity's class with type and, when it is not empty, data as
        // extras.
        Intent intent = new Intent(context, context.getClass());
        if (!TextUtils.isEmpty(data)) {
            intent.putExtra("data", data);
        }
        intent.putExtra("type", type);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all notifications for the same Activity
        // class share one PendingIntent, so the latest call's extras also apply to older
        // notifications still shown.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);//设置此通知启动时跳转的PendingIntent
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(id, builder.build());
        }
    }


    /**
     * In the shown code onGpsState is only called with false: with the permission message from
     * startLocation or with a task failure message.
     */
    public interface OnLocationListener {
        void onGetLocation(Double latitude, Double longitude);

        void onGpsState(Boolean is_gps_active, String errorMessage);
    }
}
