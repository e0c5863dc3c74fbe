/*
 * Turns a file picker's activity result into a plugin callback. Picked URIs go to
 * callbackContext.success, and every failure is thrown as a ContentsPluginException. A non-OK
 * result code means cancel. Otherwise, clipData yields a JSONArray of URI strings, and a single
 * pick is sent as {"fileUri": uri}.
 */
package cyrivia.plugin.contents

import android.app.Activity
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

/** 파일 피커 결과 처리 */
fun ContentsPlugin.handleFilePickerResult(resultCode: Int, intent: Intent?) {
    if (resultCode != Activity.RESULT_OK) {
        throw ContentsPluginException(pluginError = ContentsPluginError.FILE_PICKER_CANCEL)
    }

    // Get the URI of the selected file
    intent?.let { filePickerIntent ->
        val uris = JSONArray()

        if (filePickerIntent.clipData != null) { // Multiple files selected.
            val clipData = filePickerIntent.clipData
            if (clipData == null) {
                throw ContentsPluginException(pluginError = ContentsPluginError.FILE_PICKER_ERROR, message = String.format(ContentsPluginError.FILE_PICKER_ERROR.errorMsg, "clipData is null"))
            }
            for (i in 0 until clipData.itemCount) {
                val item = clipData.getItemAt(i)
                val uri = item.uri
                // The string template stores each Uri as its string form.
                uris.put("$uri")
            }
            // With a null callbackContext, the array is dropped without an error.
            callbackContext?.success(uris)

        } else { // Single file selected.
            val uri = filePickerIntent.data
            // A null callbackContext also throws here, with the same "file uri is null" reason.
            if (uri == null || callbackContext == null) {
                throw ContentsPluginException(pluginError = ContentsPluginError.FILE_PICKER_ERROR, message = String.format(ContentsPluginError.FILE_PICKER_ERROR.errorMsg, "file uri is null"))
            }
            callbackContext!!.success(JSONObject().put("fileUri", uri))
        }
        // Ending the lambda with Unit makes let return a non-null value, so the run block below
        // fires only when intent is null.
        Unit
    }
    ?: run {
        throw ContentsPluginException(pluginError = ContentsPluginError.FILE_PICKER_ERROR, message = String.format(ContentsPluginError.FILE_PICKER_ERROR.errorMsg, "intent is null"))
    }
}
