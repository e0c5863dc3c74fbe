/*
 * Exception carrying a CallbackStatus and/or a ContentsPluginError, from which it resolves a
 * status model and a message in a fixed priority.
 */
package cyrivia.plugin.contents

import inswave.cyrivia.view.core.CallbackStatus
import inswave.cyrivia.view.core.CallbackStatusModel

class ContentsPluginException(
    val callbackStatus: CallbackStatus? = null,
    val pluginError: ContentsPluginError? = null,
    message: String? = null
) : Exception(message) {
    val statusModel: CallbackStatusModel
        get() {
            // callbackStatus wins over pluginError, and the UNKNOWN status is used when neither is
            // set.
            return callbackStatus?.statusModel ?: pluginError?.statusModel ?: CallbackStatus.UNKNOWN.statusModel
        }

    fun errorMessage(): String {
        // An explicit message wins over both templates, so a formatted reason is reported; the
        // result is empty when nothing is set.
        return message ?: callbackStatus?.errorMsg ?: pluginError?.errorMsg ?: ""
    }
}
