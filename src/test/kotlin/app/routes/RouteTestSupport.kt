package app.routes

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import io.ktor.server.application.Application
import io.ktor.server.routing.Route
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import java.nio.file.Path

/** Installs [server]'s routes the way the running server does, without the license guard. */
fun ApplicationTestBuilder.installRoutes(server: AppServer, extra: Route.() -> Unit = {}) {
    application { routesOf(server, extra) }
}

/** The same, on an application of a real server (one the CLI can reach over loopback). */
fun Application.routesOf(server: AppServer, extra: Route.() -> Unit = {}) {
    ResponseWriter.install(this, server.serverStore, Json.mapper, AppServer.devOrigins, { it.installHandlers() }, CallLoggingFilterRef(WebUiServer())::handleCall)
    webSocketRoutes { null }
    routing {
        server.registerRoutes(this)
        extra()
    }
}

fun appServer(dataDir: Path): AppServer = AppServer(dataDir, 8767, LicenseGate(dataDir))
