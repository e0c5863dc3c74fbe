// Stand-in for the host SDK, which can't be had here: only the members the plug-in calls.
package inswave.cyrivia.utils

import android.util.Log

object WLog {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
