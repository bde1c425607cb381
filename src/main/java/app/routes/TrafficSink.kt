package app.routes

import com.altatix.livewire.model.TapRequest
import com.altatix.livewire.net.Flow as TrafficFlow
import com.altatix.livewire.net.Peer
import com.altatix.livewire.net.Wire
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException

/** The board: the last sample, the open taps, the latest calls, and [cursor], the number of the last log page. */
data class Board(
    val peers: List<Peer>,
    val wires: List<Wire>,
    val flows: List<TrafficFlow>,
    val taps: List<Tap>,
    val calls: List<Call>,
    val cursor: Long,
)

/** A tap: [port] on loopback forwards to [target] and records each connection through it. */
data class Tap(val id: String, val name: String, val port: Int, val target: Int, val calls: Int)

/**
 * One call, numbered by [record]. A call seen on the sockets (`via` "socket") knows only its ends;
 * one through a tap or a replay also holds the [request] and [response] text (ISO-8859-1, so bytes
 * survive) and the response's first line as [status].
 */
data class Call(
    val record: Long,
    val at: Long,
    val from: String,
    val to: String,
    val port: Int,
    val via: String,
    val request: String? = null,
    val response: String? = null,
    val status: String? = null,
)

/** One page of the board's log: the calls that came in one sample, tap connection or replay. */
data class LogPage(val number: Long, val at: Long, val calls: List<Call>)

/** The result of matching a guess (a URL, a port or a name) against the board's peers. */
data class TrafficMatch(val guess: String, val deployable: String?, val port: Int?, val matches: List<String>)

/**
 * The board LiveWire shows. The monitor writes samples into it while someone watches its events
 * ([counts] says how many); taps add the calls they relay. Every new call is logged on a numbered
 * page, and [events] replays the pages after a cursor before following new ones.
 */
class TrafficSink(private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)) {
    private class OpenTap(val tap: Tap, val server: ServerSocket) {
        var calls = 0
        var job: Job? = null
    }

    private var peers = emptyList<Peer>()
    private var wires = emptyList<Wire>()
    private var flows = emptyList<TrafficFlow>()
    // The flows of the last sample, kept across a clear so connections still open are not logged twice.
    private var lastFlows = emptySet<String>()
    private val calls = ArrayDeque<Call>()
    private val taps = LinkedHashMap<String, OpenTap>()
    private var nextRecord = 1L
    private var nextTap = 1
    private val pages = MutableStateFlow<List<LogPage>>(emptyList())
    private val watchers = MutableStateFlow(0)

    @Synchronized
    fun snapshot(): Board = Board(
        peers, wires, flows,
        taps.values.map { it.tap.copy(calls = it.calls) },
        calls.takeLast(BOARD_CALLS), pages.value.lastOrNull()?.number ?: 0,
    )

    /** How many are watching the events now; the monitor samples only while this is above zero. */
    fun counts(): StateFlow<Int> = watchers

    /** The log pages numbered above [after], then each new page as it is written. */
    fun events(after: Long): Flow<LogPage> = flow {
        var cursor = after
        pages.collect { list ->
            for (page in list) if (page.number > cursor) {
                emit(page)
                cursor = page.number
            }
        }
    }.onStart { watchers.update { it + 1 } }.onCompletion { watchers.update { it - 1 } }

    /** Takes a sample; each connection the last sample did not have is logged as a call. */
    @Synchronized
    fun write(peers: List<Peer>, wires: List<Wire>, flows: List<TrafficFlow>) {
        this.peers = peers
        this.wires = wires
        this.flows = flows
        val fresh = flows.filter { it.id !in lastFlows }
        lastFlows = flows.map { it.id }.toSet()
        log(fresh.map { Call(0, it.since, it.from, it.to, it.port, "socket") })
    }

    /** Puts a deployable's new name and role on the board. */
    @Synchronized
    fun rename(peer: Peer) {
        peers = peers.map { if (it.id == peer.id) peer else it }
    }

    /** Opens a tap forwarding a fresh loopback port to [TapRequest.port]. */
    fun open(request: TapRequest): Board {
        if (request.port !in 1..65535) throw LivewireException(400, "Name the port to tap (1-65535).")
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val open = synchronized(this) {
            val id = "tap-${nextTap++}"
            OpenTap(Tap(id, request.name?.ifBlank { null } ?: "port ${request.port}", server.localPort, request.port, 0), server)
                .also { taps[id] = it }
        }
        open.job = scope.launch { accept(open) }
        return snapshot()
    }

    fun close(id: String): Board {
        val open = synchronized(this) { taps.remove(id) } ?: throw LivewireException(404, "No tap $id is open.")
        open.server.close()
        open.job?.cancel()
        return snapshot()
    }

    @Synchronized
    fun callRecord(record: Long): Call =
        calls.firstOrNull { it.record == record } ?: throw LivewireException(404, "No call $record is on the board.")

