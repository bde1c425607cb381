/*
 * Sets up a Ktor application in a fixed order. It installs the idle watcher when there is one,
 * then request handling, status pages and call logging through CallLogUtil. Next come the server
 * and session plugins, then a CallLogging filter, and last the routes that AppState supplies. Only
 * shouldLogCall and the session-gating lambda make decisions; the other steps hand work to
 * helpers.
 */
package app.client.ops

import com.altatix.cli.IdleWatch
import com.altatix.client.Json
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.plugins.calllogging.CallLogging
import io.ktor.server.plugins.calllogging.CallLoggingConfig
import io.ktor.server.plugins.calllogging.processingTimeMillis
import io.ktor.server.plugins.statuspages.StatusPagesConfig
import io.ktor.server.request.path
import io.ktor.server.routing.Routing
import io.ktor.server.routing.routing

class ApplicationSetup(
    private val idleWatch: IdleWatch?,
    private val appState: AppState,
) {
    suspend fun setupApplication(application: Application) {
        // When no IdleWatch is given, the idle installer is skipped and the other setup steps
        // still run.
        if (idleWatch != null) {
            Installer.install(application, idleWatch)
        }
        // The fourth argument is the resolved default host paths with one extra entry appended.
        CallLogUtil.setup(
            application,
            appState.logDirectory,
            Json.mapper,
            AppState.Paths.resolve(AppState.defaultHosts) + "chrome-extension://YOUR_EXTENSION_ID",
            this::configureStatusPages,
            CallHandlerRef(RequestHandler())::handleCall,
        )
        ServerPlugin.install(
            application,
            appState.session,
        )
        // The live license endpoint is never gated; other calls are only while the session is busy or running
        SessionPlugin.install(
            application,
        ) { path ->
            if (path == "/api/license/live" || !appState.session.isBusy() && !appState.session.isRunning()) {
                // Returning null leaves this path ungated by the session plugin.
                null
            } else {
                // This gives a flow of the license valid flag, one value per session update.
                LicenseValidFlow(appState.session.updates())
            }
        }
        application.install(CallLogging) {
            configureCallLogging(appState, this)
        }
        application.routing {
            configureRouting(appState, this)
        }
    }

    private fun configureStatusPages(config: StatusPagesConfig) {
        StatusPagesInstaller.install(config)
    }

    /**
     * A call is logged only if its path starts with "/api/", it is not a default host path, and it
     * is not a 101 response. For example, "/health" returns false at once. ProcessingTimeFilter
     * makes the final choice.
     */
    private fun shouldLogCall(
        appState: AppState,
        call: ApplicationCall,
    ): Boolean {
        val path = call.request.path()
        if (!path.startsWith("/api/") || AppState.Paths.matches(AppState.defaultHosts, path)) return false
        // A 101 response means the connection was switched to another protocol, such as WebSocket,
        // so it is not logged as an ordinary call.
        if (call.response.status() == HttpStatusCode.SwitchingProtocols) return false
        return ProcessingTimeFilter.shouldLog(
            status = call.response.status()?.value,
            processingTimeMillis = call.processingTimeMillis(),
            callerKey = CallLogUtil.callerKey(call),
            loggingEnabled = appState.loggingEnabled(),
        )
    }

    private fun configureCallLogging(
        appState: AppState,
        config: CallLoggingConfig,
    ) {
        config.filter { call -> shouldLogCall(appState, call) }
    }

    private fun configureRouting(
        appState: AppState,
        routing: Routing,
    ) {
        appState.setupRoutes(routing)
    }
}
