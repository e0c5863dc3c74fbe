// The start: plays the host app's part for one action of ContentsPlugin under Robolectric, the
// Android host here. README.md gives the command; the test command does not run it.
//   -Daction=fileDownload|filePick|imagePick  -Dargs='{...}'  -DserverUrl=http://127.0.0.1:8000/
//   -Duris=uri1,uri2  the picker's answer (none: the picker is cancelled)
package example

import android.app.Activity
import android.app.Notification
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Environment
import inswave.cyrivia.config.CyriViaConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostExample {
    @Test
    fun run() {
        // Only when given; relative urls in args then go to this server.
        System.getProperty("serverUrl")?.let { CyriViaConfig.serverUrl = it }
        val uris = System.getProperty("uris").orEmpty().split(',').filter { it.isNotBlank() }.map(Uri::parse)
        val host = Host()
        val activity = host.activity
        host.plugin.execute(System.getProperty("action", "filePick"), System.getProperty("args", "{}"), host.callback)

        // Skipped when the action started no Activity for result.
        shadowOf(activity).nextStartedActivityForResult?.let { started ->
            println("started for result (request ${started.requestCode}): ${started.intent} extras=${started.intent.extras}")
            val answer = Intent().apply {
                // One uri goes into data; several go into ClipData, where the first makes it and
                // the rest are added, so a,b,c gives three items.
                if (uris.size == 1) data = uris[0]
                if (uris.size > 1) clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            }
            // No uris means RESULT_CANCELED with no Intent.
            val resultCode = if (uris.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK
            host.plugin.onActivityResult(started.requestCode, resultCode, answer.takeIf { uris.isNotEmpty() })
        }
        host.await() ?: println("callback: none within 30 s")

        shadowOf(host.notifications).allNotifications.forEach {
            // EXTRA_TITLE and EXTRA_TEXT come from the notification's extras; a missing one prints
            // null.
            println("notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} - ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        if (ShadowToast.shownToastCount() > 0) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        // Drains the started activities, such as a viewer from the open option; generateSequence
        // ends at the first null.
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("activity started: $it") }
        // The provider's public Download folder and the app's own external Download folder; a null
        // folder or listing adds nothing.
        listOfNotNull(host.downloads.folder, activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS))
            .flatMap { it.listFiles().orEmpty().toList() }
            .forEach { println("file saved: ${it.name} (${it.length()} bytes) in ${it.parent}") }
    }
}
