/*
 * Serves three actions from the web layer: picking images, picking files and downloading a file by
 * GET or POST. execute parses each call's JSON arguments with Gson into the nested data classes
 * and dispatches on the action name. Pickers send a document-picker intent through cyriViaCore.
 * The result comes back in onActivityResult, which handles it in a coroutine. Downloads run in
 * cyriViaScope coroutines and show optional progress notifications, handing work to task, handler
 * and collector classes that call back into the internal methods here. A ThreadLocal carried as a
 * coroutine context element makes callbackContext resolve to the call that started each coroutine.
 */
package cyrivia.plugin.contents

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.util.concurrent.atomic.AtomicInteger
import inswave.cyrivia.base.plugin.CyriViaPlugin
import inswave.cyrivia.config.CyriViaConfig
import inswave.cyrivia.extension.launchSafety
import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackStatus
import inswave.cyrivia.view.core.CoreInterface
import inswave.cyrivia.view.core.CoreWebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response
import cyrivia.plugin.contents.utils.ImageUtils

/**
 * Several methods declare a local val named callbackContext that shadows the property, so the
 * value is captured at call time before a coroutine starts.
 */
@Suppress("NAME_SHADOWING")
open class ContentsPlugin : CyriViaPlugin() {
    companion object {
        val TAG: String = ContentsPlugin::class.java.simpleName

        //region  Constants
        private const val PARAM_SAF_FILE_PICKER = 40001
        /**
         * Both picker request codes are matched in onActivityResult, so they must differ from each
         * other for a result to reach the right handler.
         */
        private const val PARAM_SAF_IMAGE_PICKER = 40011
        /**
         * Both download paths create and post to this one channel id, so every download
         * notification shares one channel.
         */
        private const val NOTIFICATION_CHANNEL_ID = "fileDownloadChannel"
        /**
         * A directory name is appended to build the picker's initial location, e.g.
         * Environment.DIRECTORY_DOCUMENTS gives "...primary:Documents".
         */
        private const val DEFAULT_CONTENT_URI_STR = "content://com.android.externalstorage.documents/document/primary:"
        //endregion

        //region String Constants
        private const val FILE_DOWNLOAD_GET = "get"
        /**
         * Compared with case-sensitive equality in execute, so "GET" or "POST" would fall to the
         * invalid-type branch.
         */
        private const val FILE_DOWNLOAD_POST = "post"

        /**
         * Action names matched in execute; any other action runs no branch, yet execute still
         * returns true.
         */
        private object Action {
            const val FILE_DOWNLOAD = "fileDownload"
            const val IMAGE_PICK = "imagePick"
            const val FILE_PICK = "filePick"
        }
        //endregion
    }

    /**
     * Built on first use, from the SDK's OkHttp client builder.
     */
    internal val retrofitModule by lazy { ContentsRetrofitModuleFactory() }

    /**
     * The getter prefers the ThreadLocal, which is set only while a coroutine launched with
     * requestCallback.asContextElement runs. Example: a download starts, then an unrelated call
     * replaces the field; code in the download's coroutine still resolves to the download's own
     * callback.
     */
    var callbackContext: CallbackContext? = null
        // Inside a call's coroutines, the callback of the call that started them.
        get() = requestCallback.get() ?: field
    /**
     * Outside such coroutines this holds null, so the getter falls back to the field that the
     * latest execute assigned.
     */
    private val requestCallback = ThreadLocal<CallbackContext?>()
    /**
     * Holds one pending picker call; starting a second picker before the first returns replaces
     * it.
     */
    private var pickerCallbackContext: CallbackContext? = null
    /**
     * 0 makes defaultPhotoPickerResult return Base64 image data; any other value returns the URI
     * instead. Each image-pick call overwrites it.
     */
    var imagePickerType = 0
    /**
     * Stays null when no activity is available, in which case every notify and cancel below is
     * skipped through the safe calls.
     */
    var notificationManager: NotificationManager? = null

    override fun initialize(wCoreInterface: CoreInterface?, coreWebView: CoreWebView?) {
        super.initialize(wCoreInterface, coreWebView)

        // Only the first initialize that finds an activity sets the manager; later calls keep it.
        if (notificationManager == null) {
            notificationManager = wCoreInterface?.activity?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        }
    }

