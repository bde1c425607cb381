package com.altatix.cli.runner

import routes.AppPaths
import routes.Launcher
import routes.RoleFactory
import routes.RunHandler
import routes.RunOutcome
import app.routes.TrafficSource
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.livewire.front.Launch
import com.altatix.livewire.model.Role
import kotlinx.coroutines.CoroutineScope
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

/**
 * Routes an app onto the LiveWire front door, right before it starts.
 *
 * A run the front door doesn't touch comes back unchanged.
 */
class FrontDoors(
    /** Whether LiveWire can be used just now. */
    private val canSee: () -> Boolean = { Files.isExecutable(AppPaths.executablePath()) },
) {
    /** Where each run's port was moved from and to, keyed by run id. */
    private val moves = ConcurrentHashMap<String, Move>()

    /** Ports reported for each run, keyed by run id. */
    private val ports = ConcurrentHashMap<String, Int>()

    /** Wraps a handler so every start goes through the front door. */
    fun adapt(handler: RunHandler): RunHandler = Relay(handler)

    fun moveFor(id: String): Move? = moves[id]

    /** Remembers a run's port, used when no local port can be read from its URLs. */
    fun rememberPort(id: String, port: Int) {
        ports[id] = port
    }

    // Rewrites an API app's launch so it moves to a fresh loopback port behind the front door;
    // anything else comes back as it was.
    fun routeLaunch(response: RunConfigurationResponse): RunConfigurationResponse {
        // Cleared first, so a run that is not moved this time reports no earlier move.
        moves.remove(response.id)

        val definition = response.definition
        // A missing LIVE_WIRE key compares false, so only "off", in any case, turns routing off.
        if (definition.env["LIVE_WIRE"].equals("off", ignoreCase = true)) return response
        if (!canSee()) return response
        if (definition.launch.mode != "exec" && definition.launch.mode != "shell") return response

        val argv = if (definition.launch.mode == "exec") {
            listOfNotNull(definition.launch.executable) + definition.launch.args
        } else {
            listOfNotNull(definition.launch.command)
        }
        // The app URL is tried first, then the first URL in argv, then a remembered port; with
        // none, the run is unchanged.
        val port = definition.appUrl?.let(::portOf)
            ?: TrafficSource.resolver.firstUrl(argv)?.let(::portOf)
            ?: ports[response.id]
            ?: return response

        val source = TrafficSource.resolver.resolve(argv, definition.appUrl, definition.toolchain)
        val role = Role.parse(definition.role) ?: RoleFactory.shared.create(
            source, "${definition.name} ${argv.joinToString(" ")}", emptyList(), "http://localhost:$port", false
        )

        // Only API apps are moved, and only while their original port is not already taken.
        if (role != Role.API || !isPortFree(port)) return response

        // Reserve a free loopback port for the app to move to.
        val front = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        val start = Launcher.shared.get().start(
            Launch(definition.launch.args, definition.launch.command, definition.env), port, front
        )

        // Recorded only after the launcher returns, so a failed start leaves no move.
        moves[response.id] = Move(from = port, to = front)

        return response.copy(
            definition = definition.copy(
                launch = definition.launch.copy(args = start.args, command = start.command),
                env = start.env
            )
        )
    }

    private fun portOf(url: String): Int? = runCatching {
        val uri = URI(url.trim())
        if (uri.host?.lowercase() !in setOf("localhost", "127.0.0.1", "0.0.0.0", "[::1]", "::1")) {
            return@runCatching null
        }
        when {
            uri.port > 0 -> uri.port
            uri.scheme == "https" -> 443
            else -> 80
        }
    }.getOrNull()

    // A port counts as free unless binding it on a loopback address reports it in use.
    private fun isPortFree(port: Int): Boolean {
        // Both loopback families are checked; bind failures whose message lacks "in use" are
        // ignored.
        for (host in listOf("127.0.0.1", "::1")) {
            try {
                ServerSocket().use { socket ->
                    socket.reuseAddress = false
                    socket.bind(InetSocketAddress(host, port))
                }
            } catch (e: IOException) {
                if (e.message?.contains("in use", ignoreCase = true) == true) return false
            }
        }
        return true
    }

    /** The port a run was moved from, and the one it was moved to. */
    data class Move(val from: Int, val to: Int)

    // Inner, so every relayed start records its move on this FrontDoors.
    private inner class Relay(private val handler: RunHandler) : RunHandler {
        override suspend fun handle(response: RunConfigurationResponse, scope: CoroutineScope): RunOutcome =
            handler.handle(routeLaunch(response), scope)
    }
}
