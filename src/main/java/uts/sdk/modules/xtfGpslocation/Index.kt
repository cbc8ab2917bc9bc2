/*
 * Gives a JS-facing layer GPS access: it checks and requests runtime permissions, reads the last
 * known fix, and starts continuous updates through GpsTool, optionally with a foreground service
 * notification. Each ...ByJs wrapper turns a UTSCallback into a Kotlin function. It then calls a
 * permission-gated entry (getLastLocation, onStartLoc and their "s" variants), which calls the
 * worker (getLast, start and so on). Results begin with a status: 0 for a stored fix with nonzero
 * latitude, 1 for a live update and 2 for failure. The "s" variants wrap the same numbers in
 * LoctionData with a message. GpsTool.init runs on the main dispatcher before each GpsTool read or
 * start.
 */
package uts.sdk.modules.xtfGpslocation

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import com.zalterel.gps.GpsTool
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.console
import io.dcloud.uts._uA
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseFloat
import io.dcloud.uts.split

/**
 * Checks a single permission against the current uni activity; the !! throws if no activity is
 * attached.
 */
fun isHavePermision(pername: String): Boolean {
    return UTSAndroid.checkSystemPermissionGranted(UTSAndroid.uniActivity!!, _uA(
		pername
	));
}

/**
 * Skips the system dialog when the permission is already granted, so the callback fires
 * synchronously with true in that case.
 */
fun requestPermison(pername: String, callback: (Boolean) -> Unit) {
    if (isHavePermision(pername)) {
        callback(true);
        return;
    }
    UTSAndroid.requestSystemPermission(
        UTSAndroid.uniActivity!!, _uA(
			pername
		), {
            // Both callback arguments are ignored: reaching the success lambda reports true and
            // the failure lambda reports false, with no per-permission detail.
            _, _ ->
            callback(true)
        }, {
            _, _ ->
            callback(false)
        });
}

fun isProviderEnabled(): Boolean {
    val locationManager = UTSAndroid.appContext!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Only the GPS provider is checked, so a device with network location on but GPS off returns
    // false.
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); // 定位是否开启
}

fun openLocSetting() {
    // The new-task flag is required because the settings screen is launched from the application
    // context rather than from an activity.
    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    UTSAndroid.appContext!!.startActivity(intent);
}


/**
 * The callback receives (status, lat, lng, speed, altitude, bearing). When permission is refused
 * it gets status 2 and zeros, and no read is attempted.
 */
fun getLastLocation(callback: (Number, Number, Number, Number, Number,Number) -> Unit) {
    console.log("onStartLoc")
    if(isHavePermision("android.permission.ACCESS_FINE_LOCATION")){
        getLast(callback)
    }else{
        requestPermison("android.permission.ACCESS_FINE_LOCATION") { res ->
            if(res){
                getLast(callback)
            }else{
                callback(2,0,0,0, 0,0)
            }
        }
    }
}

fun getLastLocations(callback: (LoctionData) -> Unit) {
    console.log("onStartLoc")
    if(isHavePermision("android.permission.ACCESS_FINE_LOCATION")){
        getLasts(callback)
    }else{
        requestPermison("android.permission.ACCESS_FINE_LOCATION") { res ->
            if(res){
                getLasts(callback)
            }else{
                callback(LoctionData("failed no permission",2,0,0,0, 0,0))
            }
        }
    }
}


/**
 * GpsTool returns a comma-separated string whose first five fields are passed on in callback
 * order. A latitude of exactly 0 is treated as no fix and reported with status 2. For example,
 * "31.2,121.5,0,4,90" yields callback(0,31.2,121.5,0,4,90).
 */
fun getLast(callback: (Number, Number, Number, Number, Number,Number) -> Unit) {
    UTSAndroid.getDispatcher("main").async({
        GpsTool.init(UTSAndroid.uniActivity!!)
        var str: String = GpsTool.getLastLocation();
        var loc = str.split(",");
        if (numberEquals(parseFloat(loc[0]), 0)) {
            callback(2,parseFloat(loc[0]), parseFloat(loc[1]), parseFloat(loc[2]), parseFloat(loc[3]), parseFloat(loc[4]));

        } else {
            callback(0,parseFloat(loc[0]), parseFloat(loc[1]), parseFloat(loc[2]), parseFloat(loc[3]), parseFloat(loc[4]));

        }
    }, null)

   
}


/**
 * Same read as getLast with the status test inverted: a nonzero latitude gives "success last" with
 * 0, and otherwise "failed" with 2.
 */
