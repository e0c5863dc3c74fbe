/*
 * A null throwable means normal completion and does nothing. A non-null throwable is formatted
 * into FILE_POST_DOWNLOAD_ERROR and reported for channelSequence.
 */
package cyrivia.plugin.contents

class FilePostDownloadCompletionHandler(
    private val contentsPlugin: ContentsPlugin,
    private val channelSequence: Int
) {

    suspend fun handle(e: Throwable?) {
        if(e != null) {
            contentsPlugin.handleExceptionForFileDownloadPost(channelSequence, ContentsPluginException(
                pluginError = ContentsPluginError.FILE_POST_DOWNLOAD_ERROR,
                message = String.format(ContentsPluginError.FILE_POST_DOWNLOAD_ERROR.errorMsg, "$e")
            ))
        }
    }
}
