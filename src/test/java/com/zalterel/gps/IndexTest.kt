/*
 * Exercises the plug-in's JavaScript-facing functions through UTSCallback objects that record
 * every argument list in calls, with the stub UTSAndroid pointed at a fresh Robolectric Activity.
 * Most answers are asynchronous, so tests idle the main looper before reading calls. fix()
 * advances the clock and feeds a full GPS fix. The tests pin the status codes (0 cached fix, 1
 * live fix, 2 failure), the number types in each answer, the defaults that start writes back, and
 * which calls ask for permission or start GpsService.
 */
package com.zalterel.gps

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.xtfGpslocation.*

/** The plug-in as the host calls it: Index.kt's ByJs functions with a UTSCallback. */
@RunWith(RobolectricTestRunner::class)
class IndexTest {
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION
    private val background = Manifest.permission.ACCESS_BACKGROUND_LOCATION
    private lateinit var activity: Activity
    // Each entry is the argument list of one callback call, in arrival order.
    private val calls = mutableListOf<List<Any?>>()

    private fun callback() = object : UTSCallback() {
        override fun invoke(vararg args: Any?) {
            calls.add(args.toList())
        }
    }

    private val app get() = shadowOf(activity.application)
    private val gps get() = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun fix(lat: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // past the minimum time
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Speed 2, altitude 40 and bearing 90 become the 2.0, 40.0 and 90.0 that the
            // five-value assertions expect.
            latitude = lat; longitude = 113.5; speed = 2f; altitude = 40.0; bearing = 90f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    private fun requested() = shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.uniActivity = activity
        // Clearing the cached manager lets GpsTool.init fetch this test's LocationManager instead
        // of one from an earlier test's application.
        GpsTool.locationManager = null
    }

    @Test
    fun permissionCheck() {
        assertEquals(false, isHavePermisionByJs(fine))
        app.grantPermissions(fine)
        assertEquals(true, isHavePermisionByJs(fine))
    }

    @Test
    fun permissionRequestAnswersAtOnceWhenGrantedElseAfterTheUser() {
        requestPermisonByJs(fine, callback())
        assertEquals(listOf(fine), requested())
        app.grantPermissions(fine)
        // The stub posts its check to the main looper, so after the grant the first request
        // answers true on idle. The second call, made with the permission held, answers before any
        // idle.
        idle()
        requestPermisonByJs(fine, callback())
        assertEquals(listOf(listOf(true), listOf(true)), calls)
    }

    @Test
    fun permissionRequestRefused() {
        requestPermisonByJs(fine, callback())
        idle()
        // The permission is never granted, so the posted check fails and the callback gets false.
        assertEquals(listOf(listOf(false)), calls)
    }

    @Test
    fun providerEnabledReadsGps() {
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals(false, isProviderEnabledByJs())
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertEquals(true, isProviderEnabledByJs())
    }

    @Test
    fun openLocSettingStartsSettingsInNewTask() {
        openLocSettingByJs()
        val intent = app.nextStartedActivity
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, intent.action)
        // The whole flags value must equal FLAG_ACTIVITY_NEW_TASK, so no other flag may be added.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test
    fun lastLocationAsNumbers() {
        app.grantPermissions(fine)
        getLastLocationByJs(callback())
        idle()
        fix(22.25)
        getLastLocationByJs(callback())
        idle()
        // Without a fix the status is 2 with Double zeros, while a refused permission (next test)
        // gives Int zeros. With a fix the status is 0 and the values are the fix's.
        assertEquals(listOf(2, 0.0, 0.0, 0.0, 0.0, 0.0), calls[0])
        assertEquals(listOf(0, 22.25, 113.5, 2.0, 40.0, 90.0), calls[1])
    }

    @Test
    fun lastLocationAsNumbersRefused() {
        getLastLocationByJs(callback())
        idle()
        assertEquals(listOf(listOf(2, 0, 0, 0, 0, 0)), calls)
    }

    @Test
    fun lastLocationAsLoctionData() {
        getLastLocationsByJs(callback())
        idle()
        app.grantPermissions(fine)
        getLastLocationsByJs(callback())
        idle()
        fix(22.25)
        getLastLocationsByJs(callback())
        idle()
        // Three answers in order: refused, then granted but with no cached fix, then the cached
        // fix after fix(22.25).
        assertEquals(listOf(
            LoctionData("failed no permission", 2, 0, 0, 0, 0, 0),
            LoctionData("failed", 2, 0.0, 0.0, 0.0, 0.0, 0.0),
            LoctionData("success last", 0, 22.25, 113.5, 2.0, 40.0, 90.0)
        ), calls.map { it[0] })
    }

