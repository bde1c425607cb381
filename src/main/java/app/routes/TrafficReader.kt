package app.routes

import com.altatix.livewire.net.Flow
import com.altatix.livewire.net.Peer
import com.altatix.livewire.net.TrafficReading
import com.altatix.livewire.net.Wire
import com.altatix.livewire.model.Role
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/** What the system tells about its processes: whether LiveWire can see sockets here, and each process's command. */
class SystemTrafficProbe(private val proc: Path = Path.of("/proc")) {
    /** Linux's socket tables are readable: without them there is nothing to sample. */
    val available: Boolean get() = Files.isReadable(proc.resolve("net/tcp"))

    /** The command line of [pid], its arguments joined by spaces ("" once the process is gone). */
    fun command(pid: Int): String = runCatching {
        String(Files.readAllBytes(proc.resolve("$pid/cmdline"))).split('\u0000').filter { it.isNotEmpty() }.joinToString(" ")
    }.getOrDefault("").ifEmpty { runCatching { Files.readString(proc.resolve("$pid/comm")).trim() }.getOrDefault("") }

    /** A short name from the command: the program and its first argument that is not a flag ("python3 server.py"). */
    fun name(pid: Int): String {
        val words = command(pid).split(' ').filter { it.isNotEmpty() }
        if (words.isEmpty()) return "pid $pid"
        val first = words.drop(1).firstOrNull { !it.startsWith("-") }
        return listOfNotNull(words[0].substringAfterLast('/'), first?.substringAfterLast('/')).joinToString(" ")
    }
}

/** One row of /proc/net/tcp or tcp6, with the process that holds the socket (null when it is not ours to see). */
data class SocketEntry(
    val local: String,
    val localPort: Int,
    val remote: String,
    val remotePort: Int,
    val state: Int,
    val inode: Long,
    val pid: Int?,
) {
    val localKey: String get() = "$local:$localPort"
    val remoteKey: String get() = "$remote:$remotePort"

    companion object {
        const val ESTABLISHED = 0x01
        const val LISTEN = 0x0A
    }
}

/** Reads the TCP sockets of this machine from /proc/net/tcp(6) and finds their processes from /proc/<pid>/fd. */
object DefaultFlowScanner {
    private val proc: Path = Path.of("/proc")

    fun scan(): List<SocketEntry> {
        val owners = owners()
        return listOf("net/tcp", "net/tcp6").flatMap { table ->
            val lines = runCatching { Files.readAllLines(proc.resolve(table)) }.getOrDefault(emptyList())
            lines.drop(1).mapNotNull { parse(it, owners) }
        }
    }

    // "0100007F:1F90 0100007F:D2A4 01 … inode": addresses are hex words in host (little-endian) order.
    private fun parse(line: String, owners: Map<Long, Int>): SocketEntry? {
        val fields = line.trim().split(Regex("\\s+"))
        if (fields.size < 10) return null
        val (local, localPort) = endpoint(fields[1]) ?: return null
        val (remote, remotePort) = endpoint(fields[2]) ?: return null
        val inode = fields[9].toLongOrNull() ?: return null
        return SocketEntry(local, localPort, remote, remotePort, fields[3].toInt(16), inode, owners[inode])
    }

    private fun endpoint(text: String): Pair<String, Int>? {
        val hex = text.substringBefore(':')
        val port = text.substringAfter(':').toIntOrNull(16) ?: return null
        if (hex.length != 8 && hex.length != 32) return null
        val bytes = hex.chunked(8).flatMap { word -> word.chunked(2).map { it.toInt(16).toByte() }.reversed() }.toByteArray()
        // An IPv4-mapped IPv6 address names the same endpoint as its IPv4 form, so both ends of a connection match.
        val address = InetAddress.getByAddress(bytes).hostAddress.removePrefix("::ffff:")
        return address to port
    }

    // Socket inode → pid, from the "socket:[inode]" links in each process's fd folder we may read.
    private fun owners(): Map<Long, Int> {
        val owners = HashMap<Long, Int>()
        val processes = runCatching { proc.listDirectoryEntries() }.getOrDefault(emptyList())
        for (dir in processes) {
            val pid = dir.name.toIntOrNull() ?: continue
            val fds = dir.resolve("fd")
            if (!fds.isDirectory()) continue
            val links = runCatching { fds.listDirectoryEntries() }.getOrNull() ?: continue
            for (fd in links) {
                val target = runCatching { Files.readSymbolicLink(fd).toString() }.getOrNull() ?: continue
                if (target.startsWith("socket:[")) target.substring(8, target.length - 1).toLongOrNull()?.let { owners.putIfAbsent(it, pid) }
            }
        }
        return owners
    }
}

/**
 * Turns the socket table into the board: every connection from a local process to a listening
 * deployable whose other end is also on this machine is a flow; flows between the same two peers
 * make a wire, whose call count grows by the flows the board had not seen.
 */
class TrafficReader(private val probe: SystemTrafficProbe, private val scanner: DefaultFlowScanner) {
    /** When each connection was first seen, so a flow keeps its start time across samples. */
    private val firstSeen = HashMap<String, Long>()

    /** Forgets the start times: a new sampling run starts from what it sees. */
    @Synchronized
    fun reset() = firstSeen.clear()

    @Synchronized
    fun read(deployables: List<Peer>, board: Board): TrafficReading {
        val sockets = scanner.scan().filter { it.state == SocketEntry.ESTABLISHED && it.pid != null }
        val listeners = deployables.flatMap { peer -> peer.ports.map { it to peer } }.toMap()
        val ends = sockets.associateBy { it.localKey }
        val clients = LinkedHashMap<Int, Peer>()
        val now = System.currentTimeMillis()
        val flows = sockets.mapNotNull { socket ->
            val server = listeners[socket.remotePort] ?: return@mapNotNull null
            // The accepted end must be on this machine and belong to the listener: then both ends are local processes.
            if (ends[socket.remoteKey]?.pid != server.pid || socket.pid == server.pid) return@mapNotNull null
            val pid = socket.pid!!
            val from = deployables.firstOrNull { it.pid == pid }?.id ?: clients.getOrPut(pid) {
                val command = probe.command(pid)
                Peer("pid-$pid", pid, probe.name(pid), command, Role.guess(command, false).label, emptyList())
            }.id
            val id = "${socket.localKey}->${socket.remoteKey}"
            Flow(id, from, server.id, socket.remotePort, firstSeen.getOrPut(id) { now })
        }
        firstSeen.keys.retainAll(flows.map { it.id }.toSet())
        val known = board.flows.map { it.id }.toSet()
        val calls = board.wires.associate { it.id to it.calls }
        val wires = flows.groupBy { "${it.from}->${it.to}" }.map { (id, group) ->
            Wire(id, group[0].from, group[0].to, group[0].port, group.size, (calls[id] ?: 0) + group.count { it.id !in known })
        }
        return TrafficReading(deployables + clients.values, wires, flows)
    }
}
