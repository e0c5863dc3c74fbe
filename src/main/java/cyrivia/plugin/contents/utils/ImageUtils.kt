/*
 * Turns an image URI into a JPEG data URI string, re-encoding the picture at quality 50 on the IO
 * dispatcher, then Base64-encoding it on Default.
 */
package cyrivia.plugin.contents.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

object ImageUtils {
    suspend fun makeBase64FromFileUri(ctx: Context, uri: Uri): String {
        // use Dispatcher.IO
        val imageByteArray = withContext(Dispatchers.IO) {
            val inputStream =
                async(Dispatchers.IO) { ctx.contentResolver.openInputStream(uri) }.await()
            // If the stream is null or decoding fails, the bitmap is null, compress is skipped and
            // the array stays empty.
            val bitmap = inputStream?.use { BitmapFactory.decodeStream(it) }
            val stream = ByteArrayOutputStream()
            // Quality 50 trades detail for fewer bytes and a shorter Base64 string.
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 50, stream)
            stream.toByteArray()
        }


        // use Dispatcher.Default
        val encodedStr = withContext(Dispatchers.Default) {
            // NO_WRAP keeps the encoded text free of line breaks inside the data URI.
            Base64.encodeToString(
                imageByteArray,
                Base64.NO_WRAP
            )
        }
        // The bytes are JPEG whatever the picked file's type, so the prefix says so.
        return "data:image/jpeg;base64, ${encodedStr.trim()}"
    }
}