fun getLasts(callback: (LoctionData) -> Unit) {
    UTSAndroid.getDispatcher("main").async({
            
            GpsTool.init(UTSAndroid.uniActivity!!)
            var str: String = GpsTool.getLastLocation();
            var loc = str.split(",");
            // Any exception from parsing the fields or from the callback itself is swallowed here,
            // and the caller then receives no result at all.
            try {
                if (!numberEquals(parseFloat(loc[0]), 0)) {
                    callback(LoctionData("success last",0,parseFloat(loc[0]), parseFloat(loc[1]), parseFloat(loc[2]), parseFloat(loc[3]), parseFloat(loc[4])));
        
                } else {
                    callback(LoctionData("failed",2,parseFloat(loc[0]), parseFloat(loc[1]), parseFloat(loc[2]), parseFloat(loc[3]), parseFloat(loc[4])));
                }
            } catch (e: Exception) {

            }
        }, null)
}


/**
 * The permission gate in front of start: on refusal the caller gets status 2 with zeros, and no
 * updates or service are started.
 */
fun onStartLoc(data: LocData,callback: (Number, Number, Number, Number, Number,Number) -> Unit) {
    console.log("onStartLoc")
    if(isHavePermision("android.permission.ACCESS_FINE_LOCATION")){
        start(data,callback)
    }else{
        requestPermison("android.permission.ACCESS_FINE_LOCATION") { res ->
            if(res){
                start(data,callback)
            }else{
                callback(2,0,0,0, 0,0)
            }
        }
    }
}

fun onStartLocs(data: LocData,callback: (LoctionData) -> Unit) {
    console.log("onStartLoc")
    if(isHavePermision("android.permission.ACCESS_FINE_LOCATION")){
        starts(data,callback)
    }else{
        requestPermison("android.permission.ACCESS_FINE_LOCATION") { res ->
            if(res){
                starts(data,callback)
            }else{
                callback(LoctionData("failed no permission",2,0,0,0, 0,0))
            }
        }
    }
}




/**
 * Fine location is requested first. Background location is asked for only afterwards, and only on
 * API levels above P, where it is a separate permission. Both results are discarded, so callers
 * must re-check with isHavePermision.
 */
fun requestBackgroundLocPer() {
    if(!isHavePermision("android.permission.ACCESS_FINE_LOCATION")){
        requestPermison("android.permission.ACCESS_FINE_LOCATION") { res ->
            if (res) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    requestPermison(
                        "android.permission.ACCESS_BACKGROUND_LOCATION"
                    ) {
                    }
                }
            } 
        }
    }else{
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if(!isHavePermision("android.permission.ACCESS_BACKGROUND_LOCATION")){
                requestPermison(
                    "android.permission.ACCESS_BACKGROUND_LOCATION"
                ) {
                }
            }
        }
    }
}

/**
 * stopLocation halts updates while the service and its notification keep running unless
 * removeNotifation is true. Exceptions from either call are ignored.
 */
fun stop(removeNotifation: Boolean) {
    try{
        GpsTool.stopLocation();
        if (removeNotifation) {
            GpsTool.stopService(UTSAndroid.uniActivity!!);
        }
    }catch(e: Exception) {

    } 
}

/**
 * Null fields of data are replaced in place with defaults, so the caller's LocData object is
 * modified. Defaults are time 0, distance 0, no background and getLastFast true.
 */
