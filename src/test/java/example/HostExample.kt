/*
 * Shows the host side of the plug-in as a runnable example. It grants fine location, asks for the
 * cached fix, starts five-value updates and feeds two GPS fixes, printing every callback's
 * arguments. Nothing is asserted; the printed lines are the result.
 */
package example

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.xtfGpslocation.LocDataJSONObject
import uts.sdk.modules.xtfGpslocation.getLastLocationsByJs
import uts.sdk.modules.xtfGpslocation.onStartLocsByJs
import uts.sdk.modules.xtfGpslocation.stopByJs

/**
 * The host's part, run under Robolectric: an Activity with fine location granted calls the plug-in
 * as JavaScript would, while the GPS provider reports two fixes.
 * Run: mvn -B -ntp test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.uniActivity = activity
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val looper = shadowOf(Looper.getMainLooper())
        val gps = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        fun js(name: String) = object : UTSCallback() {
            override fun invoke(vararg args: Any?) = println("$name -> ${args.joinToString()}")
        }

        // Called before any fix exists, so it prints a failed LoctionData with status 2.
        getLastLocationsByJs(js("getLastLocationsByJs"))
        onStartLocsByJs(LocDataJSONObject(time = 1000, getLastFast = false), js("onStartLocsByJs"))
        looper.idle()
        for ((lat, lng) in listOf(22.5431 to 114.0579, 22.5440 to 114.0601)) {
            // Advances the clock by the 1000 ms minimum time before each fix.
            looper.idleFor(Duration.ofSeconds(1))
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; speed = 1.5f
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
            looper.idle()
        }
        // Ends the session; the true argument also stops GpsService, which this run never started.
        stopByJs(true)
    }
}
