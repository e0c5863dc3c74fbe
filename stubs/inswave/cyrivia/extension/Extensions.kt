// Stand-in for the host SDK, which can't be had here: only the members the plug-in calls.
package inswave.cyrivia.extension

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs block on dispatcher; every failure in it, a child coroutine's included, goes to catch.
 * The scope needs a SupervisorJob, as the plug-in's has, for the handler to be used.
 */
fun CoroutineScope.launchSafety(
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
    block: suspend CoroutineScope.() -> Unit,
    catch: (Throwable) -> Unit
): Job = launch(dispatcher + CoroutineExceptionHandler { _, throwable -> catch(throwable) }, block = block)

fun String.addPostfix(postfix: String): String = if (endsWith(postfix)) this else this + postfix
