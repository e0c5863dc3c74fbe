/*
 * Routes each response from the POST download flow. A successful response goes to
 * downloadAfterProcess, with fileDownload.url as the request URL. A failed status and any
 * exception thrown while processing are each wrapped in a ContentsPluginException and handed to
 * handleExceptionForFileDownloadPost with channelSequence.
 */
package cyrivia.plugin.contents

import inswave.cyrivia.view.core.CallbackStatus
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.ResponseBody
import retrofit2.Response

class FilePostDownloadCollector(
    private val contentsPlugin: ContentsPlugin,
    private val fileDownload: ContentsPlugin.FileDownload,
    private val channelSequence: Int
) : FlowCollector<Response<ResponseBody>> {

    override suspend fun emit(value: Response<ResponseBody>) {
        try {
            if(value.isSuccessful) {
                val requestUrl = fileDownload.url
                contentsPlugin.downloadAfterProcess(requestUrl, value, fileDownload, channelSequence)
            }
            else {
                // A non-2xx status becomes NETWORK_RESPONSE_ERROR, whose message carries the HTTP
                // code and reason phrase.
                val cpe = ContentsPluginException(
                    CallbackStatus.NETWORK_RESPONSE_ERROR,
                    message = "Network Error. code = ${value.code()}, message = ${value.message()}")

                contentsPlugin.handleExceptionForFileDownloadPost(channelSequence, cpe)
            }
        }
        catch(e: Exception) {
            val cpe = ContentsPluginException(CallbackStatus.UNKNOWN, message = e.toString())
            contentsPlugin.handleExceptionForFileDownloadPost(channelSequence, cpe)
        }
    }
}
