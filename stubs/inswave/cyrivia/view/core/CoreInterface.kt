// Stand-in for the host SDK, which can't be had here: only the members the plug-in calls.
package inswave.cyrivia.view.core

import android.app.Activity
import android.content.Intent
import inswave.cyrivia.base.plugin.CyriViaPlugin

/** The host's side of a plug-in: its Activity. The host hands the result to plugin.onActivityResult. */
open class CoreInterface(val activity: Activity?) {
    open fun startActivityForResult(plugin: CyriViaPlugin, intent: Intent, requestCode: Int) {
        activity?.startActivityForResult(intent, requestCode)
    }
}

/** The host's web view; the plug-in only passes it on. */
open class CoreWebView
