/*
 * Stand-in for io.dcloud.uts, the uni-app runtime that hosts this plug-in and that no package
 * registry serves. It holds only the members that Index.kt calls, doing their work on Android.
 * The host sets UTSAndroid.uniActivity and fills in UTSCallback.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import kotlin.text.split as textSplit

object UTSAndroid {
    /** The host's current Activity. */
    var uniActivity: Activity? = null

    val appContext: Context?
        get() = uniActivity?.applicationContext

    fun checkSystemPermissionGranted(activity: Activity, permissions: List<String>): Boolean {
        return permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    /** Asks the system, then answers on the main looper: success when all are granted by then. */
    fun requestSystemPermission(
        activity: Activity,
        permissions: List<String>,
        success: (Boolean, List<String>) -> Unit,
        fail: (Boolean, List<String>) -> Unit
    ) {
        activity.requestPermissions(permissions.toTypedArray(), 0)
        // Unlike the uni-app runtime, which answers after the user responds to the system dialog,
        // this stub checks the grant state on the next main-looper turn, so a permission granted
        // before idling counts as granted.
        Handler(Looper.getMainLooper()).post {
            val granted = permissions.filter { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
            if (granted.size == permissions.size) success(true, granted) else fail(false, granted)
        }
    }

    fun getDispatcher(name: String): UTSDispatcher = UTSDispatcher(Handler(Looper.getMainLooper()))
}

class UTSDispatcher(private val handler: Handler) {
    fun async(task: (Any?) -> Unit, param: Any?) {
        handler.post { task(param) }
    }
}

/** The host's callback into JavaScript. */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract operator fun invoke(vararg args: Any?)
}

object UTSNumber {
    fun from(value: Number): Number = value
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
}

fun <T> _uA(vararg items: T): List<T> = items.toList()

fun numberEquals(a: Number?, b: Number?): Boolean = a?.toDouble() == b?.toDouble()

fun parseFloat(s: String): Number = s.trim().toDoubleOrNull() ?: Double.NaN

fun String.split(separator: String): List<String> = this.textSplit(separator)
