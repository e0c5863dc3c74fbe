// Stand-in for the host SDK, which can't be had here: only the members the plug-in calls.
package inswave.cyrivia.base.plugin

import android.app.Activity
import android.content.Intent
import inswave.cyrivia.utils.CommonUtils
import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CoreInterface
import inswave.cyrivia.view.core.CoreWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

abstract class CyriViaPlugin {
    lateinit var cyriViaCore: CoreInterface
        private set

    /** A failure in one coroutine leaves the others running. */
    val cyriViaScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val pluginActivity: Activity
        get() = cyriViaCore.activity!!

    open fun initialize(wCoreInterface: CoreInterface?, coreWebView: CoreWebView?) {
        wCoreInterface?.let {
            cyriViaCore = it
            it.activity?.let { activity -> CommonUtils.context = activity.applicationContext }
        }
    }

    abstract fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean

    open fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {}

    fun getResourceID(name: String, type: String): Int =
        pluginActivity.resources.getIdentifier(name, type, pluginActivity.packageName)
}
