/*
 * Runs the fileDownload action of ContentsPlugin against a MockWebServer under Robolectric, with
 * Host in the host app's place. Each test starts the server, points serverUrl at it and builds a
 * fresh Host. A test queues replies, calls the plug-in, waits through Host.await, then checks the
 * callback, the saved file, the request the server got, and the notifications, toasts and started
 * activities left behind.
 */
package cyrivia.plugin.contents

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import example.Host
import inswave.cyrivia.config.CyriViaConfig
import inswave.cyrivia.view.core.CallbackStatus
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FileDownloadTest {
    private val server = MockWebServer()
    private lateinit var host: Host

    @Before
    fun setUp() {
        server.start()
        CyriViaConfig.serverUrl = server.url("/").toString()
        host = Host()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun download(args: String): Host.Callback? {
        host.plugin.execute("fileDownload", args, host.callback)
        return host.await()
    }

    /**
     * Where the Downloads provider keeps the file of each row it inserted.
     */
    private fun saved(name: String) = File(host.downloads.folder, name)

    @Test
    fun getSavesTheReplyUnderItsContentDispositionName() {
        // No fileName in the args, so the saved name must come from Content-Disposition.
        server.enqueue(MockResponse().setHeader("Content-Disposition", "attachment; filename=\"report.pdf\"").setBody("pdf bytes"))

        // The query checks that sig=a=b splits on its first '=' only and that a bare flag arrives
        // with an empty value.
        val result = download("""{"url":"${server.url("/files/get?lang=ko&sig=a=b&flag")}","requestType":"get"}""")

        assertEquals(Host.Callback(null, null), result)
        assertEquals("pdf bytes", saved("report.pdf").readText())
        val request = server.takeRequest()
        assertEquals("GET", request.method)
        assertEquals("/files/get", request.requestUrl.encodedPath())
        assertEquals(mapOf("lang" to "ko", "sig" to "a=b", "flag" to ""),
            request.requestUrl.queryParameterNames().associateWith { request.requestUrl.queryParameter(it) })
        assertEquals("Android", request.getHeader("cyrivia-os"))
        // Common headers; phone follows from the device's smallest width being under 600 dp.
        assertEquals("phone", request.getHeader("cyrivia-devicetype"))
    }

    @Test
    fun postSendsTheDataAsTextAndSavesUnderFileName() {
        server.enqueue(MockResponse().setBody("id,name\n7,seven\n"))

        // A relative url goes to serverUrl; with no Content-Disposition the name comes from
        // fileName.
        val result = download("""{"url":"/export","requestType":"post","fileName":"out.csv","data":{"id":7}}""")

        assertEquals(Host.Callback(null, null), result)
        assertEquals("id,name\n7,seven\n", saved("out.csv").readText())
        val request = server.takeRequest()
        assertEquals("POST /export HTTP/1.1", request.requestLine)
        // The data object is sent as its JSON text.
        assertEquals("""{"id":7}""", request.body.readUtf8())
    }

    @Test
    fun aCallWhileADownloadRunsLeavesItsReplyToItsOwnCaller() {
        server.enqueue(MockResponse().setBody("pdf"))
        val other = mutableListOf<Host.Callback>()

        host.plugin.execute("fileDownload", """{"url":"/files/a.pdf","requestType":"get"}""", host.callback)
        // Sent while the first download still runs: its missing url is reported to its own
        // callback only.
        host.plugin.execute("fileDownload", """{"requestType":"get"}""", host.callbackInto(other))

        assertEquals(Host.Callback(null, null), host.await())
        assertEquals(listOf(CallbackStatus.INVALID_PARAM.statusModel), other.map { it.status })
    }

    @Test
    fun relativeGetGoesToServerUrlAndOverwritesANameDownloadsHolds() {
        server.enqueue(MockResponse().setBody("first, longer"))
        // The second body is shorter: a write without truncation would leave "second longer" in
        // the file.
        server.enqueue(MockResponse().setBody("second"))

        download("""{"url":"/files/a.txt","requestType":"get"}""")
        // Cleared so the second await waits for the second download's callback.
        host.callbacks.clear()
        download("""{"url":"/files/a.txt","requestType":"get"}""")

        assertEquals("/files/a.txt", server.takeRequest().path)
        assertEquals("second", saved("a.txt").readText())
        // One row after two saves under the same name: the second reuses the row.
        val rows = host.activity.contentResolver.query(MediaStore.Downloads.getContentUri("external"), null, null, null, null)!!
        assertEquals(1, rows.count)
    }

    @Test
    fun optionsShowProgressThenToastAndOpenTheFile() {
        // Delaying the headers keeps the download running while the progress notification is
        // checked.
        server.enqueue(MockResponse().setBody("pdf").setHeadersDelay(300, TimeUnit.MILLISECONDS))
        val notifications = shadowOf(host.notifications)

        host.plugin.execute("fileDownload", """{"url":"/files/report.pdf","requestType":"get","fileName":"report.pdf","progress":true,"notify":true,"open":true}""", host.callback)
        // Runs the call up to its network wait, which is enough for the progress notification to
        // be posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Downloading", notifications.allNotifications.single().extras.getString("android.title"))
        host.await()

        // After completion the progress notification is gone, notify has shown a toast and open
        // has started a viewer with the file's MIME type.
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals("report.pdf downloaded", ShadowToast.getTextOfLatestToast())
        val viewer = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("application/pdf", viewer.type)
    }

    @Test
    fun legacyStorageWritesAFileAndOpensItThroughTheFileProvider() {
        // With legacy storage the file goes to the app's external Download folder and opens
        // through a FileProvider content uri.
        ShadowEnvironment.setIsExternalStorageLegacy(true)
        server.enqueue(MockResponse().setBody("notes"))

        download("""{"url":"/files/notes.txt","requestType":"get","open":true}""")

        assertEquals("notes", File(host.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "notes.txt").readText())
        val viewer = shadowOf(host.activity).nextStartedActivity
        assertEquals("content://cyrivia.plugin.contents.provider/downloads/notes.txt", viewer.data.toString())
        assertEquals("text/plain", viewer.type)

        host.callbacks.clear()
        // A directory already holds the name, so writing the file fails and UNKNOWN is reported.
        File(host.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "taken").mkdirs()
        server.enqueue(MockResponse().setBody("x"))
        download("""{"url":"/files/taken","requestType":"get"}""")
        assertEquals(listOf(CallbackStatus.UNKNOWN.statusModel), host.callbacks.map { it.status })
    }

    @Test
    fun badArgumentsAreReportedWithTheirStatus() {
        // The error code of one call; !! fails the test on a success or on no callback.
        fun code(args: String) = download(args)!!.status!!.code.also { host.callbacks.clear() }

        assertEquals(CallbackStatus.INVALID_PARAM.statusModel.code, code("""{"requestType":"get"}"""))
        assertEquals(CallbackStatus.INVALID_PARAM_TYPE.statusModel.code, code("""{"url":"/a"}"""))
        assertEquals(CallbackStatus.INVALID_PARAM.statusModel.code, code("""{"url":"/a","requestType":"post"}"""))
        assertEquals(CallbackStatus.JSON_PARSING_FAILED.statusModel.code, code("""{"url":"""))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun serverFailuresAreReportedAndRemoveTheProgressNotification() {
        val notifications = shadowOf(host.notifications)
        // progress and data are set so both request types pass the argument checks and show a
        // progress notification.
        fun failure(requestType: String): Host.Callback =
            download("""{"url":"/missing","requestType":"$requestType","fileName":"m","progress":true,"data":{}}""")!!.also { host.callbacks.clear() }

        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setResponseCode(404))
        for (requestType in listOf("get", "post")) {
            val notFound = failure(requestType)
            assertEquals(CallbackStatus.NETWORK_RESPONSE_ERROR.statusModel, notFound.status)
            assertTrue(notFound.value.toString().contains("code = 404"))
        }
        // With the server down the connection fails, which is reported as a download error of the
        // request type instead of a response error.
        server.shutdown()
        assertEquals(ContentsPluginError.FILE_GET_DOWNLOAD_ERROR.statusModel, failure("get").status)
        assertEquals(ContentsPluginError.FILE_POST_DOWNLOAD_ERROR.statusModel, failure("post").status)
        // Failures leave no progress notification and no file named m.
        assertTrue(notifications.allNotifications.isEmpty())
        assertFalse(saved("m").exists())
    }
}
