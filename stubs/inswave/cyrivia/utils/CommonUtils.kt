// Stand-in for the host SDK, which can't be had here: only the members the plug-in calls.
package inswave.cyrivia.utils

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast

@SuppressLint("StaticFieldLeak")
object CommonUtils {
    /** The application context, set when a plug-in is initialized. */
    lateinit var context: Context

    fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun getDeviceType(): String =
        if (context.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"
}
