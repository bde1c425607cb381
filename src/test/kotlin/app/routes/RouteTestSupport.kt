package app.routes

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.server.application.Application
import io.ktor.server.routing.Route
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/** Installs [server]'s routes the way the running server does, without the license guard. */
fun ApplicationTestBuilder.installRoutes(server: AppServer, extra: Route.() -> Unit = {}) {
    application { routesOf(server, extra) }
}

/** The same, on an application of a real server (one the CLI can reach over loopback). */
fun Application.routesOf(server: AppServer, extra: Route.() -> Unit = {}) {
    ResponseWriter.install(this, server.serverStore, Json.mapper, AppServer.devOrigins, { it.installHandlers() }, WebUiFallbackRef(WebUiServer())::handleCall)
    webSocketRoutes { null }
    routing {
        server.registerRoutes(this)
        extra()
    }
}

fun appServer(dataDir: Path): AppServer = AppServer(dataDir, 8767, LicenseGate(dataDir))

suspend fun HttpResponse.json(): JsonNode = Json.mapper.readTree(bodyAsText())

suspend fun HttpClient.postJson(path: String, body: Any = emptyMap<String, Any>()): HttpResponse = post(path) { setBody(Json.write(body)) }