    /** Sends a tapped call's request to its port again; the answer is logged as a new call. */
    suspend fun replay(record: Long): Call {
        val past = callRecord(record)
        val request = past.request ?: throw LivewireException(409, "Call $record was seen on the sockets only: there is no request to send again.")
        val response = withContext(Dispatchers.IO) {
            runCatching {
                Socket(InetAddress.getLoopbackAddress(), past.port).use { socket ->
                    socket.soTimeout = REPLAY_TIMEOUT_MS
                    socket.getOutputStream().write(request.toByteArray(Charsets.ISO_8859_1))
                    socket.shutdownOutput()
                    val answer = Capture()
                    runCatching { copy(socket.getInputStream(), null, answer) }
                    answer.text()
                }
            }.getOrElse { "" to "unreachable: ${it.message}" }
        }
        return log(listOf(Call(0, System.currentTimeMillis(), past.from, past.to, past.port, "replay of $record", request, response.first, response.second))).single()
    }

    /** Empties the board: the sample, the calls and their counts. Taps stay open and the page numbers go on. */
    @Synchronized
    fun clear() {
        peers = emptyList()
        wires = emptyList()
        flows = emptyList()
        calls.clear()
        taps.values.forEach { it.calls = 0 }
    }

    /** The peers a guess names: by the port in it (":8000", "8000"), else by words of their name or command. */
    @Synchronized
    fun match(guess: String, deployable: String?): TrafficMatch {
        val port = Regex(":(\\d{1,5})").find(guess)?.groupValues?.get(1)?.toInt() ?: guess.trim().toIntOrNull()
        val candidates = if (deployable == null) peers else peers.filter { it.id == deployable || it.name == deployable }
        if (deployable != null && candidates.isEmpty()) throw LivewireException(404, "No deployable $deployable is on the board.")
        val words = guess.trim()
        val matches = candidates.filter { peer ->
            if (port != null) port in peer.ports
            else words.isNotEmpty() && (peer.name.contains(words, true) || peer.command.contains(words, true))
        }
        return TrafficMatch(guess, deployable, port, matches.map { it.id })
    }

    @Synchronized
    private fun log(entries: List<Call>): List<Call> {
        if (entries.isEmpty()) return entries
        val numbered = entries.map { it.copy(record = nextRecord++) }
        calls.addAll(numbered)
        while (calls.size > MAX_CALLS) calls.removeFirst()
        val number = (pages.value.lastOrNull()?.number ?: 0) + 1
        pages.value = (pages.value + LogPage(number, System.currentTimeMillis(), numbered)).takeLast(MAX_PAGES)
        return numbered
    }

    // Accepts until the tap closes its server socket; each connection is relayed on its own.
    private suspend fun accept(open: OpenTap) {
        while (true) {
            val client = runCatching { withContext(Dispatchers.IO) { open.server.accept() } }.getOrNull() ?: return
            scope.launch { relay(open, client) }
        }
    }

    // Copies both ways until both sides are done, then logs the connection as one call.
    private fun relay(open: OpenTap, client: Socket) {
        val request = Capture()
        val response = Capture()
        val target = open.tap.target
        client.use {
            runCatching {
                Socket(InetAddress.getLoopbackAddress(), target).use { upstream ->
                    val up = Thread {
                        runCatching { copy(client.getInputStream(), upstream.getOutputStream(), request) }
                        runCatching { upstream.shutdownOutput() }
                    }.apply { start() }
                    runCatching { copy(upstream.getInputStream(), client.getOutputStream(), response) }
                    runCatching { client.shutdownOutput() }
                    up.join()
                }
            }.onFailure { response.failure = "unreachable: ${it.message}" }
        }
        val (text, status) = response.text()
        synchronized(this) { open.calls++ }
        log(listOf(Call(0, System.currentTimeMillis(), "${client.inetAddress.hostAddress}:${client.port}", open.tap.name, target, open.tap.id,
            request.text().first, text, status)))
    }

    /** The first [MAX_CAPTURE] bytes of one direction; the rest is relayed without being kept. */
    private class Capture {
        private val bytes = ByteArrayOutputStream()
        var failure: String? = null

        fun add(buffer: ByteArray, count: Int) {
            val room = MAX_CAPTURE - bytes.size()
            if (room > 0) bytes.write(buffer, 0, minOf(room, count))
        }

        /** The text and its first line (the request or status line), or the failure. */
        fun text(): Pair<String, String?> {
            val text = bytes.toString(Charsets.ISO_8859_1)
            return text to (failure ?: text.substringBefore("\r\n").substringBefore('\n').ifEmpty { null })
        }
    }

    private fun copy(input: InputStream, output: OutputStream?, capture: Capture) {
        val buffer = ByteArray(8192)
        while (true) {
            val count = try { input.read(buffer) } catch (_: SocketTimeoutException) { -1 }
            if (count < 0) return
            capture.add(buffer, count)
            output?.apply { write(buffer, 0, count); flush() }
        }
    }

    private companion object {
        const val BOARD_CALLS = 100
        const val MAX_CALLS = 1000
        const val MAX_PAGES = 500
        const val MAX_CAPTURE = 64 * 1024
        const val REPLAY_TIMEOUT_MS = 5000
    }
}
