// Stand-in for the host SDK, which can't be had here: only the members the plug-in calls.
package inswave.cyrivia.view.core

import org.json.JSONArray
import org.json.JSONObject

/** Handed in by the host: where a plug-in reports the result of one call. */
interface CallbackContext {
    fun success()

    fun success(message: JSONObject)

    fun success(message: JSONArray)

    fun error(status: CallbackStatusModel, message: String?)

    fun error(status: CallbackStatus, message: String?) = error(status.statusModel, message)
}

enum class CallbackMsg { Fail }

data class CallbackStatusModel(val code: Int, val msg: CallbackMsg)

enum class CallbackStatus(val statusModel: CallbackStatusModel, val errorMsg: String) {
    JSON_PARSING_FAILED(CallbackStatusModel(1001, CallbackMsg.Fail), "JSON parsing failed."),
    INVALID_PARAM(CallbackStatusModel(1002, CallbackMsg.Fail), "Invalid parameter."),
    INVALID_PARAM_TYPE(CallbackStatusModel(1003, CallbackMsg.Fail), "Invalid parameter type."),
    EXCEPTION(CallbackStatusModel(1004, CallbackMsg.Fail), "Exception."),
    NETWORK_RESPONSE_ERROR(CallbackStatusModel(1005, CallbackMsg.Fail), "Network response error."),
    UNKNOWN(CallbackStatusModel(1999, CallbackMsg.Fail), "Unknown error.")
}