fun start(data: LocData,callback: (Number, Number, Number, Number, Number,Number) -> Unit) {
    console.log("start")
    if (data.title == null) {
        data.title = "location"
    }
    if (data.content == null) {
        data.content = "location is running"
    }
    if (data.time == null) {
        data.time = 0
    }
    if (data.distance == null) {
        data.distance = 0
    }
    if (data.notifationIconName == null) {
        data.notifationIconName = "icon"
    }
    if (data.backgroud == null) {
        data.backgroud = false
    }
    if (data.getLastFast == null) {
        data.getLastFast = true
    }

    // With getLastFast, the permission-gated stored-fix read runs before live updates start, so
    // the caller may see a status 0 or 2 result in addition to status 1 updates.
    if (data.getLastFast == true) {
        getLastLocation(callback)
    }
    UTSAndroid.getDispatcher("main").async({
        GpsTool.init(UTSAndroid.uniActivity!!)
        // time and distance are truncated to Int before reaching GpsTool, so 1.5 becomes 1.
        GpsTool.startLocations(data.time!!.toInt(), data.distance!!.toInt(), object : GpsTool.OnLocationListener1 {
            override fun onGetLocation(lat: Double, lng: Double, speed: Double, altitude: Double, bearing: Double) {
                callback(1,UTSNumber.from(lat), UTSNumber.from(lng), UTSNumber.from(speed), UTSNumber.from(altitude), UTSNumber.from(bearing));
                // A time of 0 means single-shot: the first live fix stops updates through
                // stop(false), which leaves any foreground service running.
                if(numberEquals(data.time, 0)){
                    stop(false);
                }
            }
            override fun onGpsState(on: Boolean, msg: String) {
                console.log(msg)
            }
        });
    }, null)

    // Background mode needs the background permission to be granted already. Otherwise status 2 is
    // reported while the updates started above keep running, and no service is started.
    if (data.backgroud == true) {
        if(!isHavePermision("android.permission.ACCESS_BACKGROUND_LOCATION")){
            callback(2,0,0,0, 0,0);
        }else{
            // getIdentifier returns 0 when no drawable has this name, and that 0 is passed to
            // GpsTool as the icon.
            var icon:Int = UTSAndroid.appContext!!.resources.getIdentifier(data.notifationIconName,"drawable",UTSAndroid.appContext!!.packageName)
            GpsTool.startService(UTSAndroid.uniActivity!!, data.title!!, data.content!!, icon);
        }
    }
}


/**
 * The LoctionData counterpart of start: it uses the same defaults and order of steps, but reports
 * "success" with status 1 for live fixes.
 */
fun starts(data: LocData,callback: (LoctionData) -> Unit) {
    console.log("starts")
    if (data.title == null) {
        data.title = "location";
    }
    if (data.content == null) {
        data.content = "location is running";
    }
    if (data.time == null) {
        data.time = 0
    }
    if (data.distance == null) {
        data.distance = 0
    }
    if (data.notifationIconName == null) {
        data.notifationIconName = "icon";
    }
    if (data.backgroud == null) {
        data.backgroud = false
    }
    if (data.getLastFast == null) {
        data.getLastFast = true;
    }
    if (data.getLastFast == true) {
        getLastLocations(callback);
    }
    UTSAndroid.getDispatcher("main").async({
        GpsTool.init(UTSAndroid.uniActivity!!)
        console.log("---------main-----------")

        GpsTool.startLocations(data.time!!.toInt(), data.distance!!.toInt(), object : GpsTool.OnLocationListener1 {
            override fun onGetLocation(lat: Double, lng: Double, speed: Double, altitude: Double, bearing: Double) {
                console.log(lat,lng);
                // bearing is passed as the raw Double, while the other values are converted with
                // UTSNumber.from.
                callback(LoctionData("success",1,UTSNumber.from(lat), UTSNumber.from(lng), UTSNumber.from(speed), UTSNumber.from(altitude), bearing));
                if(numberEquals(data.time, 0)){
                    stop(false); 
                }
            }
            override fun onGpsState(on: Boolean, msg: String) {
                console.log(msg)
            }
        })
    }, null)
    if (data.backgroud == true) {
        if(!isHavePermision("android.permission.ACCESS_BACKGROUND_LOCATION")){
            // As in start, a missing background permission only produces this failure result;
            // foreground updates continue.
            callback(LoctionData("failed no backgroud permission",2,0,0,0, 0,0));
        }else{
            var icon:Int = UTSAndroid.appContext!!.resources.getIdentifier(data.notifationIconName,"drawable",UTSAndroid.appContext!!.packageName)
            console.log("-----req")
            GpsTool.startService(UTSAndroid.uniActivity!!, data.title!!, data.content!!, icon); 
        }
    }

}





/**
 * 判断 App 是否拥有此权限。这是一个同步方法。
 *
 * @param pername 要检查的权限
 * @return true:已经拥有权限，false: 没有权限
 */
fun isHavePermisionByJs(pername:String):Boolean {
	// Synchronous pass-through to isHavePermision.
	return isHavePermision(pername)
}

/**
 * 动态请求 App 权限。这是一个异步方法。
 *
 * @param pername 要申请的权限
 * @param callback 获取权限的结果
 */
fun requestPermisonByJs(pername:String, callback:UTSCallback) {
	// The adapter is stored on callback.fnJS and reused on later calls with the same UTSCallback,
	// rather than being rebuilt each time.
	if (callback.fnJS == null) {
		callback.fnJS = { granted: Boolean -> callback(granted) }
	}
	// The cast assumes fnJS has the (Boolean) -> Unit shape; a fnJS of another shape makes the
	// cast fail at run time.
	requestPermison(pername,callback.fnJS as (granted: Boolean) -> Unit);
}


