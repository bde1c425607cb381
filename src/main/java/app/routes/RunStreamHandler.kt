/*
 * Streams a run over a WebSocket: a start event carrying the run's end value, then output pages
 * from the requested offset, then an end event and a normal close.
 */
package app.routes

import io.ktor.http.Parameters
import io.ktor.websocket.CloseReason

internal class RunStreamHandler(
    private val runIdOf: Parameters.() -> String,
    private val routes: RunnerRoutes,
) {
    suspend operator fun WebSocketSession.invoke() {
        val runId = call.parameters.runIdOf()
        // A missing or non-numeric after parameter makes the stream start from 0.
        val after = call.request.queryParameters["after"]?.toLongOrNull() ?: 0L

        val end =
            try {
                routes.service.fetchStats(runId).end
            } catch (_: HttpStatusException) {
                send(routes.emit("gone"))
                close(CloseReason.Codes.NORMAL, "That run is gone.")
                return
            }

        send(routes.emit("start", "end" to end))

        val job = collectIn(OutputFlow(routes.service.outputs(runId = runId, after = after), routes))

        job.join()
        send(routes.emit("end"))
        close(CloseReason.Codes.NORMAL, "The run ended.")
    }
}
