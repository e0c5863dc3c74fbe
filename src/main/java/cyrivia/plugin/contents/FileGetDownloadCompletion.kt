/*
 * Turns a failed GET file download into an error report: the cause's toString fills the
 * FILE_GET_DOWNLOAD_ERROR message format, and handleExceptionForFileDownloadGet receives that
 * error with the download's progress flag and notification channel number.
 */
package cyrivia.plugin.contents

/**
 * Contents Download 에러를 처리한다.
 * @param cause 오류 정보 (nullable)
 * @param fileDownload 다운로드 된 file
 * @param channelSequence 다운로드 Notification Channel 고유 번호
 */
internal fun ContentsPlugin.handleFileGetDownloadCompletion(
    cause: Throwable?,
    fileDownload: ContentsPlugin.FileDownload,
    channelSequence: Int
) {
    // A null cause does nothing: handleExceptionForFileDownloadGet is not called and no error is
    // reported for this download.
    cause?.let {
        handleExceptionForFileDownloadGet(
            isProgress = fileDownload.progress,
            channelSequence = channelSequence,
            pluginException = ContentsPluginException(
                pluginError = ContentsPluginError.FILE_GET_DOWNLOAD_ERROR,
                message = String.format(
                    ContentsPluginError.FILE_GET_DOWNLOAD_ERROR.errorMsg,
                    it.toString()
                )
            )
        )
    }
}
