/*
 * Lists the plugin's failure kinds, each pairing a status model (codes 2040 to 2045, all
 * CallbackMsg.Fail) with a message. Messages containing %s are templates that callers fill with
 * String.format.
 */
package cyrivia.plugin.contents

import inswave.cyrivia.view.core.CallbackMsg
import inswave.cyrivia.view.core.CallbackStatusModel

enum class ContentsPluginError(
    val statusModel: CallbackStatusModel,
    val errorMsg: String
) {
    IMAGE_NOT_SELECTED(CallbackStatusModel(2040, CallbackMsg.Fail),"Image is not selected."),
    FILE_PICKER_CANCEL(CallbackStatusModel(2041, CallbackMsg.Fail),"File picker is canceled."),
    /**
     * For example, formatting with "intent is null" gives "file picker error. (Reason = intent is
     * null)".
     */
    FILE_PICKER_ERROR(CallbackStatusModel(2042, CallbackMsg.Fail),"file picker error. (Reason = %s)"),
    FILE_GET_DOWNLOAD_ERROR(CallbackStatusModel(2043, CallbackMsg.Fail),"Failed to download file using GET method. (Reason = %s)"),
    FILE_POST_DOWNLOAD_ERROR(CallbackStatusModel(2044, CallbackMsg.Fail),"Failed to download file using POST method. (Reason = %s)"),
    IMAGE_PICKER_CANCEL(CallbackStatusModel(2045, CallbackMsg.Fail),"Image picker is canceled.")
}
