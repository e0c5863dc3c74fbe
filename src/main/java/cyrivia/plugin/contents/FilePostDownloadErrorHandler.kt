package cyrivia.plugin.contents

class FilePostDownloadErrorHandler(
    private val contentsPlugin: ContentsPlugin,
    private val channelSequence: Int
) {

    /**
     * Wraps any upstream flow error as FILE_POST_DOWNLOAD_ERROR, formatting the exception text
     * into that error's message template.
     */
    suspend fun handle(e: Throwable) {
        val errorType = ContentsPluginError.FILE_POST_DOWNLOAD_ERROR
        val errorMessage = String.format(ContentsPluginError.FILE_POST_DOWNLOAD_ERROR.errorMsg, "$e"
        )
        val cpe = ContentsPluginException(pluginError = errorType, message = errorMessage)
        contentsPlugin.handleExceptionForFileDownloadPost(channelSequence, cpe)
    }
}
