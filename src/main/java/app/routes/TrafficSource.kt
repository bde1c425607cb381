package app.routes

import com.altatix.livewire.model.Role
import com.altatix.livewire.net.Peer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.ConcurrentHashMap

/**
 * The deployables: local processes that listen on TCP ports, named from their command line unless
 * the user named them. A deployable's id is `port-<its lowest port>`, so a name and role the user
 * gave survive a restart of the process.
 */
class TrafficSource(
    private val probe: SystemTrafficProbe = SystemTrafficProbe(),
    private val scanner: DefaultFlowScanner = DefaultFlowScanner,
    /** Told of a renamed deployable, so the board shows the new name before the next sample. */
    private val onUpdate: (Peer) -> Unit = {},
) {
    private data class Naming(val name: String, val role: String?)

    private val namings = ConcurrentHashMap<String, Naming>()
    private val deployables = MutableStateFlow<List<Peer>>(emptyList())

    /** Looks again at the listening sockets and returns the deployables as they are now. */
    fun current(): StateFlow<List<Peer>> {
        val listening = scanner.scan().filter { it.state == SocketEntry.LISTEN && it.pid != null }
        deployables.value = listening.groupBy { it.pid!! }.map { (pid, sockets) ->
            val ports = sockets.map { it.localPort }.distinct().sorted()
            val id = "port-${ports.first()}"
            val command = probe.command(pid)
            val naming = namings[id]
            val role = naming?.role ?: Role.guess(command, true).label
            Peer(id, pid, naming?.name?.ifBlank { null } ?: probe.name(pid), command, role, ports)
        }.sortedBy { it.ports.first() }
        return deployables
    }

    /** Names a deployable and sets its role (null: guessed again); an id not listening now is unknown. */
    fun update(id: String, name: String, role: String?) {
        if (current().value.none { it.id == id }) throw LivewireException(404, "No deployable $id is listening now.")
        val parsed = role?.let { Role.parse(it) ?: throw LivewireException(400, "Unknown role $it: one of ${Role.entries.joinToString { r -> r.label }}.") }
        namings[id] = Naming(name, parsed?.label)
        current().value.firstOrNull { it.id == id }?.let(onUpdate)
    }
}
