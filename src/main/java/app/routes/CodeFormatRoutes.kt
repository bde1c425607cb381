/*
 * Wires formatting endpoints onto a Ktor Route. The format POST deserializes a FormatRequest and
 * returns the formatter's result, while the settings GET and POST read or replace stored settings
 * through the settings service. Both POSTs pass a target class and a per-route number to
 * ResponseWriter.receive.
 */
package app.routes

import com.altatix.client.request.FormatRequest
import com.altatix.client.request.FormatterSettings
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

class CodeFormatRoutes(
    private val formatter: CodeFormatter,
    private val settings: FormatterSettingsService
) {
    fun installRoutes(route: Route) {
        route.post("/api/code/format") {
            val payload = ResponseWriter.receive(call, FormatRequest::class.java, 2000000)
            ResponseWriter.respond(call, formatter.format(payload))
        }
        route.get("/api/code/format/settings") {
            ResponseWriter.respond(call, settings.loadSettings())
        }
        // Shares its path with the GET above, and Ktor tells the two apart by HTTP method.
        route.post("/api/code/format/settings") {
            val payload = ResponseWriter.receive(call, FormatterSettings::class.java, 64000)
            ResponseWriter.respond(call, settings.saveSettings(payload))
        }
    }
}
