/*
 * Exposes two POST endpoints that stream live profiling updates for a run. The first profiles a
 * process already running in a run, after checking it against the run's current stats. The second
 * starts a Python sampler session and launches the configuration with the environment that session
 * returns. Both go through runProfiledWork, which registers the work with the tracker and starts
 * the session. It then polls the session once a second, sending "profile" events, and stops the
 * session when it finishes.
 */
package app.routes

import com.altatix.client.response.TraceSessionResponse
import com.altatix.notification.Link
import com.altatix.notification.Work
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class RunnerProfileRoutes(
    private val runService: RunClient,
    private val sessionService: TraceSessionService,
    private val workTracker: ProgressTracker,
) {
    fun installRoutes(route: Route) {
        route.post("/api/runner/runs/{id}/profile/{pid}") {
            val run = runService.fetchRun(call.parameters["id"].orEmpty())
            val stats = runService.watchRunStats(run.id).value
            val pid = call.parameters["pid"]?.toLongOrNull()
            val startedAt = call.request.queryParameters["startedAt"]?.toLongOrNull()
            val usage =
                stats.processes.firstOrNull {
                    // Both pid and start time must match, so a later process that reuses the same
                    // pid is not picked.
                    pid != null && it.pid == pid && startedAt != null && it.startedAt == startedAt
                }
            // An ended run, an unmatched process or a missing startedAt answers 409 before any
            // stream is opened.
            if (stats.ended || usage == null || startedAt == null) {
                throw HttpStatusException(409, "That process is no longer available for this run.")
            }
            stream(call) { sink ->
                runProfiledWork(
                    sink = sink,
                    work = Work("runner-profile", "Profile ${usage.name}", run.root, Link("run/${run.id}")),
                    start = { sessionService.startProfile(usage.pid, startedAt) },
                    onSession = { run.id },
                )
            }
        }

        route.post("/api/runner/configurations/{id}/python-profile") {
            val configId = call.parameters["id"].orEmpty()
            stream(call) { sink ->
                runProfiledWork(
                    sink = sink,
                    work = Work("runner-profile", "Python profile"),
                    start = { sessionService.startSession("python-sampler") },
                    onSession = { session ->
                        val launch = session.launch ?: throw TracerException(502, "The Python sampler could not prepare its environment.")
                        val env = launch.env ?: throw TracerException(502, "The Python sampler could not prepare its environment.")
                        runService.launchRun(configId, env).id
                    },
                )
            }
        }
    }

    private suspend fun runProfiledWork(
        sink: EventSink,
        work: Work,
        start: suspend () -> TraceSessionResponse,
        onSession: suspend (TraceSessionResponse) -> String,
    ) {
        try {
            val handle = workTracker.begin(work)
            try {
                // Starting under NonCancellable lets a session being created finish, so it is
                // assigned and later stopped even if the request is cancelled meanwhile.
                val session = withContext(NonCancellable) { start() }
                try {
                    val runId = onSession(session)
                    val statsFlow = runService.watchRunStats(runId)
                    while (true) {
                        val response = sessionService.fetchSession(session.id, "all")
                        sink.send("profile", mapOf("runId" to runId, "samples" to response.samples, "note" to response.note, "functions" to response.functions.take(8), "reason" to response.reason))
                        // Polling ends when the tracer reports "ended" or the run's stats show the
                        // run ended; the cancellable delay also lets client cancellation exit
                        // here.
                        if (response.state == "ended" || statsFlow.value.ended) break
                        delay(1_000)
                    }
                } finally {
                    // Stopping runs under NonCancellable so the stop request is still sent while
                    // the coroutine is being cancelled.
                    withContext(NonCancellable) { sessionService.stopSession(session.id) }
                }
                handle.complete("")
            } catch (e: CancellationException) {
                handle.cancel()
                throw e
            } catch (e: InterruptedException) {
                handle.cancel()
                throw e
            } catch (e: Throwable) {
                handle.fail(ErrorFormatter.format(e))
                throw e
            }
        } catch (e: TracerException) {
            sink.send("error", mapOf("error" to e.message))
        } catch (e: HttpStatusException) {
            sink.send("error", mapOf("error" to e.message))
        }
    }
}
