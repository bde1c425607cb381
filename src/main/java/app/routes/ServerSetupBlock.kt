/*
 * Configures a Ktor Application in a fixed order. It adds the optional idle watch, the response
 * writer with its allowed origins and web UI fallback, and a license guard. It then adds websocket
 * routes with per-path license status flows, API call logging, and finally the server's routes.
 */
package app.routes

import com.altatix.cli.IdleWatch
import com.altatix.client.Json

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.calllogging.CallLogging
import io.ktor.server.request.path
import io.ktor.server.routing.routing

class ServerSetupBlock(
    private val watch: IdleWatch?,
    private val appServer: AppServer,
) {
    suspend fun runSetup(application: Application) {
        // A null watch skips idle tracking entirely.
        if (watch != null) {
            application.installIdleWatch(watch)
        }
        // The allowed origins are the dev origins plus one extension origin. The final argument
        // passes calls to a new WebUiServer through WebUiFallbackRef.
        ResponseWriter.install(
            application,
            appServer.serverStore,
            Json.mapper,
            AppServer.devOrigins +
                "chrome-extension://YOUR_EXTENSION_ID",
            { it.installHandlers() },
            WebUiFallbackRef(WebUiServer())::handleCall,
        )
        application.installLicenseGuard(appServer.observability)
        // The live license socket itself gets no status flow; other paths get one only when the
        // license is enforced, else null.
        application.webSocketRoutes { path ->
            if (path != "/api/license/live" && appServer.observability.needsLogin()) {
                LicenseStatusFlow(appServer.observability.statusFlow)
            } else {
                null
            }
        }
        application.install(CallLogging) {
            // Logs only non-exempt /api/ calls that did not switch protocols, so websocket
            // upgrades are left out. For example, a non-exempt /api/runs call with status 200 is
            // logged, but /health is not.
            filter { call ->
                val s = call.request.path()
                s.startsWith("/api/") && !AppServer.isExemptPath(s) &&
                    call.response.status() != HttpStatusCode.SwitchingProtocols
            }
        }
        application.routing { appServer.registerRoutes(this) }
    }
}