    @Test
    fun onStartLocDeliversEachFixWithStatus1() {
        app.grantPermissions(fine)
        // time is 1000 ms and fix() waits 2 s, so both fixes pass the minimum time and each one
        // reaches the callback.
        onStartLocByJs(LocDataJSONObject(time = 1000, getLastFast = false), callback())
        idle()
        fix(22.25)
        fix(22.5)
        assertEquals(listOf(1, 22.25, 113.5, 2.0, 40.0, 90.0), calls[0])
        assertEquals(listOf(1, 22.5), calls[1].take(2))
    }

    @Test
    fun onStartLocsDeliversEachFixAsLoctionData() {
        app.grantPermissions(fine)
        onStartLocsByJs(LocDataJSONObject(time = 1000, getLastFast = false), callback())
        idle()
        fix(22.25)
        fix(22.5)
        assertEquals(listOf(
            LoctionData("success", 1, 22.25, 113.5, 2.0, 40.0, 90.0),
            LoctionData("success", 1, 22.5, 113.5, 2.0, 40.0, 90.0)
        ), calls.map { it[0] })
    }

    @Test
    fun startWritesDefaultsAndTimeZeroGivesOneFix() {
        app.grantPermissions(fine)
        val data = LocData(null, null, null, null, null, null, null)
        // start takes a six-value Kotlin function instead of a UTSCallback and fills the null
        // fields of data in place.
        start(data) { status, lat, lng, speed, alt, bearing -> calls.add(listOf(status, lat, lng, speed, alt, bearing)) }
        idle()
        fix(22.25)
        fix(22.5)
        assertEquals(listOf("location", "location is running", "icon", 0, 0, false, true),
            listOf(data.title, data.content, data.notifationIconName, data.time, data.distance, data.backgroud, data.getLastFast))
        // getLastFast: the cached answer (no fix yet) first, then one live fix, then updates stop
        assertEquals(listOf(2, 1), calls.map { it[0] })
    }

    @Test
    fun getLastFastSendsTheCachedFixFirst() {
        app.grantPermissions(fine)
        fix(22.25)
        // getLastFast is omitted and defaults to true. The fix already cached by fix(22.25) comes
        // first as success last, then the live 22.5 fix as success.
        startsByJs(LocDataJSONObject(time = 1000), callback())
        idle()
        fix(22.5)
        assertEquals(listOf("success last", "success"), calls.map { (it[0] as LoctionData).msg })
    }

    @Test
    fun startsAsksForNoPermissionOnStartLocsDoes() {
        startsByJs(LocDataJSONObject(getLastFast = false), callback())
        startByJs(LocDataJSONObject(getLastFast = false), callback())
        idle()
        assertNull(requested())
        onStartLocsByJs(LocDataJSONObject(), callback())
        idle()
        assertEquals(listOf(fine), requested())
        // Only the onStartLocs failure is recorded: the two earlier starts, made without
        // permission, never called back.
        assertEquals(listOf(LoctionData("failed no permission", 2, 0, 0, 0, 0, 0)), calls.map { it[0] })
    }

    @Test
    fun backgroudWithoutPermissionFailsAndStartsNoService() {
        app.grantPermissions(fine)
        startsByJs(LocDataJSONObject(backgroud = true, getLastFast = false), callback())
        startByJs(LocDataJSONObject(backgroud = true, getLastFast = false), callback())
        // Both answers are read without idling, so the missing background permission is reported
        // synchronously, and no GpsService start is queued.
        assertEquals(LoctionData("failed no backgroud permission", 2, 0, 0, 0, 0, 0), calls[0][0])
        assertEquals(listOf(2, 0, 0, 0, 0, 0), calls[1])
        assertNull(app.nextStartedService)
    }

    @Test
    fun backgroudStartsTheServiceAndStopEndsIt() {
        app.grantPermissions(fine, background)
        startsByJs(LocDataJSONObject(title = "Trip", content = "tracking", backgroud = true, time = 1000, getLastFast = false), callback())
        idle()
        val intent = app.nextStartedService
        assertEquals(GpsService::class.java.name, intent.component!!.className)
        // The id extra is the drawable looked up by the default name icon, and cmd 0 marks a
        // start.
        assertEquals(listOf(0, "Trip", "tracking", activity.resources.getIdentifier("icon", "drawable", activity.packageName)),
            listOf(intent.getIntExtra("cmd", -1), intent.getStringExtra("title"), intent.getStringExtra("msg"), intent.getIntExtra("id", -1)))

        stopByJs(false)
        fix(22.25)
        // stopByJs(false) ends location updates, so the later fix gives no callback, but it leaves
        // GpsService running; stopByJs(true) also stops the service.
        assertEquals(0, calls.size)
        assertNull(app.nextStoppedService)
        stopByJs(true)
        assertEquals(GpsService::class.java.name, app.nextStoppedService.component!!.className)
    }

    @Test
    fun backgroundRequestAsksFineFirstThenBackground() {
        requestBackgroundLocPerByJs()
        assertEquals(listOf(fine), requested())
        app.grantPermissions(fine)
        idle()
        // The background permission is asked for only after fine is granted and the looper runs.
        assertEquals(listOf(background), requested())
    }
}
