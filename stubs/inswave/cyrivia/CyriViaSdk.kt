// Stand-in for the host SDK, which can't be had here: only the members the plug-in calls.
package inswave.cyrivia

import okhttp3.OkHttpClient

object CyriViaSdk {
    /** A setting of the host: in offline mode the plug-in adds no common headers. */
    var offlineMode = false

    val options = Options()

    fun isOfflineMode(): Boolean = offlineMode

    class Options {
        /** The host's own OkHttp builder, or null for the plug-in's default one. */
        var okHttpClientBuilder: OkHttpClient.Builder? = null
    }
}
