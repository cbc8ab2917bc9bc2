package uts.sdk.modules.xtfGpslocation

/** Options of a location session; start writes the defaults into the fields left null. */
class LocData(
    var title: String?,
    var content: String?,
    var notifationIconName: String?,
    var time: Number?,
    var distance: Number?,
    var backgroud: Boolean?,
    var getLastFast: Boolean?
)

/** The same options as the host hands them in from JavaScript; a key left out stays null. */
class LocDataJSONObject(
    var title: String? = null,
    var content: String? = null,
    var notifationIconName: String? = null,
    var time: Number? = null,
    var distance: Number? = null,
    var backgroud: Boolean? = null,
    var getLastFast: Boolean? = null
)

/** One location result: a message, a status (0 last fix, 1 live fix, 2 failed) and the fix. */
data class LoctionData(
    var msg: String,
    var type: Number,
    var lat: Number,
    var lng: Number,
    var speed: Number,
    var altitude: Number,
    var bearing: Number
)
