/*
 * Copies a Retrofit response body into the given content URI, reading all bytes into memory first.
 */
package cyrivia.plugin.contents

import android.content.ContentResolver
import android.net.Uri
import okhttp3.ResponseBody
import org.apache.commons.io.IOUtils
import retrofit2.Response

fun writeDownloadFileOrNull(resolver: ContentResolver, destFileUri: Uri, response: Response<ResponseBody>) {
  // If the resolver returns no stream, the write is silently skipped.
  resolver.openOutputStream(destFileUri)?.use { output ->
    IOUtils.write(response.body()!!.bytes(), output)
  }
}