    /**
     * Argument errors never make this return false; they go to the callback as
     * JSON_PARSING_FAILED, INVALID_PARAM or INVALID_PARAM_TYPE.
     */
    override fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean {
        // Each call replaces the stored callback. A download keeps its own call's callback in its
        // coroutines, and a picker's result goes to the call that started the picker.
        this.callbackContext = callbackContext

        when (action) {
            Action.IMAGE_PICK -> {
                // Only Gson parsing sits inside runCatching; an exception thrown from the
                // onSuccess block, such as the one startPhotoPicker throws, propagates out of
                // execute.
                runCatching {
                    Gson().fromJson(rawArgs, ImagePicker::class.java)
                }.onSuccess { photoPickerData ->
                    startPhotoPicker(photoPickerData)
                }.onFailure {
                    handleException(ContentsPluginException(CallbackStatus.JSON_PARSING_FAILED, message = "${CallbackStatus.JSON_PARSING_FAILED.errorMsg} (Reason = ${it.localizedMessage}"))
                }
            }
            Action.FILE_PICK -> {
                runCatching {
                    Gson().fromJson(rawArgs, FilePicker::class.java)
                }.onSuccess { filePickerData ->
                    startFilePicker(filePickerData)
                }.onFailure {
                    handleException(ContentsPluginException(CallbackStatus.JSON_PARSING_FAILED, message = "${CallbackStatus.JSON_PARSING_FAILED.errorMsg} (Reason = ${it.localizedMessage}"))
                }
            }
            Action.FILE_DOWNLOAD -> {
                runCatching {
                    Gson().fromJson(rawArgs, FileDownload::class.java)
                }.onSuccess { fileDownload ->
                    fileDownload.url?.run {
                        when (fileDownload.requestType) {
                            FILE_DOWNLOAD_GET -> {
                                fileGetDownload(fileDownload)
                            }
                            FILE_DOWNLOAD_POST -> {
                                // POST needs a fileName as well as a url; GET accepts a missing
                                // one.
                                fileDownload.fileName?.run {
                                    filePostDownload(fileDownload)
                                } ?: handleException(ContentsPluginException(CallbackStatus.INVALID_PARAM))
                            }
                            else -> handleException(ContentsPluginException(CallbackStatus.INVALID_PARAM_TYPE, message = "File Download Type Invalid"))
                        }
                    } ?: handleException(ContentsPluginException(CallbackStatus.INVALID_PARAM))
                }.onFailure {
                    handleException(ContentsPluginException(CallbackStatus.JSON_PARSING_FAILED, message = "${CallbackStatus.JSON_PARSING_FAILED.errorMsg} (Reason = ${it.localizedMessage}"))
                }
            }
        }

        return true
    }

    //region File Download
    @Suppress("PrivatePropertyName")
    private val mChannelSequence = AtomicInteger(0)

