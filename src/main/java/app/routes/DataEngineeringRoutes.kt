/*
 * Exposes data-engineering operations over HTTP by mapping GET and POST paths onto
 * DataEngineeringService calls. The two lineage GET endpoints build a LineageRequest from query
 * parameters, while every POST endpoint decodes its body into a typed request through
 * ResponseWriter.receive under a size cap. Results go back through ResponseWriter.respond, or as
 * UTF-8 HTML for the page and visualize endpoints. Nothing is served until registerRoutes is
 * called on a Route.
 */
package app.routes

import com.altatix.dataengineering.ChartRequest
import com.altatix.dataengineering.DescribeRequest
import com.altatix.dataengineering.ImpactRequest
import com.altatix.dataengineering.LineageRequest
import com.altatix.dataengineering.ReadRequest
import com.altatix.dataengineering.VisualizeRequest
import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.lineage.Direction
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/** HTTP routes for data-engineering connectors, lineage, impact, reads and charts. */
class DataEngineeringRoutes(private val service: DataEngineeringService) {

    /**
     * Blank parameters become null for focus and direction, and depth falls back to 2 when it is
     * missing or not an integer ("abc" gives 2, "5" gives 5). Tests is true only for the exact
     * lowercase "true", so "TRUE" gives false.
     */
    private fun parseLineageRequest(call: ApplicationCall): LineageRequest {
        return LineageRequest(
            focus = ResponseWriter.queryParam(call, "focus").takeIf { it.isNotBlank() },
            direction = Direction.of(ResponseWriter.queryParam(call, "direction").takeIf { it.isNotBlank() }),
            depth = ResponseWriter.queryParam(call, "depth").toIntOrNull() ?: 2,
            tests = ResponseWriter.queryParam(call, "tests") == "true",
        )
    }

    /**
     * Encoding to UTF-8 by hand keeps the bytes in line with the charset declared in the content
     * type.
     */
    private suspend fun ApplicationCall.respondHtml(html: String) {
        val bytes = html.toByteArray(Charsets.UTF_8)
        respondBytes(bytes, ContentType.parse("text/html; charset=utf-8"))
    }

    fun registerRoutes(route: Route) {
        route.get("/api/data-engineering/connectors") { ResponseWriter.respond(call, service.connectors()) }
        // The JSON and HTML lineage endpoints share parseLineageRequest, so both accept the same
        // query parameters and defaults.
        route.get("/api/data-engineering/lineage") {
            ResponseWriter.respond(call, service.lineage(parseLineageRequest(call)))
        }
        route.get("/api/data-engineering/lineage/page") { call.respondHtml(service.lineagePage(parseLineageRequest(call))) }
        route.post("/api/data-engineering/impact") {
            // Non-chart bodies are capped at 256_000, the limit passed to ResponseWriter.receive.
            ResponseWriter.respond(call, service.impact(ResponseWriter.receive(call, ImpactRequest::class.java, 256_000)))
        }
        route.post("/api/data-engineering/relations") {
            ResponseWriter.respond(call, service.relations(ResponseWriter.receive(call, Binding::class.java, 256_000)))
        }
        route.post("/api/data-engineering/describe") {
            ResponseWriter.respond(call, service.describe(ResponseWriter.receive(call, DescribeRequest::class.java, 256_000)))
        }
        route.post("/api/data-engineering/prepare") {
            ResponseWriter.respond(call, service.prepare(ResponseWriter.receive(call, ReadRequest::class.java, 256_000)))
        }
        // Prepare and run take the same ReadRequest body and differ only in which service method
        // handles it.
        route.post("/api/data-engineering/run") {
            ResponseWriter.respond(call, service.run(ResponseWriter.receive(call, ReadRequest::class.java, 256_000)))
        }
        // chart requests accept larger bodies than the other endpoints.
        route.post("/api/data-engineering/chart/check") {
            // Here the cap is 16_000_000, which is 62.5 times the 256_000 used elsewhere.
            ResponseWriter.respond(call, service.chartCheck(ResponseWriter.receive(call, ChartRequest::class.java, 16_000_000)))
        }
        route.post("/api/data-engineering/chart/page") {
            call.respondHtml(service.chartPage(ResponseWriter.receive(call, ChartRequest::class.java, 16_000_000)))
        }
        // This endpoint returns HTML like the chart page but keeps the smaller 256_000 cap.
        route.post("/api/data-engineering/visualize") {
            call.respondHtml(service.visualize(ResponseWriter.receive(call, VisualizeRequest::class.java, 256_000)))
        }
    }
}
