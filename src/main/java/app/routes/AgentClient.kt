package app.routes

import com.altatix.agent.AgentTerminalTarget
import com.altatix.client.response.AgentConnectResponse
import com.altatix.client.response.AgentEvent
import com.altatix.client.response.ReplayStep
import com.altatix.client.response.ErrorEvent
import dev.langchain4j.model.chat.ChatModel
import com.altatix.client.Json
import com.altatix.client.request.AgentDecisionRequest
import com.altatix.client.request.AgentLaunchRequest
import com.altatix.client.request.AgentRevertRequest
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.AgentSettingsRequest
import com.altatix.client.request.AgentSteerRequest
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The hunt agent: hands a hunt's brief to the [model] and streams what it answers as numbered
 * events. Each hunt is a session, so its provider can be looked up afterwards.
 */
class AgentClient(
    val model: ChatModel,
    private val provider: String = "stand-in",
    /** The open folder, where CLI sessions run; null when none is open. */
    private val root: () -> Path? = { null },
    /** The coding-agent CLI's command line: the `claude` on PATH (the README's run command puts the stand-in there). */
    private val cli: List<String> = defaultCli(),
) {
    /** A session continuing a recorded one also has its [title], [model], seed [steps] and terminal [launch]. */
    data class Session(
        val id: String,
        val provider: String,
        val title: String? = null,
        val model: String? = null,
        val steps: List<ReplayStep> = emptyList(),
        val launch: Launch? = null,
    )

    /** How the session was launched in its terminal, kept when it moved here. */
    data class Launch(val args: List<String>, val model: String?, val effort: String?, val mode: String?, val fullAccess: Boolean)

    data class SessionDetail(val session: Session)

    private val sessions = ConcurrentHashMap<String, Session>()

    fun sessionDetail(id: String): SessionDetail =
        SessionDetail(sessions[id] ?: throw HttpException(404, "No agent session has the id $id."))

    /** Asks the model once with [query], continuing [sessionId] when given; a failure ends with an error event. */
    fun streamHunt(query: String, sessionId: String?): Flow<Pair<Int, AgentEvent>> = flow {
        val session = sessions.getOrPut(sessionId ?: UUID.randomUUID().toString()) {
            Session(sessionId ?: UUID.randomUUID().toString(), provider)
        }
        emit(0 to AgentEvent("session", session.id))
        val answer = runCatching { runInterruptible(Dispatchers.IO) { model.chat(query) } }
        emit(1 to answer.fold({ AgentEvent("message", it) }, { ErrorEvent(it.message ?: it.javaClass.simpleName) }))
    }

    /**
     * Continues the CLI session [sessionId] of the agent [tabId] here, seeded with its recorded
     * steps. Connecting again replaces the seed and keeps how it was launched.
     */
    fun start(tabId: String, sessionId: String, title: String, model: String?, seedSteps: List<ReplayStep>): AgentConnectResponse {
        sessions.compute(sessionId) { _, old -> Session(sessionId, tabId, title, model, seedSteps, old?.launch) }
        return AgentConnectResponse(sessionId, tabId, title, model, seedSteps.size)
    }

    /** The session [id] and the CLI session it continues (the same id), or null when unknown. */
    fun target(id: String): AgentTerminalTarget? = sessions[id]?.let { AgentTerminalTarget(it.id, it.provider, it.id, it.title ?: it.id) }

    /** Full access when the flags give it, or the session was launched with it. */
    fun fullAccessOf(id: String, mode: String?, fullAccess: Boolean): Boolean =
        fullAccess || mode == "bypassPermissions" || sessions[id]?.launch?.fullAccess == true

    fun recordLaunch(id: String, args: List<String>, model: String?, effort: String?, mode: String?, fullAccess: Boolean) {
        sessions.computeIfPresent(id) { _, session -> session.copy(model = model ?: session.model, launch = Launch(args, model, effort, mode, fullAccess)) }
    }

    // ---- Coding-agent CLI sessions: one child process per session, speaking JSON lines ----

    /** One CLI event as the stream tells it: a permission's [id], the file [path] a tool touched. */
    class CliEvent(type: String, text: String?, val id: String? = null, val path: String? = null) : AgentEvent(type, text)

    /** A running CLI [process] in [cwd]; [before] keeps each written file's content from before the agent's first write. */
    private class CliSession(val id: String, val title: String, var model: String?, var mode: String?, val cwd: Path, val process: Process) {
        val stdin = process.outputStream.bufferedWriter()
        @Volatile var turn: TurnLog<AgentEvent>? = null
        val turns = mutableListOf<String>()
        val before = linkedMapOf<String, String?>()
        val pending = ConcurrentHashMap<String, String>()
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cliSessions = ConcurrentHashMap<String, CliSession>()
    private val turns = ConcurrentHashMap<String, TurnLog<AgentEvent>>()
    /** Goes up as a session starts, ends or is deleted, or a turn starts or ends: the events feed lists the sessions again then. */
    val revision = MutableStateFlow(0L)

    fun listProviders(fresh: Boolean): List<Map<String, Any?>> =
        listOf(mapOf("id" to provider, "command" to cli.joinToString(" "), "available" to cliAvailable()))

    private fun cliAvailable(): Boolean = cli.firstOrNull()?.let { c -> Files.isExecutable(Path.of(c)) || which(c) != null } == true

    fun launchState(): Map<String, Any?> = mapOf("provider" to provider, "folder" to root()?.toString(), "sessions" to cliSessions.size)

    fun health(): Map<String, Any?> = mapOf("cli" to cliAvailable(), "running" to cliSessions.values.count { it.process.isAlive })

    /** MCP servers the CLI is given: none are configured here. */
    fun mcp(): Map<String, Any?> = mapOf("servers" to emptyList<Any>())

    /** Restarts every session of [provider]: the running processes stop, their sessions stay listed as ended. */
    fun restart(provider: String): Map<String, Any?> {
        val stopped = cliSessions.values.filter { provider.isEmpty() || provider == this.provider }.onEach { stop(it.id) }
        return mapOf("restarted" to stopped.size)
    }

    fun limits(): Map<String, Any?> = mapOf("sessions" to cliSessions.size, "turns" to turns.size)

    fun sessions(): List<Map<String, Any?>> = cliSessions.values.map(::summary)

    fun getSession(id: String): Map<String, Any?> {
        val s = cli(id)
        return summary(s) + ("turns" to s.turns.map { t -> mapOf("id" to t, "events" to turns[t]?.events()) })
    }

    private fun summary(s: CliSession) = mapOf(
        "id" to s.id, "title" to s.title, "model" to s.model, "mode" to s.mode, "folder" to s.cwd.toString(),
        "running" to s.process.isAlive, "busy" to (s.turn?.finished == false), "changed" to s.before.keys.toList(),
    )

    private fun cli(id: String) = cliSessions[id] ?: throw AgentException("AGENT_NOT_FOUND", "No agent session has the id $id.")

    /** Starts the CLI in the open folder and reads its JSON-lines stream into the session's turns. */
    suspend fun launch(req: AgentLaunchRequest): Map<String, Any?> {
        val folder = root() ?: throw AgentException("AGENT_NO_FOLDER", "Open a folder first.")
        if (!cliAvailable()) throw AgentException("AGENT_CLI_NOT_FOUND", "The agent CLI ${cli.firstOrNull()} was not found.")
        val id = UUID.randomUUID().toString()
        val args = cli + listOf("--session-id", id, "--output-format", "stream-json", "--input-format", "stream-json") +
            (req.model?.let { listOf("--model", it) } ?: emptyList())
        val process = withContext(Dispatchers.IO) {
            ProcessBuilder(args).directory(folder.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        }
        val session = CliSession(id, req.title ?: "Agent session", req.model, null, folder, process)
        cliSessions[id] = session
        revision.value++
        sessions[id] = Session(id, provider, session.title, req.model)
        recordLaunch(id, args, req.model, null, null, false)
        scope.launch { read(session) }
        return summary(session)
    }

    private fun read(s: CliSession) {
        s.process.inputStream.bufferedReader().useLines { lines ->
            for (line in lines) {
                val node = runCatching { Json.mapper.readTree(line) }.getOrNull() ?: continue
                val type = node.path("type").asString()
                val path = node.path("path").takeIf { it.isString }?.asString()
                val event = CliEvent(type, node.path("text").takeIf { it.isString }?.asString(), node.path("id").takeIf { it.isString }?.asString(), path)
                if (type == "permission" && path != null) event.id?.let { s.pending[it] = path }
                s.turn?.add(event, type == "result")
                if (type == "result") revision.value++
            }
        }
        s.turn?.add(AgentEvent("stopped", "The agent CLI ended."), true)
        revision.value++
    }

    private fun write(s: CliSession, message: Map<String, Any?>) {
        if (!s.process.isAlive) throw AgentException("AGENT_IDLE", "The agent session ${s.id} has ended.")
        synchronized(s.stdin) { s.stdin.write(Json.mapper.writeValueAsString(message)); s.stdin.newLine(); s.stdin.flush() }
    }

    /** Starts a turn with the user's text; the answer is the turn's id, its events follow on /events. */
    suspend fun send(req: AgentSendRequest): Pair<String, String> {
        val s = cli(req.sessionId)
        if (s.turn?.finished == false) throw AgentException("AGENT_BUSY", "The agent is still on its last turn.")
        val turnId = UUID.randomUUID().toString()
        val turn = TurnLog<AgentEvent>()
        turns[turnId] = turn
        synchronized(s.turns) { s.turns.add(turnId) }
        s.turn = turn
        revision.value++
        withContext(Dispatchers.IO) { write(s, mapOf("type" to "user", "text" to req.text)) }
        return s.id to turnId
    }

    fun hasTurn(turnId: String?): Boolean = turnId != null && turns.containsKey(turnId)

    /** The turn's events numbered from 0, those after [after] only, until the turn is done. */
    fun events(turnId: String?, after: Int?): Flow<Pair<Int, AgentEvent>> =
        (turns[turnId] ?: throw AgentException("AGENT_TURN_NOT_FOUND", "No turn has the id $turnId.")).follow((after ?: -1) + 1)

    fun stop(sessionId: String) {
        val s = cli(sessionId)
        s.process.destroy()
        s.turn?.add(AgentEvent("stopped", "Stopped."), true)
        revision.value++
    }

    fun deleteSession(sessionId: String) {
        stop(sessionId)
        cliSessions.remove(sessionId)?.turns?.forEach { turns.remove(it) }
        sessions.remove(sessionId)
        revision.value++
    }

    /** Answers the permission request the CLI waits on. */
    suspend fun decide(req: AgentDecisionRequest): Map<String, Any?> {
        val s = cli(req.sessionId)
        val path = s.pending.remove(req.id) ?: throw AgentException("AGENT_APPROVAL_GONE", "That request is no longer waiting.")
        withContext(Dispatchers.IO) {
            // The file as it is before the agent is let write it, so revert can put it back.
            val file = s.cwd.resolve(path).normalize()
            if (req.allow) synchronized(s.before) { s.before.putIfAbsent(path, if (Files.exists(file)) Files.readString(file) else null) }
            write(s, mapOf("type" to "decision", "id" to req.id, "allow" to req.allow))
        }
        return mapOf("id" to req.id, "allow" to req.allow, "path" to path)
    }

    fun settings(req: AgentSettingsRequest): Map<String, Any?> {
        val s = cli(req.sessionId)
        req.model?.let { s.model = it }
        req.mode?.let { s.mode = it }
        return summary(s)
    }

    /** A note into the running turn; the CLI reads it as the next user line. */
    suspend fun steer(req: AgentSteerRequest) {
        val s = cli(req.sessionId)
        val turn = s.turn?.takeIf { !it.finished } ?: throw AgentException("AGENT_NO_STEER", "No turn is running to steer.")
        turn.add(AgentEvent("steer", req.text))
        withContext(Dispatchers.IO) { write(s, mapOf("type" to "user", "text" to req.text)) }
    }

    /** The terminal command that continues this session in the CLI itself. */
    fun handoff(sessionId: String): Map<String, Any?> {
        val s = cli(sessionId)
        return mapOf("command" to (cli + listOf("--resume", s.id)).joinToString(" "), "folder" to s.cwd.toString())
    }

    /** The files the session changed, with whether each still differs from before. */
    fun sync(sessionId: String): Map<String, Any?> {
        val s = cli(sessionId)
        val files = synchronized(s.before) { s.before.toMap() }.map { (path, old) ->
            val file = s.cwd.resolve(path)
            mapOf("path" to path, "changed" to ((if (Files.exists(file)) Files.readString(file) else null) != old))
        }
        return mapOf("sessionId" to s.id, "files" to files)
    }

    /** Puts the session's files (or the one [AgentRevertRequest.path]) back as they were before the agent. */
    suspend fun revert(req: AgentRevertRequest): Map<String, Any?> = withContext(Dispatchers.IO) {
        val s = cli(req.sessionId)
        val chosen = synchronized(s.before) {
            if (req.path != null) {
                if (!s.before.containsKey(req.path)) throw AgentException("AGENT_REVERT_GONE", "The agent did not change ${req.path}.")
                mapOf(req.path to s.before.remove(req.path))
            } else s.before.toMap().also { s.before.clear() }
        }
        for ((path, old) in chosen) {
            val file = s.cwd.resolve(path).normalize()
            if (old == null) Files.deleteIfExists(file) else Files.writeString(file, old)
        }
        mapOf("reverted" to chosen.keys.toList())
    }

    /** Ends every CLI process when the server stops. */
    fun close() = cliSessions.values.forEach { it.process.destroy() }

    companion object {
        private fun which(name: String): Path? =
            System.getenv("PATH").orEmpty().split(java.io.File.pathSeparator).map { Path.of(it, name) }.firstOrNull { Files.isExecutable(it) }

        /** The `claude` on the PATH, the real CLI or the stand-in stubs/agent-cli/claude; just `claude` (not available) when none is. */
        fun defaultCli(): List<String> = listOf(which("claude")?.toString() ?: "claude")
    }
}