    /**
     * The callback is copied into a local before launching so both the context element and the
     * catch lambda keep this call's callback even after later calls replace the field.
     * mChannelSequence gives each download a distinct id, starting at 1, used as its notification
     * id.
     */
    private fun fileGetDownload(fileDownload: FileDownload): Job {
        val callbackContext = callbackContext
        return (cyriViaScope + requestCallback.asContextElement(callbackContext)).launchSafety(
            block = {
                val channelSequence = mChannelSequence.incrementAndGet()
                if (fileDownload.progress) {
                    // Posted only when progress is requested; the same channelSequence is passed
                    // to the task so it can address this notification later.
                    NotificationCompat.Builder(pluginActivity).apply {
                        setOngoing(true)
                        setOnlyAlertOnce(true)
                        setAutoCancel(true)
                        setContentTitle(pluginActivity.resources.getString(getResourceID("action_download", "string")))
                        setContentText(fileDownload.fileName)
                        setSmallIcon(getResourceID("misc_download", "drawable"))
                        // Max 100 makes progress a percentage starting at 0; the POST path shows
                        // no bar.
                        setProgress(100, 0, false)
                        // Channels exist only on API 26 and above; creating one with an existing
                        // id again does not add a second channel.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, "File Download", NotificationManager.IMPORTANCE_LOW).apply {
                                enableVibration(false)
                                enableLights(false)
                            }
                            notificationManager?.createNotificationChannel(channel)
                            setChannelId(NOTIFICATION_CHANNEL_ID)
                        }
                    }.also { builder ->
                        notificationManager?.notify(channelSequence, builder.build())
                    }
                }

                // HTTP 파라미터 세팅
                val paramMap = HashMap<String, String>()

                val encodedURL = when {
                    // URLs starting with "http" (including "https") are used as given. Others are
                    // appended to CyriViaConfig.serverUrl without a leading slash, e.g.
                    // "/files/a.pdf" becomes serverUrl + "files/a.pdf".
                    fileDownload.url?.startsWith("http") == true -> fileDownload.url
                    else -> "${CyriViaConfig.serverUrl}${fileDownload.url?.removePrefix("/")}"
                }

                launch(Dispatchers.IO) {
                    // execute has already rejected a null url, so the assertion holds. The child
                    // coroutine inherits the context element, so code the task runs there sees
                    // this call's callback.
                    FileGetDownloadTask(encodedURL!!, fileDownload, this@ContentsPlugin, paramMap, channelSequence).run()
                }
            },
            catch = { handleException(it, callbackContext) }
        )
    }

    /**
     * Called by the GET task; the error reaches whatever callbackContext resolves to on the
     * calling thread.
     */
    internal fun handleExceptionForFileDownloadGet(isProgress: Boolean, channelSequence: Int, pluginException: ContentsPluginException) {
        cancelNotification(isProgress, channelSequence)

        handleException(pluginException)
    }

    /**
     * Cancels only when a progress notification was posted, using the same id passed to notify.
     */
    private fun cancelNotification(isProgress: Boolean, channelSequence: Int) {
        if (isProgress) {
            notificationManager?.cancel(channelSequence)
        }
    }

    /**
     * Runs on Dispatchers.IO and sends the url without its leading slash, with data converted to
     * JSON text as the second argument. Flow order matters: catch handles only upstream errors,
     * and onCompletion sits after it, so onCompletion gets a null cause once catch has handled the
     * error. An exception thrown in collect skips catch but reaches onCompletion.
     */
    private fun filePostDownload(fileDownload: FileDownload): Job {
        val callbackContext = callbackContext
        return (cyriViaScope + requestCallback.asContextElement(callbackContext)).launchSafety(
            dispatcher = Dispatchers.IO,
            block = {
                val channelSequence = mChannelSequence.incrementAndGet()
                if (fileDownload.progress) {
                    NotificationCompat.Builder(pluginActivity).apply {
                        setOngoing(true)
                        setOnlyAlertOnce(true)
                        setAutoCancel(true)
                        setContentTitle(pluginActivity.resources.getString(getResourceID("action_download", "string")))
                        setContentText(fileDownload.fileName)
                        setSmallIcon(getResourceID("misc_download", "drawable"))
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val channel = NotificationChannel(
                                NOTIFICATION_CHANNEL_ID,
                                "File Download",
                                NotificationManager.IMPORTANCE_LOW
                            ).apply {
                                enableVibration(false)
                                enableLights(false)
                            }
                            notificationManager?.createNotificationChannel(channel)
                            setChannelId(NOTIFICATION_CHANNEL_ID)
                        }
                    }.also { builder ->
                        notificationManager?.notify(channelSequence, builder.build())
                    }
                }
                retrofitModule.fileDownloadPost(fileDownload.url!!.removePrefix("/"), fileDownload.data.toString())
                    .catch { cause ->
                        FilePostDownloadErrorHandler(this@ContentsPlugin, channelSequence).handle(cause)
                    }
                    .onCompletion { cause: Throwable? ->
                        FilePostDownloadCompletionHandler(this@ContentsPlugin, channelSequence).handle(cause)
                    }
                    .collect { response ->
                        FilePostDownloadCollector(this@ContentsPlugin, fileDownload, channelSequence).emit(response)
                    }
            },
            catch = { handleException(it, callbackContext) }
        )
    }

    /**
     * Cancels whether or not a progress notification was shown; cancelling an id with no
     * notification has no effect.
     */
    internal fun handleExceptionForFileDownloadPost(channelSequence: Int, pluginException: ContentsPluginException) {
        notificationManager?.cancel(channelSequence)

        handleException(pluginException)
    }

    /**
     * Moves the work onto Dispatchers.IO and forwards the scope to the overload that takes it,
     * asserting requestUrl is non-null.
     */
    internal suspend fun downloadAfterProcess(requestUrl: String?, response: Response<ResponseBody>, fileDownload: FileDownload, channelSequence: Int) {
        withContext(Dispatchers.IO) {
            downloadAfterProcess(this, fileDownload, response, requestUrl!!, channelSequence)
        }
    }
    //endregion

    //region File Selector
    private fun startFilePicker(options: FilePicker?) {
        // Any failure while building or starting the intent is rethrown as a
        // ContentsPluginException with status UNKNOWN.
        try {
            val initUri = Uri.parse("${DEFAULT_CONTENT_URI_STR}${Environment.DIRECTORY_DOCUMENTS}")
            // Null options mean single selection.
            val isFileMultiple = options?.multiselect ?: false
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                // Assigning flags replaces every flag set earlier on this intent.
                flags = Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION

                // The multiple-pick action replaces ACTION_OPEN_DOCUMENT. The resolve check that
                // follows then switches to ACTION_GET_CONTENT if no activity handles the current
                // action; EXTRA_ALLOW_MULTIPLE still carries the multi-select choice.
                if (isFileMultiple) action = "android.intent.action.MULTIPLE_PICK"

                if (resolveActivity(pluginActivity.packageManager) == null) {
                    action = Intent.ACTION_GET_CONTENT
                }

                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isFileMultiple)
                putExtra(DocumentsContract.EXTRA_INITIAL_URI, initUri)
            }

            // Saved just before launching so onActivityResult reports to this call rather than to
            // a later one.
            pickerCallbackContext = callbackContext
            cyriViaCore.startActivityForResult(this, intent, PARAM_SAF_FILE_PICKER)
        } catch (e: Exception) {
            throw ContentsPluginException(CallbackStatus.UNKNOWN, message = e.toString())
        }
    }
    //endregion

    //region Photo Picker
    private fun startPhotoPicker(options: ImagePicker) {
        try {
            // A missing type becomes 0, i.e. Base64 results.
            imagePickerType = options.type ?: 0

            // galleryFolder is matched by GalleryFolderType ordinal: 1 gives Pictures, 2
            // Downloads, and null, 0 or any other number gives DCIM.
            val initUri = Uri.parse("${DEFAULT_CONTENT_URI_STR}${
                when (options.galleryFolder ?: GalleryFolderType.DCIM.ordinal) {
                    GalleryFolderType.PICTURES.ordinal -> Environment.DIRECTORY_PICTURES
                    GalleryFolderType.DOWNLOADS.ordinal -> Environment.DIRECTORY_DOWNLOADS
                    else -> Environment.DIRECTORY_DCIM
                }
            }")

            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "image/*"
                flags = Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION

                if (options.multiselect) action = "android.intent.action.MULTIPLE_PICK"

                if (resolveActivity(pluginActivity.packageManager) == null) {
                    action = Intent.ACTION_GET_CONTENT
                }

                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, options.multiselect)
                putExtra(DocumentsContract.EXTRA_INITIAL_URI, initUri)
            }

            pickerCallbackContext = callbackContext
            cyriViaCore.startActivityForResult(this, intent, PARAM_SAF_IMAGE_PICKER)
        } catch (e: Exception) {
            throw ContentsPluginException(CallbackStatus.UNKNOWN, message = e.toString())
        }
    }
    //endregion

    //region Activity Result
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // The picker's saved callback is carried as the context element, so callbackContext reads
        // inside the handlers reach the call that opened the picker. Other request codes are
        // ignored.
        val callbackContext = pickerCallbackContext
        when (requestCode) {
            PARAM_SAF_FILE_PICKER -> {
                (cyriViaScope + requestCallback.asContextElement(callbackContext)).launchSafety(
                    dispatcher = Dispatchers.IO,
                    block = {
                        handleFilePickerResult(resultCode, intent)
                    },
                    catch = {
                        handleException(it, callbackContext)
                    }
                )
            }
            PARAM_SAF_IMAGE_PICKER -> {
                (cyriViaScope + requestCallback.asContextElement(callbackContext)).launchSafety(
                    dispatcher = Dispatchers.IO,
                    block = {
                        handleImagePickerResult(resultCode, intent)
                    },
                    catch = {
                        handleException(it, callbackContext)
                    }
                )
            }
        }
    }

    /**
     * A single pick arrives in data and multiple picks in clipData; if both are set, the
     * callback's success is called twice. An empty clipData yields an empty array.
     */
    internal suspend fun defaultPhotoPickerResult(intent: Intent) {
        intent.data?.let {
            if (imagePickerType == 0) {
                ImageUtils.makeBase64FromFileUri(pluginActivity, it).let { base64 ->
                    callbackContext?.success(JSONObject().put("image", base64))
                }
            } else {
                callbackContext?.success(JSONObject().put("image", it))
            }
        }

        intent.clipData?.let {
            val jsonArray = JSONArray()
            for (i in 0 until it.itemCount) {
                if (imagePickerType == 0) {
                    val uri = it.getItemAt(i).uri
                    ImageUtils.makeBase64FromFileUri(pluginActivity, uri).let { base64 ->
                        jsonArray.put(base64)
                    }
                } else {
                    jsonArray.put(it.getItemAt(i).uri)
                }
            }
            callbackContext?.success(jsonArray)
        }
    }
    //endregion

    //region Error Handling
    private fun handleException(cause: Throwable, callbackContext: CallbackContext? = this.callbackContext) {
        // The default argument goes through the getter, so inside a download or picker coroutine
        // errors go to the originating call. A null callback drops the error silently.
        when (cause) {
            is ContentsPluginException -> callbackContext?.error(cause.statusModel, cause.errorMessage())
            else -> {
                cause.printStackTrace()
                callbackContext?.error(CallbackStatus.UNKNOWN, cause.toString())
            }
        }
    }
    //endregion

    //region Inner Classes
    internal enum class GalleryFolderType {
        /**
         * Ordinals are the integers sent as galleryFolder, so reordering these entries changes
         * which folder each number opens.
         */
        DCIM, PICTURES, DOWNLOADS
    }

    /**
     * Of these fields, startFilePicker reads only multiselect.
     */
    internal data class FilePicker(
        @SerializedName("multiselect")
        val multiselect: Boolean = false,
        @SerializedName("extension")
        val extension: String = "",
        @SerializedName("start")
        val start: String? = "",
        @SerializedName("maxcount")
        val maxcount: Int = -1
    )

    /**
     * startPhotoPicker reads multiselect, type and galleryFolder.
     */
    internal data class ImagePicker(
        @SerializedName("multiselect")
        val multiselect: Boolean = false,
        @SerializedName("maxcount")
        val maxcount: Int = -1,
        @SerializedName("camera")
        val camera: Boolean = false,
        @SerializedName("cameraOptions")
        val cameraOption: String,
        @SerializedName("type")
        val type: Int?,
        @SerializedName("galleryFolder")
        val galleryFolder: Int?
    )

    /**
     * url is required. requestType picks GET or POST, and POST also needs fileName. progress turns
     * on the notification, and data becomes the POST body text.
     */
    data class FileDownload(
        @SerializedName("url")
        val url: String?,
        @SerializedName("location")
        val location: String?,
        @SerializedName("progress")
        val progress: Boolean = false,
        @SerializedName("open")
        val open: Boolean = false,
        @SerializedName("notify")
        val notify: Boolean = false,
        @SerializedName("requestType")
        val requestType: String? = FILE_DOWNLOAD_GET,
        @SerializedName("data")
        val data: JsonObject,
        @SerializedName("dataType")
        val dataType: String?,
        @SerializedName("fileName")
        val fileName: String?
    )
    //endregion
}
