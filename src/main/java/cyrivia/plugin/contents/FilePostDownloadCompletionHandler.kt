package cyrivia.plugin.contents

class FilePostDownloadCompletionHandler(
    private val contentsPlugin: ContentsPlugin,
    private val channelSequence: Int
) {

    /**
     * A null cause means the flow finished normally, so nothing is reported. A non-null cause is
     * reported the same way as an upstream error.
     */
    suspend fun handle(e: Throwable?) {
        if(e != null) {
            val errorType = ContentsPluginError.FILE_POST_DOWNLOAD_ERROR
            val errorMessage = String.format(ContentsPluginError.FILE_POST_DOWNLOAD_ERROR.errorMsg, "$e"
            )
            val cpe = ContentsPluginException(pluginError = errorType, message = errorMessage)
            contentsPlugin.handleExceptionForFileDownloadPost(channelSequence, cpe)
        }
    }
}
