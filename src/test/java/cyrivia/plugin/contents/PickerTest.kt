/*
 * Checks how ContentsPlugin's filePick and imagePick actions start a picker and turn its answer
 * into a callback. The tests play the host: they take the intent started for result from the
 * Activity's shadow, pass its request code, a result code and an answer Intent to
 * onActivityResult, then wait through Host.await. Each test instance builds its own Host, so
 * Activity and plug-in start fresh.
 */
package cyrivia.plugin.contents

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Base64
import example.Host
import inswave.cyrivia.view.core.CallbackStatus
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PickerTest {
    private val host = Host()
    private val first = Uri.parse("content://docs/1")
    private val second = Uri.parse("content://docs/2")

    /** Starts the action, then answers the picker it started, as the host does. */
    private fun pick(action: String, args: String, resultCode: Int, answer: Intent?): Host.Callback? {
        // Cleared so await returns this call's callback, not an earlier one.
        host.callbacks.clear()
        host.plugin.execute(action, args, host.callback)
        // The request code is read back so the result matches the plug-in's pending request.
        val started = shadowOf(host.activity).nextStartedActivityForResult
        host.plugin.onActivityResult(started.requestCode, resultCode, answer)
        return host.await()
    }

    private fun clip(vararg uris: Uri) = Intent().apply {
        // The first uri makes the ClipData and the rest are added, so clip(a, b) holds two items.
        clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    }

    @Test
    fun filePickReturnsThePickedUri() {
        host.plugin.execute("filePick", "{}", host.callback)
        val started = shadowOf(host.activity).nextStartedActivityForResult
        // A single, openable pick of any type, starting in Documents on primary storage.
        assertEquals("*/*", started.intent.type)
        assertFalse(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        assertTrue(started.intent.hasCategory(Intent.CATEGORY_OPENABLE))
        assertEquals("content://com.android.externalstorage.documents/document/primary:Documents",
            started.intent.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI).toString())

        val other = mutableListOf<Host.Callback>()
        // While the picker is pending, this call's error goes to its own callback and the picker's
        // answer still reaches host.callback.
        host.plugin.execute("fileDownload", "{}", host.callbackInto(other))
        host.plugin.onActivityResult(started.requestCode, Activity.RESULT_OK, Intent().setData(first))

        // One uri in data gives an object with fileUri.
        assertEquals(JSONObject().put("fileUri", first).toString(), host.await()!!.value.toString())
        assertEquals(listOf(CallbackStatus.INVALID_PARAM.statusModel), other.map { it.status })
    }

    @Test
    fun filePickBranches() {
        // With multiselect, ClipData gives an array of uri strings.
        assertEquals(JSONArray(listOf("$first", "$second")).toString(),
            pick("filePick", """{"multiselect":true}""", Activity.RESULT_OK, clip(first, second))!!.value.toString())
        val cancelled = pick("filePick", "{}", Activity.RESULT_CANCELED, null)!!
        assertEquals(ContentsPluginError.FILE_PICKER_CANCEL.statusModel, cancelled.status)
        assertEquals("File picker is canceled.", cancelled.value)
        // RESULT_OK with no Intent, or with one holding neither data nor ClipData, is a picker
        // error.
        assertEquals(ContentsPluginError.FILE_PICKER_ERROR.statusModel, pick("filePick", "{}", Activity.RESULT_OK, null)!!.status)
        assertEquals(ContentsPluginError.FILE_PICKER_ERROR.statusModel, pick("filePick", "{}", Activity.RESULT_OK, Intent())!!.status)
    }

    @Test
    fun imagePickReturnsTheImageAsABase64Jpeg() {
        val png = File(host.activity.cacheDir, "picked.png")
        // An 8x8 PNG handed over as a file uri; the result comes back as JPEG.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        val result = pick("imagePick", """{"type":0,"galleryFolder":1}""", Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))

        val image = (result!!.value as JSONObject).getString("image")
        // The prefix ends in a comma and a space, which the decode below splits on.
        assertTrue(image, image.startsWith("data:image/jpeg;base64, "))
        val jpeg = Base64.decode(image.substringAfter(", "), Base64.DEFAULT)
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
    }

    @Test
    fun imagePickBranches() {
        // Starts imagePick only to read its initial folder; the picker is left unanswered. 0, 1
        // and 2 map to DCIM, Pictures and Download.
        fun initialUri(galleryFolder: Int) = host.plugin.execute("imagePick", """{"galleryFolder":$galleryFolder}""", host.callback).let {
            shadowOf(host.activity).nextStartedActivityForResult.intent.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI).toString()
        }
        assertTrue(initialUri(0).endsWith(":DCIM"))
        assertTrue(initialUri(1).endsWith(":Pictures"))
        assertTrue(initialUri(2).endsWith(":Download"))

        val uris = JSONArray(listOf("$first", "$second")).toString()
        assertEquals(uris, pick("imagePick", """{"type":1,"multiselect":true}""", Activity.RESULT_OK, clip(first, second))!!.value.toString())
        // A MULTIPLE_PICK answer lists its uris under selectedItems and gives the same array
        // without multiselect.
        val multiplePick = Intent("android.intent.action.MULTIPLE_PICK")
        assertEquals(uris, pick("imagePick", """{"type":1}""", Activity.RESULT_OK,
            multiplePick.putParcelableArrayListExtra("selectedItems", arrayListOf(first, second)))!!.value.toString())
        // The same Intent with an empty selectedItems list, replacing the earlier one, reports
        // IMAGE_NOT_SELECTED.
        assertEquals(ContentsPluginError.IMAGE_NOT_SELECTED.statusModel, pick("imagePick", """{"type":1}""", Activity.RESULT_OK,
            multiplePick.putParcelableArrayListExtra("selectedItems", arrayListOf()))!!.status)
        assertEquals(ContentsPluginError.IMAGE_PICKER_CANCEL.statusModel, pick("imagePick", "{}", Activity.RESULT_CANCELED, null)!!.status)
    }
}
