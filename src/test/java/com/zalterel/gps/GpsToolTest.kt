/*
 * Drives GpsTool under Robolectric against the shadow system services. One test starts GpsService
 * from the intent GpsTool sent and checks the foreground notification before and after an update.
 * One posts plain notifications and reads back their channel, id and tap intent. One feeds GPS
 * fixes and provider changes to the shared listener and checks the order of the two-value
 * callbacks.
 */
package com.zalterel.gps

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The foreground service, the notification and the two-value updates of GpsTool. */
@RunWith(RobolectricTestRunner::class)
class GpsToolTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val app = shadowOf(activity.application)

    private fun texts(n: Notification) =
        listOf(n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TEXT))

    @Test
    fun serviceShowsAndUpdatesItsOngoingNotification() {
        GpsTool.startService(activity, "Trip", "tracking", android.R.drawable.ic_menu_mylocation)
        // nextStartedService is the intent startService queued; buildService with it and
        // startCommand run onStartCommand as the system would.
        val controller = Robolectric.buildService(GpsService::class.java, app.nextStartedService).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertEquals(listOf("Trip", "tracking"), texts(service.lastForegroundNotification))
        assertEquals(android.R.drawable.ic_menu_mylocation, service.lastForegroundNotification.smallIcon.resId)
        // setOngoing(true) shows up as the FLAG_ONGOING_EVENT bit in the notification's flags.
        assertEquals(Notification.FLAG_ONGOING_EVENT, service.lastForegroundNotification.flags and Notification.FLAG_ONGOING_EVENT)

        GpsTool.updateNotifation(activity, "Trip", "paused", android.R.drawable.ic_menu_mylocation)
        // The update intent goes to the same service instance, so lastForegroundNotification now
        // holds the text from cmd 1 under the same notification id.
        controller.get().onStartCommand(app.nextStartedService, 0, 2)
        assertEquals(listOf("Trip", "paused"), texts(service.lastForegroundNotification))
        assertFalse(service.isForegroundStopped)
    }

    @Test
    fun notificationDefaultsAndTapExtras() {
        // Empty channel strings and id 0 select the defaults, and largeResId 0 gives no large
        // icon.
        GpsTool.showNotification(activity, "", "", "Hi", "there", android.R.drawable.ic_menu_mylocation, 0, false, "payload", 0, 3)
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals("通知", manager.getNotificationChannel("notifation").name)
        val notification = shadowOf(manager).getNotification(9988772)
        assertEquals(listOf("Hi", "there"), texts(notification))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(activity.javaClass.name, tap.component!!.className)
        assertEquals(listOf("payload", 3), listOf(tap.getStringExtra("data"), tap.getIntExtra("type", -1)))

        GpsTool.showNotification(activity, "", "", "Hi", "again", android.R.drawable.ic_menu_mylocation, 0, false, "next", 5, 4)
        val again = shadowOf(shadowOf(manager).getNotification(5).contentIntent).savedIntent
        assertEquals(listOf("next", 4), listOf(again.getStringExtra("data"), again.getIntExtra("type", -1)))
        // GpsTool_bks.showNotification is called with the same arguments and must put data and
        // type into the tap intent as well.
        GpsTool_bks.showNotification(activity, "", "", "Hi", "old", android.R.drawable.ic_menu_mylocation, 0, false, "last", 6, 2)
        val last = shadowOf(shadowOf(manager).getNotification(6).contentIntent).savedIntent
        assertEquals(listOf("last", 2), listOf(last.getStringExtra("data"), last.getIntExtra("type", -1)))
    }

    @Test
    fun twoValueUpdatesAndProviderState() {
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Clearing the cached manager makes init fetch this test's LocationManager, whose shadow
        // is the one that simulates fixes below.
        GpsTool.locationManager = null
        GpsTool.init(activity)
        val events = mutableListOf<Any>()
        GpsTool.startLocation(0, 0, object : GpsTool.OnLocationListener {
            override fun onGetLocation(latitude: Double, longitude: Double) { events.add(listOf(latitude, longitude)) }
            override fun onGpsState(is_gps_active: Boolean, errorMessage: String) { events.add(is_gps_active) }
        })
        val gps = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 22.25; longitude = 113.5 })
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // startLocation ran on the main thread, so callbacks are queued on the main looper and
        // reach the listener only when it idles.
        shadowOf(Looper.getMainLooper()).idle()
        GpsTool.stopLocation()
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 1.0; longitude = 2.0 })
        shadowOf(Looper.getMainLooper()).idle()
        // The fix sent after stopLocation is missing, and the provider events arrive as disabled,
        // then enabled.
        assertEquals(listOf(listOf(22.25, 113.5), false, true), events)
    }
}
