// The host app's part, for the start and the tests: an Activity, ContentsPlugin initialized on it
// through CoreInterface, and a callback that records what the plug-in reports.
package example

import android.app.Activity
import android.app.NotificationManager
import android.os.Looper
import cyrivia.plugin.contents.ContentsPlugin
import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackStatusModel
import inswave.cyrivia.view.core.CoreInterface
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.job
import media.DownloadsProvider
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class Host {
    /** One callback: a success with its JSON (or none), or an error with its status and message. */
    data class Callback(val status: CallbackStatusModel?, val value: Any?) {
        /**
         * The trim drops the trailing space of a success with no value, so Callback(null, null)
         * prints "success".
         */
        override fun toString() =
            if (status == null) "success ${value ?: ""}".trim() else "error code=${status.code} ${status.msg} message=$value"
    }

    /**
     * Registered under "media", MediaStore's authority, so the plug-in's MediaStore.Downloads
     * calls reach this provider.
     */
    val downloads: DownloadsProvider = Robolectric.setupContentProvider(DownloadsProvider::class.java, "media")
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Built after the activity: initialize takes the activity through CoreInterface, with no web
     * view.
     */
    val plugin = ContentsPlugin().apply { initialize(CoreInterface(activity), null) }
    val notifications: NotificationManager = activity.getSystemService(NotificationManager::class.java)!!
    /**
     * Copy-on-write, so a report from any thread can be appended while await reads the list.
     */
    val callbacks = CopyOnWriteArrayList<Callback>()

    /**
     * The only list await watches; lists given to callbackInto are not waited on.
     */
    val callback = callbackInto(callbacks)

    /** A callback for one call, recording what the plug-in reports into the given list. */
    fun callbackInto(into: MutableList<Callback>) = object : CallbackContext {
        override fun success() = report(into, Callback(null, null))
        override fun success(message: JSONObject) = report(into, Callback(null, message))
        override fun success(message: JSONArray) = report(into, Callback(null, message))
        override fun error(status: CallbackStatusModel, message: String?) = report(into, Callback(status, message))
    }

    private fun report(into: MutableList<Callback>, callback: Callback) {
        println("callback: $callback")
        into += callback
    }

    /**
     * The plug-in's coroutines use Dispatchers.Main: runs the main looper until a callback has
     * come and the plug-in's jobs have ended, or the time limit passes. Returns the first callback.
     */
    fun await(timeoutMillis: Long = 30_000): Callback? {
        val deadline = System.currentTimeMillis() + timeoutMillis
        // Waits while no callback has come or the plug-in's scope still has a child job, so a
        // success sent before a job's last steps still waits for those steps.
        while ((callbacks.isEmpty() || plugin.cyriViaScope.coroutineContext.job.children.any()) && System.currentTimeMillis() < deadline) {
            // Runs what is posted to the main looper, where the plug-in's coroutines resume; the
            // sleep lets network threads progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Null on timeout; later callbacks stay until the caller clears the list.
        return callbacks.firstOrNull()
    }
}
