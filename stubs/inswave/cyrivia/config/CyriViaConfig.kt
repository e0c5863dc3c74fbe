// Stand-in for the host SDK, which can't be had here: only the members the plug-in calls.
package inswave.cyrivia.config

object CyriViaConfig {
    /** A setting of the host: the server that relative urls go to. */
    var serverUrl: String = "http://localhost:8080/"
}
