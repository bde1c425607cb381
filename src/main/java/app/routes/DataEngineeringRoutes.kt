package app.routes

import com.altatix.dataengineering.ChartRequest
import com.altatix.dataengineering.DescribeRequest
import com.altatix.dataengineering.ImpactRequest
import com.altatix.dataengineering.LineageRequest
import com.altatix.dataengineering.ReadRequest
import com.altatix.dataengineering.VisualizeRequest
import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.lineage.Direction
import app.routes.ResponseWriter as ResponseSender
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/** HTTP routes for data-engineering connectors, lineage, impact, reads and charts. */
class DataEngineeringRoutes(private val service: DataEngineeringService) {

    /**
     * Blank "focus" and "direction" become null rather than empty strings. A missing or
     * non-numeric "depth" falls back to 2, and "tests" is on only for exactly "true". Both lineage
     * routes share this parser, so they accept the same query.
     */
    private fun parseLineageRequest(call: ApplicationCall): LineageRequest {
        return LineageRequest(
            focus = ResponseSender.queryParam(call, "focus").takeIf { it.isNotBlank() },
            direction = Direction.of(ResponseSender.queryParam(call, "direction").takeIf { it.isNotBlank() }),
            depth = ResponseSender.queryParam(call, "depth").toIntOrNull() ?: 2,
            tests = ResponseSender.queryParam(call, "tests") == "true",
        )
    }

    /**
     * Always answers with status 200 and UTF-8 bytes, so any error has to surface inside the page
     * itself.
     */
    private suspend fun ApplicationCall.respondHtml(html: String) {
        val bytes = html.toByteArray(Charsets.UTF_8)
        respondBytes(bytes, ContentType.parse("text/html; charset=utf-8"))
    }

    fun registerRoutes(route: Route) {
        route.get("/api/data-engineering/connectors") { ResponseSender.respond(call, service.connectors()) }
        route.get("/api/data-engineering/lineage") {
            ResponseSender.respond(call, service.lineage(parseLineageRequest(call)))
        }
        // Takes the same query parameters as the JSON lineage route, but returns an HTML page.
        route.get("/api/data-engineering/lineage/page") { call.respondHtml(service.lineagePage(parseLineageRequest(call))) }
        route.post("/api/data-engineering/impact") {
            // 256_000 is the body cap used by every POST route except the chart ones.
            ResponseSender.respond(call, service.impact(ResponseSender.receive(call, ImpactRequest::class.java, 256_000)))
        }
        route.post("/api/data-engineering/relations") {
            ResponseSender.respond(call, service.relations(ResponseSender.receive(call, Binding::class.java, 256_000)))
        }
        route.post("/api/data-engineering/describe") {
            ResponseSender.respond(call, service.describe(ResponseSender.receive(call, DescribeRequest::class.java, 256_000)))
        }
        route.post("/api/data-engineering/prepare") {
            ResponseSender.respond(call, service.prepare(ResponseSender.receive(call, ReadRequest::class.java, 256_000)))
        }
        route.post("/api/data-engineering/run") {
            ResponseSender.respond(call, service.run(ResponseSender.receive(call, ReadRequest::class.java, 256_000)))
        }
        // chart requests accept larger bodies than the other endpoints.
        route.post("/api/data-engineering/chart/check") {
            ResponseSender.respond(call, service.chartCheck(ResponseSender.receive(call, ChartRequest::class.java, 16_000_000)))
        }
        route.post("/api/data-engineering/chart/page") {
            call.respondHtml(service.chartPage(ResponseSender.receive(call, ChartRequest::class.java, 16_000_000)))
        }
        // Returns HTML like the chart page, but keeps the smaller 256_000 body cap.
        route.post("/api/data-engineering/visualize") {
            call.respondHtml(service.visualize(ResponseSender.receive(call, VisualizeRequest::class.java, 256_000)))
        }
    }
}
