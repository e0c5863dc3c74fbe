/*
 * Runs a GET download in four steps: it parses encodedURL, copies its query pairs into paramMap,
 * resolves the request URL, and collects the Retrofit flow with FileGetDownloadCollector. The
 * catch operator sends upstream errors to handleFileGetDownloadError. The onCompletion operator
 * then reports the end of the flow, passing any throwable that still reached it.
 */
package cyrivia.plugin.contents

import inswave.cyrivia.utils.WLog
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import java.net.URL
import java.util.HashMap

class FileGetDownloadTask(
    private val encodedURL: String,
    private val fileDownload: ContentsPlugin.FileDownload,
    private val contentsPlugin: ContentsPlugin,
    private val paramMap: HashMap<String, String>,
    private val channelSequence: Int
) {

    suspend fun run() {
        // The URL constructor throws MalformedURLException for an invalid string, and nothing here
        // catches it.
        val urlForm = URL(encodedURL)

        // Query pairs from encodedURL are merged into paramMap so they are sent as separate
        // parameters. A repeated key keeps its last value, and a key without "=" gets "".
        val queryItems = urlForm.query?.split("&")
        if(queryItems != null) {
            for (queryItem in queryItems) {
                // With limit = 2, any further "=" stays in the value, so "a=b=c" gives key "a" and
                // value "b=c".
                val keyValue = queryItem.split("=", limit = 2)
                paramMap.put(keyValue[0], keyValue.getOrElse(1) { "" })
            }
        }

        var requestUrl: String? = null
        if(fileDownload.url != null) {
            if(fileDownload.url!!.startsWith("http")) {
                if(urlForm.query?.isNotEmpty() == true) {
                    val query = urlForm.query
                    requestUrl = fileDownload.url!!
                        .removeSuffix(query!!)
                        .removeSuffix("?")
                } else {
                    requestUrl = fileDownload.url
                }
            } else {
                // A relative or null fileDownload.url falls back to the path of encodedURL, which
                // excludes the query.
                requestUrl = urlForm.path
            }
        } else {
            requestUrl = urlForm.path
        }
        if(requestUrl == null) requestUrl = urlForm.path

        WLog.d(ContentsPlugin.TAG, "fileGetDownload requestUrl = $requestUrl")
        WLog.d(ContentsPlugin.TAG, "fileGetDownload path = ${urlForm.path}")
        WLog.d(ContentsPlugin.TAG, "fileGetDownload queryParam = ${urlForm.query}")

        // The collector also receives requestUrl and forwards it to downloadAfterProcess.
        contentsPlugin.retrofitModule.fileDownloadGet(requestUrl!!, paramMap)
            .catch { e -> contentsPlugin.handleFileGetDownloadError(e, fileDownload, channelSequence) }
            .onCompletion { e -> contentsPlugin.handleFileGetDownloadCompletion(e, fileDownload, channelSequence) }
            .collect(FileGetDownloadCollector(contentsPlugin, requestUrl, fileDownload, channelSequence))
    }
}
