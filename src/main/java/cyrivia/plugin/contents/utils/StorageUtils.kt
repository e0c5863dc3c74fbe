/*
 * Works out where a download is saved, writes the response body there, and builds an intent that
 * lets another app open the file. getLegacyFile picks a folder and a name, then creates any
 * missing parent folders. writeDownloadFile fills the file on the IO dispatcher. getUriForFile and
 * getViewIntent then expose the file, with its MIME type taken from the extension.
 */
package cyrivia.plugin.contents.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import cyrivia.plugin.contents.ContentsPluginException
import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackStatus
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Headers
import okhttp3.ResponseBody
import org.apache.commons.io.IOUtils

object StorageUtils {
  fun getViewIntent(fileName: String?, destFile: File?, destFileUri: Uri?): Intent {
    val myMime = MimeTypeMap.getSingleton()
    // The type comes from fileName only when destFile is null; otherwise it comes from the file's
    // own path.
    val mimeType = if(null == destFile)
    {
      myMime.getMimeTypeFromExtension(fileExt(fileName!!))
    }
    else
    {
      myMime.getMimeTypeFromExtension(fileExt(destFile.absolutePath))
    }

    val intent = Intent(Intent.ACTION_VIEW)

    // From Android N on, the caller's content URI and a read grant are used, since file URIs can't
    // be handed to other apps there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      intent.setDataAndType(destFileUri, mimeType)
      intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    } else {
      intent.setDataAndType(Uri.fromFile(destFile), mimeType)
    }

    return intent
  }

  private fun fileExt(path: String): String? {
    var url = path
    if (url.indexOf("?") > -1) {
      url = url.substring(0, url.indexOf("?"))
    }
    return if (url.lastIndexOf(".") == -1) {
      null
    } else {
      var ext = url.substring(url.lastIndexOf(".") + 1)
      if (ext.indexOf("%") > -1) {
        ext = ext.substring(0, ext.indexOf("%"))
      }
      if (ext.indexOf("/") > -1) {
        ext = ext.substring(0, ext.indexOf("/"))
      }
      ext.lowercase(Locale.ROOT)
    }
  }

  suspend fun writeDownloadFile(destFile: File?, responseBody: ResponseBody, callbackContext: CallbackContext?): Job {
    return withContext(Dispatchers.IO) {
      // withContext waits for this child before returning, so the returned Job has already
      // finished and any exception thrown inside reaches the caller.
      launch(Dispatchers.IO) {
        var fos: FileOutputStream? = null
        try {
          fos = FileOutputStream(destFile!!)
          // bytes() reads the whole body into memory before writing it.
          IOUtils.write(responseBody.bytes(), fos)
        } catch (ie: IOException) {
          // Thrown, not reported here, so the download ends with this error and not with success.
          throw ContentsPluginException(
              CallbackStatus.EXCEPTION,
              message = ie.localizedMessage
          )
        } catch (fe: FileNotFoundException) {
          throw ContentsPluginException(
              CallbackStatus.EXCEPTION,
              message = fe.localizedMessage
          )
        } finally {
          // The stream is closed whether the write succeeds or fails.
          fos?.close()
        }
      }
    }
  }

  fun getUriForFile(ctx:Context, destFile: File) : Uri {
    return FileProvider.getUriForFile(
        ctx,
        "${ctx.applicationContext?.packageName}.provider",
        destFile
    )
  }

  fun getLegacyFile(
    ctx: Context,
    headers: Headers,
    requestUrl: String,
    fileName: String?,
    location: String?
  ): File {
    val destFile = if (fileName == null) {
      getLegacyFile(ctx, headers, requestUrl, location)
    } else {
      getLegacyFile(ctx, fileName, location)
    }

    // Missing folders, such as a new location under external storage, are created before anything
    // is written.
    if (!destFile.parentFile?.exists()!!) {
      destFile.parentFile?.mkdirs()
    }

    return destFile
  }

  private fun getLegacyFile(ctx:Context, headers:Headers, requestUrl: String, location: String?) : File{
    // add download location
    val parentDir =
      location?.let { "${Environment.getExternalStorageDirectory().absolutePath}/$it/" }
        ?: "${ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}/"

    val fileName = try {
      val headerInfo = headers["Content-Disposition"]?.split(";")
      // Parse actual fileName from response message
      val headerFileName = headerInfo!!.first { it.trim().startsWith("filename=") }.trim().removePrefix("filename=")
        .removePrefix("\"").removeSuffix("\"")
      // Taking only the name drops directory parts, so "../x.pdf" becomes "x.pdf"; a blank name,
      // "." or ".." falls back to the URL.
      File(headerFileName).name.takeIf { it.isNotBlank() && it != "." && it != ".." } ?: File(requestUrl).name
    } catch (e: Exception) {
      // Only the last path segment of the request URL names the file.
      File(requestUrl).name
    }

    return File("$parentDir$fileName")
  }

  /**
   * The caller's name is joined to the folder exactly as given.
   */
  private fun getLegacyFile(ctx:Context, fileName: String, location: String?) : File {
    return location?.let { File("${Environment.getExternalStorageDirectory().absolutePath}/$it/$fileName") }
      ?: File("${ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}/$fileName")
  }
}
