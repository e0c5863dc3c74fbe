package cyrivia.plugin.contents

import android.content.ContentResolver
import android.net.Uri
import okhttp3.ResponseBody
import org.apache.commons.io.IOUtils
import retrofit2.Response

/**
 * Buffers the whole body in memory; throws if the body is null.
 */
fun writeDownloadFile(resolver: ContentResolver, destFileUri: Uri, response: Response<ResponseBody>) {
  // "rwt" truncates any existing content before writing
  resolver.openOutputStream(destFileUri, "rwt").use { output ->
    IOUtils.write(response.body()!!.bytes(), output)
  }
}
