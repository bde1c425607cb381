/*
 * The handle is opened before the block runs and closed once, by cancel, failed or finished,
 * depending on how the block exits.
 */
package app.routes

import com.altatix.notification.Link
import com.altatix.notification.Work

import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.RoutingContext

import java.util.concurrent.CancellationException

/**
 * Runs [block] for the route's call as tracked work, marking its handle as finished,
 * cancelled or failed.
 */
internal class WorkRunner(
    private val routes: RunnerRoutes,
    private val workGroup: String,
    private val workName: String,
    private val block: suspend ApplicationCall.() -> Unit,
) {
    suspend operator fun RoutingContext.invoke() {
        val queue = routes.settings
        // A null working folder becomes a null string in the work unit.
        val workingFolder = routes.folderProvider()
        val workUnit =
            Work(
                workGroup,
                workName,
                workingFolder?.toString(),
                Link("run"),
            )

        val handle: Handle = queue.begin(workUnit)
        try {
            call.block()
        } catch (error: CancellationException) {
            handle.cancel()
            throw error
        } catch (error: java.lang.InterruptedException) {
            handle.cancel()
            throw error
        } catch (error: Throwable) {
            handle.failed(ErrorFormatter.format(error))
            throw error
        }
        // This line is reached only when the block returns normally.
        handle.finished("")
    }
}
