package cyrivia.plugin.contents

/**
 * Contents Download 에러를 처리한다.
 * @param cause 오류 정보
 * @param fileDownload 다운로드 된 file
 * @param channelSequence 다운로드 Notification Channel 고유 번호
 */
internal fun ContentsPlugin.handleFileGetDownloadError(
    cause: Throwable,
    fileDownload: ContentsPlugin.FileDownload,
    channelSequence: Int
) {
    // cause.toString() fills the placeholder in FILE_GET_DOWNLOAD_ERROR.errorMsg, and isProgress
    // follows the request's progress flag.
    handleExceptionForFileDownloadGet(
        isProgress = fileDownload.progress,
        channelSequence = channelSequence,
        pluginException = ContentsPluginException(
            pluginError = ContentsPluginError.FILE_GET_DOWNLOAD_ERROR,
            message = String.format(
                ContentsPluginError.FILE_GET_DOWNLOAD_ERROR.errorMsg,
                cause.toString()
            )
        )
    )
}
