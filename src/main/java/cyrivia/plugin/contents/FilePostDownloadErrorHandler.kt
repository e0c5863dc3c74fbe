/*
 * Wraps any throwable in a FILE_POST_DOWNLOAD_ERROR, formatting its string into the message
 * template, and reports it for channelSequence.
 */
package cyrivia.plugin.contents

class FilePostDownloadErrorHandler(
    private val contentsPlugin: ContentsPlugin,
    private val channelSequence: Int
) {

    suspend fun handle(e: Throwable) {
        contentsPlugin.handleExceptionForFileDownloadPost(channelSequence, ContentsPluginException(
            pluginError = ContentsPluginError.FILE_POST_DOWNLOAD_ERROR,
            message = String.format(ContentsPluginError.FILE_POST_DOWNLOAD_ERROR.errorMsg, "$e")
        ))
    }
}