/**
 * 判断 Android 设备是否开启手机的位置信息服务。这是一个同步方法。
 *
 * @return true：已经开启位置信息，false：没有开启位置信息
 */
fun isProviderEnabledByJs():Boolean {
	return isProviderEnabled()
}

/**
 * 打开 Android 设备的位置设置页面，让用户开启位置信息服务。这是一个同步方法。
 */
fun openLocSettingByJs() {
	openLocSetting()
}

  
/**
 * 获取最后一次的定位信息。这是一个异步方法。
 *
 * @param callback 获取位置的结果
 */
fun getLastLocationByJs(callback:UTSCallback) {
	if (callback.fnJS == null) {
		// Adapts the six positional values into a call on the JS callback, in the order status,
		// lat, lng, speed, altitude, bearing.
		callback.fnJS = { type: Number, lat: Number, lng: Number, speed: Number, alt: Number, bearing: Number -> callback(type, lat, lng, speed, alt, bearing) }
	}
	getLastLocation(callback.fnJS as (type: Number, lat: Number, lng: Number, speed: Number, alt: Number, bearing: Number) -> Unit);
}


/**
 * 获取最后一次的定位信息。这是一个异步方法。
 *
 * @param callback 获取位置的结果
 */
fun getLastLocationsByJs(callback:UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = { data: LoctionData -> callback(data) }
	}
	getLastLocations(callback.fnJS as (data: LoctionData) -> Unit);
}


/**
 * 获取当前的定位信息。持续获取。这是一个异步方法。
 * @param data 定位参数
 */
fun onStartLocByJs(data:LocDataJSONObject, callback:UTSCallback) {
	// Copies the JSON fields into a fresh LocData, so the default filling in start does not modify
	// the incoming JSON object.
	val d = LocData(data.title,data.content,data.notifationIconName,data.time,data.distance,data.backgroud,data.getLastFast);
	if (callback.fnJS == null) {
		callback.fnJS = { type: Number, lat: Number, lng: Number, speed: Number, alt: Number, bearing: Number -> callback(type, lat, lng, speed, alt, bearing) }
	}
	onStartLoc(d,callback.fnJS as (type: Number, lat: Number, lng: Number, speed: Number, alt: Number, bearing: Number) -> Unit)
}



/**
 * 获取当前的定位信息。持续获取。这是一个异步方法。
 * @param data 定位参数
 */
fun onStartLocsByJs(data:LocDataJSONObject, callback:UTSCallback){  
	// Same conversion as onStartLocByJs, but results arrive as LoctionData objects.
	val d = LocData(data.title,data.content,data.notifationIconName,data.time,data.distance,data.backgroud,data.getLastFast);
	if (callback.fnJS == null) {
		callback.fnJS = { data1: LoctionData -> callback(data1) }
	}
	onStartLocs(d,callback.fnJS as (data1: LoctionData) -> Unit)
}

/**
 * 请求后台定位权限
 */
fun requestBackgroundLocPerByJs(){  
	requestBackgroundLocPer()
}
 
/**
 * 停止定位
 */
fun stopByJs(removeNotifation : Boolean){
	stop(removeNotifation)
}

/**
 * 开始获取定位信息，不会申请定位权限。这是一个异步方法。
 *  @param data 定位参数
 */
fun startByJs(data:LocDataJSONObject,callback:UTSCallback){
	// Unlike onStartLocByJs, this wrapper skips the permission gate and goes straight to start.
	val d = LocData(data.title,data.content,data.notifationIconName,data.time,data.distance,data.backgroud,data.getLastFast);
	if (callback.fnJS == null) {
		callback.fnJS = { type: Number, lat: Number, lng: Number, speed: Number, alt: Number, bearing: Number -> callback(type, lat, lng, speed, alt, bearing) }
	}
	start(d,callback.fnJS as (type: Number, lat: Number, lng: Number, speed: Number, alt: Number, bearing: Number) -> Unit)
}

/**
 * 开始获取定位信息，不会申请定位权限。这是一个异步方法。
 *  @param data 定位参数
 */
fun startsByJs(data:LocDataJSONObject, callback:UTSCallback) {
	// Calls starts directly without requesting permission, so the caller must already hold fine
	// location permission.
	val d = LocData(data.title,data.content,data.notifationIconName,data.time,data.distance,data.backgroud,data.getLastFast);
	if (callback.fnJS == null) {
		callback.fnJS = { data: LoctionData -> callback(data) }
	}
	starts(d,callback.fnJS as (data: LoctionData) -> Unit)
}
