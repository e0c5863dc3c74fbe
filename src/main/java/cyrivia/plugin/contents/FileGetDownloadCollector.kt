/*
 * Routes each Retrofit response from the GET download flow. A successful response goes to
 * downloadAfterProcess. A failed status cancels the progress notification for channelSequence and
 * reports the HTTP code and message through the callback context. Any exception raised while
 * handling the response, including one from downloadAfterProcess, is wrapped as an UNKNOWN
 * ContentsPluginException and passed to the GET exception handler.
 */
package cyrivia.plugin.contents

import inswave.cyrivia.view.core.CallbackStatus
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.ResponseBody
import retrofit2.Response

class FileGetDownloadCollector(
    private val contentsPlugin: ContentsPlugin,
    private val requestUrl: String,
    private val fileDownload: ContentsPlugin.FileDownload,
    private val channelSequence: Int
) : FlowCollector<Response<ResponseBody>> {

    override suspend fun emit(value: Response<ResponseBody>) {
        try {
            if(value.isSuccessful) {
                contentsPlugin.downloadAfterProcess(requestUrl, value, fileDownload, channelSequence)
            }
            else {
                // progress dismiss
                contentsPlugin.notificationManager?.cancel(channelSequence)
                // A null callbackContext skips the report; the notification is still cancelled.
                contentsPlugin.callbackContext?.error(CallbackStatus.NETWORK_RESPONSE_ERROR, "Network Error. code = ${value.code()}, message = ${value.message()}")
            }
        }
        catch(e: Exception) {
            val cpe = ContentsPluginException(CallbackStatus.UNKNOWN, message = e.toString())
            contentsPlugin.handleExceptionForFileDownloadGet(fileDownload.progress, channelSequence, cpe)
        }
    }
}
