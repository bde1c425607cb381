/*
 * Exposes the notebook kernel operations of NotebookService as HTTP routes under /api/notebook,
 * plus one WebSocket route that streams kernel events. Each handler resolves the open root folder
 * through pathProvider, so a request made while no folder is open fails with a 409
 * NotebookException before the service is called. Request bodies are read with receiveBody into
 * the client request types, and results go back through respondBody. The live route wraps the
 * service's event flow in EventFlow, so each event reaches the socket as one binary frame.
 */
package app.routes

import com.altatix.client.request.NotebookAddPackagesRequest
import com.altatix.client.request.NotebookKernelRequest
import com.altatix.client.request.NotebookRunRequest
import com.altatix.client.request.NotebookTableRequest
import com.altatix.client.request.NotebookWidgetRequest
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Path

class NotebookRoutes(
    private val service: NotebookService,
    /** Supplies the open root folder, or null when no folder is open. */
    private val pathProvider: () -> Path?,
) {
    /**
     * Runs on every request rather than once, so each handler sees whichever folder is open at
     * that moment; a null from the provider becomes the 409 error.
     */
    private fun resolvePath(): Path = pathProvider()
        ?: throw NotebookException(409, "Open a folder to run its notebooks.")

    fun registerRoutes(route: Route) {
        route.get("/api/notebook/kernel") {
            call.respondBody(service.kernelStatus(resolvePath(), call.request.queryParameters["path"].orEmpty()))
        }
        route.post("/api/notebook/kernel/run") {
            call.respondBody(service.runNotebook(resolvePath(), call.receiveBody(NotebookRunRequest::class.java)))
        }
        route.post("/api/notebook/kernel/interrupt") {
            val req = call.receiveBody(NotebookKernelRequest::class.java)
            service.interruptKernel(resolvePath(), req.path)
            // The interrupt's own result is not returned; the reply is a fresh kernel status for
            // the same path, read after the interrupt has been requested.
            call.respondBody(service.kernelStatus(resolvePath(), req.path))
        }
        route.post("/api/notebook/kernel/restart") {
            call.respondBody(service.restartKernel(resolvePath(), call.receiveBody(NotebookKernelRequest::class.java).path))
        }
        route.post("/api/notebook/kernel/shutdown") {
            call.respondBody(service.shutdownKernel(resolvePath(), call.receiveBody(NotebookKernelRequest::class.java).path))
        }
        route.post("/api/notebook/kernel/fix") {
            call.respondBody(service.fixKernel(resolvePath(), call.receiveBody(NotebookKernelRequest::class.java).path))
        }
        route.post("/api/notebook/kernel/add-packages") {
            val req = call.receiveBody(NotebookAddPackagesRequest::class.java)
            call.respondBody(service.addPackages(resolvePath(), req.path, req.packages))
        }
        route.post("/api/notebook/kernel/table") {
            call.respondBody(service.table(resolvePath(), call.receiveBody(NotebookTableRequest::class.java)))
        }
        route.get("/api/notebook/console") {
            call.respondBody(service.consoleOutput(resolvePath(), call.request.queryParameters["from"].orEmpty()))
        }
        route.post("/api/notebook/kernel/widget") {
            service.widget(resolvePath(), call.receiveBody(NotebookWidgetRequest::class.java))
            // The widget call's result is discarded, and a fixed {"ok": true} body confirms that
            // it completed without throwing.
            call.respondBody(mapOf("ok" to true))
        }
        // Streams the kernel's events for the notebook at the `path` query parameter over a WebSocket,
        // until the forwarding job ends.
        route.webSocketRoute("/api/notebook/kernel/live", groupOutbox) {
            // A missing path parameter becomes an empty string rather than null before it reaches
            // service.events.
            val kernelPath = call.request.queryParameters["path"].orEmpty()
            collectFlow(EventFlow(service.events(resolvePath(), kernelPath)))
            awaitCollect()
        }
    }

    private companion object {
        /**
         * A single policy object in a private companion, reused by every live route this class
         * installs: 4096 frames and 64 * 1024 * 1024 = 67,108,864 bytes, with overflow set to
         * CLOSE.
         */
        val groupOutbox = OutboxPolicy(maxFrames = 4096, maxBytes = 64L * 1024 * 1024, overflow = Overflow.CLOSE)
    }
}
