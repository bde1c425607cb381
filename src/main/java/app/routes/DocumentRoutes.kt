/*
 * Maps three HTTP endpoints onto the injected storage and processor: a GET loads a file named by
 * the "path" parameter, and two POSTs receive a MediaAttachment body for preview or parse,
 * responding with the result.
 */
package app.routes

import com.altatix.client.request.MediaAttachment
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class DocumentRoutes(
    private val processor: DocumentProcessor,
    private val storage: DocumentStorage
) {

    fun registerRoutes(route: Route) {
        with(route) {
            get("/api/document/file") {
                val file = storage.loadFile(call.parameter("path"))
                call.respond(file)
            }

            post("/api/document/preview") {
                // The parse route passes the same 42,000,000 limit, so change both together to
                // keep the two routes consistent.
                val attachment = call.receive(MediaAttachment::class.java, limit = 42_000_000)
                val response = processor.previewDocument(attachment)
                call.respond(response)
            }

            post("/api/document/parse") {
                val attachment = call.receive(MediaAttachment::class.java, limit = 42_000_000)
                val response = processor.parseDocument(attachment)
                call.respond(response)
            }
        }
    }
}
