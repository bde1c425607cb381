/*
 * Reads a workspace file as UTF-8 text, turning any failure into null.
 */
package app.routes

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun AppServer.readFileText(path: String): String? {
    return try {
        workspaceManager.readFile(path).toString(Charsets.UTF_8)
    } catch (cancel: CancellationException) {
        // Rethrows when this coroutine itself was cancelled
        currentCoroutineContext().ensureActive()
        // A cancellation that does not come from this coroutine being cancelled also yields null.
        null
    } catch (_: Throwable) {
        null
    }
}
