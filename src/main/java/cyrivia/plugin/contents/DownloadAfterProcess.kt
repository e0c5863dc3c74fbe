/*
 * Saves a downloaded response body to device storage, then finishes the related notification,
 * toast, open and callback steps. A file name is chosen first. The storage path depends on the
 * Android version: before Q, or on Q and later with legacy external storage, the body is written
 * to a File through StorageUtils and a Uri is built for it. Otherwise the MediaStore Downloads
 * collection is used, either reusing a row with the same display name or inserting a new one, and
 * the write runs on the IO dispatcher and is awaited. Post-processing starts only after the write
 * has finished.
 */
package cyrivia.plugin.contents

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.database.sqlite.SQLiteConstraintException
import android.net.Uri

import inswave.cyrivia.view.core.CallbackStatus

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import okhttp3.ResponseBody

import retrofit2.Response

import cyrivia.plugin.contents.utils.StorageUtils

/**
 * Contents를 다운로드하고 후처리 작업을 진행한다.
 * @param scope CoroutineScope
 * @param fileDownload FileDownload
 * @param response Response<ResponseBody>
 * @param requestUrl String
 * @param channelSequence Int
 * @throws ContentsPluginException
 */
@Throws(ContentsPluginException::class)
internal suspend fun ContentsPlugin.downloadAfterProcess(
    scope: CoroutineScope,
    fileDownload: ContentsPlugin.FileDownload,
    response: Response<ResponseBody>,
    requestUrl: String,
    channelSequence: Int
) {
    // The name comes from fileDownload.fileName first, then from Content-Disposition, then from
    // the request path. For example, the header attachment; filename="a/b.png" splits into a part
    // that trims to filename="a/b.png", and the prefix and quotes are removed to give a/b.png,
    // then only b.png is kept.
    val fileName = fileDownload.fileName
        ?: /**
         * Response Headers에서 'Content-Disposition' 추출 ==> 형식("inline; filename="example.png""
         * Content-Disposition을 가져오지 못할 상황이 된다면, 요청 주소로 부터 filename을 가져옴.
         */
        try {
            // A missing header (the !! operator) or a header with no filename= part (first)
            // throws. The catch below turns either case into the URL fallback.
            response.headers()["Content-Disposition"]!!
                .split(";")
                /**
                 * 아래 부분에 filename이 들어 있음. ==> "filename="example.png""
                 */
                .first { it.trim().startsWith("filename=") }.trim()
                /**
                 * "filename="example.png""에 대해 "filename=" 문자열 삭제
                 */
                .removePrefix("filename=")
                /**
                 * "example.png""에 대해 " 처리
                 */
                .removePrefix("\"")
                .removeSuffix("\"")
                /**
                 * 경로 구분자가 포함된 경우 마지막 이름 부분만 사용
                 */
                .substringAfterLast('/')
                .substringAfterLast('\\')
        } catch (e: Exception) {
            // Takes the last segment of the encoded request path, so /files/report.pdf gives
            // report.pdf.
            response.raw().request().url().encodedPath().split("/").last()
        }
    // Only the File-based branches assign destFile, so it stays null on the MediaStore path.
    // destFileUri is also left null there when contentResolver is null.
    var destFile: File? = null
    var destFileUri: Uri? = null

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        if (Environment.isExternalStorageLegacy()) {
            destFile = StorageUtils.getLegacyFile(
                pluginActivity,
                response.headers(),
                requestUrl,
                fileName,
                fileDownload.location
            )
            StorageUtils.writeDownloadFile(destFile, response.body()!!, callbackContext)
            destFileUri = StorageUtils.getUriForFile(pluginActivity, destFile)
        } else {
            var isFileExisting = false
            val values = ContentValues()
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            // These values are used only when a new row is inserted. A reused row keeps its
            // existing name and path.
            values.put(MediaStore.Downloads.RELATIVE_PATH, "Download/")
            pluginActivity.contentResolver?.let { resolver ->
                // 파일이 이미 존재하는지 확인
                pluginActivity.applicationContext.contentResolver.query(
                    MediaStore.Downloads.getContentUri("external"),
                    arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME),
                    null,
                    null,
                    null
                )?.use { cursor ->
                    val idColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                    val displayNameColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
                    // Scans every Downloads row the resolver returns. The first exact,
                    // case-sensitive DISPLAY_NAME match is passed to writeDownloadFile instead
                    // of inserting a second row.
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(idColumn)
                        val displayName = cursor.getString(displayNameColumn)
                        // The comparison is exact and case-sensitive, so Report.pdf and report.pdf
                        // count as different files.
                        if (fileName == displayName) {
                            isFileExisting = true
                            destFileUri = ContentUris.withAppendedId(
                                MediaStore.Downloads.getContentUri("external"), id
                            )
                            break
                        }
                    }
                }
                // An existing row is written with writeDownloadFile. A newly inserted row is
                // written with writeDownloadFileOrNull.
                val fileWriteJob: Deferred<Unit> = when (isFileExisting) {
                    true -> scope.async(Dispatchers.IO) {
                        writeDownloadFile(resolver, destFileUri!!, response)
                    }

                    false -> {
                        // If insert returns null, the !! operator inside the async job throws, and
                        // await below rethrows that failure.
                        destFileUri = try {
                            resolver.insert(
                                MediaStore.Downloads.getContentUri("external"), values
                            )
                        } catch (sce: SQLiteConstraintException) {
                            // A constraint failure during insert is reported as a plugin exception
                            // with EXCEPTION status.
                            throw ContentsPluginException(
                                callbackStatus = CallbackStatus.EXCEPTION,
                                message = sce.toString()
                            )
                        }
                        scope.async(Dispatchers.IO) {
                            writeDownloadFileOrNull(resolver, destFileUri!!, response)
                        }
                    }
                }
                // The function suspends until the write completes, and any failure in the job
                // propagates from here.
                fileWriteJob.await()
            }
        }
    } else {
        // This branch passes baseContext to getLegacyFile, while the legacy Q branch passes
        // pluginActivity.
        destFile = StorageUtils.getLegacyFile(
            pluginActivity.baseContext,
            response.headers(),
            requestUrl,
            fileName,
            fileDownload.location
        )
        StorageUtils.writeDownloadFile(destFile, response.body()!!, callbackContext)
        destFileUri = StorageUtils.getUriForFile(pluginActivity, destFile)
    }

    // The progress notification uses channelSequence as its id, so the same number cancels it.
    if (fileDownload.progress) {
        // 다운로드 종료 후 맨 위에 나오는 형태의 Notification 제거
        notificationManager?.cancel(channelSequence)
    }
    if (fileDownload.notify) {
        // 다운로드 종료 후 다운로드 확인이 가능한 형태의 Notification 띄우기
        scope.launch(Dispatchers.Main) {
            showDownloadCompleteToast(fileName)
        }
    }
    if (fileDownload.open) {
        /**
         * If `open` is `true`, the downloaded file will be opened.
         */
        val viewIntent = StorageUtils.getViewIntent(fileName, destFile, destFileUri)
        try {
            /**
             * 아래 startActivity 메소드의 Intent는 Non-null임.
             */
            pluginActivity.startActivity(viewIntent)
            callbackContext?.success()
        } catch (e: ActivityNotFoundException) {
            // When no app can handle the intent, success is never sent and the caller receives
            // this exception.
            throw ContentsPluginException(
                callbackStatus = CallbackStatus.EXCEPTION,
                message = "Unsupported file type (Reason = ${e.localizedMessage}"
            )
        }
    } else {
        // Without open, success is sent right after the write and notification steps.
        callbackContext?.success()
    }
}
