/*
 * Keeps the AI assistant's state as JSON files under store: settings.json, memory.json, one file
 * per conversation, and an append-only usage.jsonl. sendChat saves the user's message and launches
 * runTurn on a background scope. runTurn asks the model, writes the answer into the turn's TurnLog
 * as delta events ending in done or error, saves the reply and appends a usage line. Clients
 * follow a turn through turnEvents, and stopChat logs stopped before cancelling the job. Settings,
 * memory, conversation saves and usage appends all run under one lock, and any settings change
 * empties the model cache.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.client.request.ChatRequest
import com.altatix.client.request.ReviewContextRequest
import com.altatix.client.response.ChatEvent
import com.altatix.client.response.ChatUsage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import tools.jackson.module.kotlin.readValue

/** The saved AI settings and provider key, kept in `<store>/settings.json`. */
data class AiSettings(
    val apiKey: String? = null,
    val provider: String = "openai",
    val model: String? = null,
    val thinking: Boolean = false,
    val endpoint: String? = null,
    val readRepoRules: Boolean = true,
    val lightProvider: String? = null,
)

/** What GET /api/ai answers: the settings, with only the key's last four characters. */
data class AiStatus(
    val configured: Boolean,
    val keyHint: String?,
    val provider: String,
    val model: String?,
    val thinking: Boolean,
    val endpoint: String?,
    val readRepoRules: Boolean,
    val lightProvider: String?,
)

data class AiModel(val id: String, val provider: String)

/**
 * refreshedAt is the Instant.now() string taken when the list was built, so a cached list shows
 * its age.
 */
data class AiModels(val provider: String, val models: List<AiModel>, val refreshedAt: String)

/** Models a local OpenAI-compatible or Ollama endpoint serves; [error] when it could not be read. */
data class LocalModels(val endpoint: String, val models: List<String>, val error: String? = null)

/**
 * role is "user" or "assistant" as written by sendChat and runTurn; at is an Instant string.
 */
data class ChatMessageEntry(val role: String, val text: String, val at: String)

/**
 * created and updated are Instant strings; listConversations orders conversations by updated,
 * compared as text.
 */
data class Conversation(
    val id: String,
    val title: String,
    val created: String,
    val updated: String,
    val messages: List<ChatMessageEntry> = emptyList(),
)

/**
 * messages is the number of entries in the conversation, not the entries themselves.
 */
data class ConversationSummary(val id: String, val title: String, val updated: String, val messages: Int)

/** The model's suggestions after the last answer of [conversationId], as its own text. */
data class FollowUps(val conversationId: String, val lastQuestion: String?, val note: String?)

/** The change as given, with the model's questions about it attached as [note]. */
data class ReviewQuestions(val title: String?, val files: List<String>, val diffLines: Int, val note: String)

/** One turn's accounting line in `<store>/usage.jsonl`. */
data class UsageRecord(
    val at: String = "",
    val agent: String = "assistant",
    val turnId: String = "",
    val conversationId: String = "",
    val model: String = "",
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val cost: Double = 0.0,
    val failed: Boolean = false,
    val error: String? = null,
)

/**
 * Totals for one agent, taken from successful usage records only.
 */
data class AgentUsage(val agent: String, val turns: Int, val inputTokens: Long, val outputTokens: Long, val cost: Double)

/**
 * turns counts successful records and failures counts failed ones in the same window of days.
 */
data class UsageSummary(
    val days: Int,
    val turns: Int,
    val failures: Int,
    val inputTokens: Long,
    val outputTokens: Long,
    val cost: Double,
    val agents: List<AgentUsage>,
)

/**
 * configured is true when a non-blank key is saved; memoryNotes is the size of memory.json's list.
 */
data class AgentInfo(val name: String, val provider: String, val model: String?, val configured: Boolean, val memoryNotes: Int, val readRepoRules: Boolean)

/**
 * id is a random UUID and created an Instant string, both set by saveMemory.
 */
data class MemoryNote(val id: String = "", val text: String = "", val created: String = "")

/**
 * The AI assistant behind [AiRoutes]: the provider key and settings, conversations, chat turns and
 * their event logs, usage and memory notes, all kept under [store]. Every answer comes from [model].
 */
class ChatService(private val store: Path, private val model: ChatModel) {
    // The SupervisorJob keeps one failing turn from cancelling the others on this scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Guards each read-modify-write of the files under store, so concurrent calls don't overwrite
    // each other's changes.
    private val lock = Any()
    // Turns are keyed by turn id and stay in the map after they end, so hasTurn and turnEvents
    // still answer for finished turns.
    private val turns = ConcurrentHashMap<String, ChatTurn>()
    // Lists keyed by provider name, reused until a forced refresh or a settings update clears the
    // map.
    private val modelCache = ConcurrentHashMap<String, AiModels>()
    // Built on first use by listLocalModels, with a 3-second connect timeout.
    private val http by lazy { HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build() }

    /** A chat turn: its [conversationId], its events and the [job] that answers it. */
    private class ChatTurn(val conversationId: String) {
        /**
         * The turn's event log, read through follow by turnEvents.
         */
        val log = TurnLog<ChatEvent>()
        /**
         * Set by sendChat right after launching, so stopChat can cancel the answering coroutine.
         */
        var job: Job? = null
        /**
         * An event of type done, stopped or error marks the log finished, which also frees the
         * conversation for another turn.
         */
        fun add(event: ChatEvent) = log.add(event, event.type in END_TYPES)
    }

    // keyHint is null when no key is saved; configured is false for a null or blank key.
    fun status(): AiStatus = settings().let {
        AiStatus(!it.apiKey.isNullOrBlank(), it.apiKey?.takeLast(4), it.provider, it.model, it.thinking, it.endpoint, it.readRepoRules, it.lightProvider)
    }

    // The key is trimmed before saving; a null model or provider keeps the saved one.
    fun saveAiKey(apiKey: String, model: String?, provider: String?): AiStatus {
        if (apiKey.isBlank()) throw AgentException("AI_KEY_MISSING", "Enter an API key.")
        update { it.copy(apiKey = apiKey.trim(), model = model ?: it.model, provider = provider ?: it.provider) }
        return status()
    }

    // Only the key is cleared; the other settings stay.
    fun deleteAiKey(): AiStatus {
        update { it.copy(apiKey = null) }
        return status()
    }

    fun saveAiSettings(model: String?, thinking: Boolean?, provider: String?, endpoint: String?, readRepoRules: Boolean?, lightProvider: String?): AiStatus {
        update {
            // A null argument keeps the saved value. For endpoint there are three cases: a
            // non-blank value is stored, null keeps the old one, and a blank one such as "" fails
            // takeIf and is not null, so it becomes null.
            it.copy(
                model = model ?: it.model,
                thinking = thinking ?: it.thinking,
                provider = provider ?: it.provider,
                // A blank endpoint clears it.
                endpoint = endpoint?.takeIf { e -> e.isNotBlank() } ?: if (endpoint == null) it.endpoint else null,
                readRepoRules = readRepoRules ?: it.readRepoRules,
                lightProvider = lightProvider ?: it.lightProvider,
            )
        }
        return status()
    }

    /**
     * The models of [provider] (the saved one when blank): the model the app reaches here and the
     * one chosen in the settings. Kept until a refresh.
     */
    fun listModels(provider: String): AiModels = refreshModels(provider, false)

    // A blank provider means the saved one. Without force, a cached list is returned. Otherwise
    // the list is STAND_IN_MODEL plus the saved model when the saved provider matches. For
    // example, asking for "openai" with saved provider "openai" and model "gpt-4o" gives both ids,
    // and another provider gives STAND_IN_MODEL alone.
    fun refreshModels(provider: String, force: Boolean): AiModels {
        val name = provider.ifBlank { settings().provider }
        if (!force) modelCache[name]?.let { return it }
        val ids = listOfNotNull(STAND_IN_MODEL, settings().takeIf { it.provider == name }?.model).distinct()
        return AiModels(name, ids.map { AiModel(it, name) }, Instant.now().toString()).also { modelCache[name] = it }
    }

    /** Reads the models an Ollama (`/api/tags`) or OpenAI-compatible (`/v1/models`) server at [endpoint] serves. */
    suspend fun listLocalModels(endpoint: String?): LocalModels {
        // Order of choice: the argument, then the saved endpoint, then DEFAULT_LOCAL_ENDPOINT.
        // Trailing slashes are trimmed so base + path has a single slash.
        val base = (endpoint ?: settings().endpoint ?: DEFAULT_LOCAL_ENDPOINT).trimEnd('/')
        var lastError: String? = null
        // Each path is tried in turn, and the first 200 answer that parses is returned.
        for (path in listOf("/api/tags", "/v1/models")) {
            try {
                val response = runInterruptible(Dispatchers.IO) {
                    // Each request may take 5 seconds on top of the client's 3-second connect
                    // timeout.
                    http.send(HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(5)).GET().build(), HttpResponse.BodyHandlers.ofString())
                }
                if (response.statusCode() != 200) {
                    lastError = "$path answered ${response.statusCode()}"
                    continue
                }
                val tree = Json.mapper.readTree(response.body())
                // One answer shape lists models under "models" with "name", the other under "data"
                // with "id". A 200 answer with neither still counts as success, with an empty
                // list.
                val names = (tree.get("models") ?: tree.get("data"))?.mapNotNull { (it.get("name") ?: it.get("id"))?.asString() }.orEmpty()
                return LocalModels(base, names)
            } catch (e: Exception) {
                // Any failure, whether connection or parse, keeps its message and moves on to the
                // next path.
                lastError = e.message ?: e.javaClass.simpleName
            }
        }
        // Reached only when both paths failed; error holds the last path's reason.
        return LocalModels(base, emptyList(), lastError)
    }

    // Newest first, by comparing each conversation's updated string.
    fun listConversations(): List<ConversationSummary> =
        conversationFiles().mapNotNull { readConversation(it) }
            .sortedByDescending { it.updated }
            .map { ConversationSummary(it.id, it.title, it.updated, it.messages.size) }

    // Null both when the id is not UUID-shaped and when no file exists.
    fun getConversation(id: String): Conversation? = conversationPath(id)?.let { readConversation(it) }

    fun deleteConversation(id: String) {
        // An id that fails the UUID check deletes nothing.
        conversationPath(id)?.let { Files.deleteIfExists(it) }
    }

    /**
     * Starts a turn: the message joins its conversation (a new one when none is named) and the
     * model's answer is written to the turn's log in the background. Returns the turn id.
     */
    fun sendChat(request: ChatRequest): String {
        // Settings are read once and handed to the turn, so a settings change during the turn
        // doesn't reach it.
        val settings = settings()
        if (settings.apiKey.isNullOrBlank()) throw AgentException("AI_OFF", "Add your AI provider key in the AI settings first.")
        if (request.message.isBlank()) throw AgentException("AI_MESSAGE_EMPTY", "Write a message first.")
        // One answer at a time per conversation: a second would interleave with the first.
        if (turns.values.any { it.conversationId == request.conversationId && !it.log.finished }) {
            throw AgentException("AI_TURN_IN_PROGRESS", "Wait for the answer in progress, or stop it.")
        }
        val now = Instant.now().toString()
        // Under the lock, so this save can't interleave with runTurn's re-read and append of an
        // answer.
        val conversation = synchronized(lock) {
            val old = request.conversationId?.let { getConversation(it) }
                ?: Conversation(UUID.randomUUID().toString(), request.message.trim().take(60), now, now)
            old.copy(updated = now, messages = old.messages + ChatMessageEntry("user", request.message, now)).also { save(it) }
        }
        val turnId = UUID.randomUUID().toString()
        val log = ChatTurn(conversation.id)
        turns[turnId] = log
        // Logged before the job starts, so any follower sees start as the first event.
        log.add(ChatEvent("start", turnId, conversation.id))
        log.job = scope.launch { runTurn(turnId, log, conversation, request, settings) }
        return turnId
    }

    // Builds the prompt, asks the model, then logs the answer, saves it, records usage and ends
    // the log with done. A failure ends it with error instead.
    private suspend fun runTurn(turnId: String, log: ChatTurn, conversation: Conversation, request: ChatRequest, settings: AiSettings) {
        val system = buildString {
            append("You are the code assistant of the open folder.")
            memory().takeIf { it.isNotEmpty() }?.let { notes -> append(" Remember: ").append(notes.joinToString("; ") { it.text }) }
        }
        // The last 20 messages, including the user message just saved, as "role: text" lines; any
        // request context goes in front.
        val history = conversation.messages.takeLast(HISTORY).joinToString("\n") { "${it.role}: ${it.text}" }
        val prompt = listOfNotNull(request.context?.let { "Context:\n$it" }, history).joinToString("\n\n")
        // Used only for pricing and the usage record; the request to the model doesn't name it.
        val modelName = settings.model ?: STAND_IN_MODEL
        try {
            // runInterruptible lets stopChat's cancel interrupt the blocking model call.
            val response = runInterruptible(Dispatchers.IO) { model.chat(SystemMessage.from(system), UserMessage.from(prompt)) }
            val answer = response.aiMessage().text().orEmpty()
            // The answer goes out in pieces, as a streaming provider sends it.
            answer.split(Regex("(?<=\\s)")).chunked(8).forEach { log.add(ChatEvent("delta", turnId, log.conversationId, it.joinToString(""))) }
            val usage = response.tokenUsage()
            // When the provider reports no usage, counts are estimated from text length.
            val input = usage?.inputTokenCount()?.toLong() ?: estimateTokens(system + prompt)
            val output = usage?.outputTokenCount()?.toLong() ?: estimateTokens(answer)
            val used = ChatUsage(input, output, cost(modelName, input, output))
            // The conversation is read again under the lock, so messages saved meanwhile are kept.
            // A deleted conversation doesn't get the answer.
            synchronized(lock) {
                getConversation(log.conversationId)?.let { c ->
                    val now = Instant.now().toString()
                    save(c.copy(updated = now, messages = c.messages + ChatMessageEntry("assistant", answer, now)))
                }
            }
            // Usage is written before done, so a client that sees done finds the turn in usage.
            record(UsageRecord(Instant.now().toString(), request.agent ?: "assistant", turnId, log.conversationId, modelName, input, output, used.cost))
            log.add(ChatEvent("done", turnId, log.conversationId, usage = used))
        } catch (e: Exception) {
            // After stopChat the log already ended with stopped, so the cancellation is neither
            // logged as an error nor recorded as a failure.
            if (log.log.finished) return
            record(UsageRecord(Instant.now().toString(), request.agent ?: "assistant", turnId, log.conversationId, modelName, failed = true, error = e.message))
            log.add(ChatEvent("error", turnId, log.conversationId, e.message ?: e.javaClass.simpleName))
        }
    }

    fun hasTurn(turn: String): Boolean = turns.containsKey(turn)

    /** The turn's events after id [after] (all when null), then each new one until the turn ends. */
    fun turnEvents(turn: String, after: Int?): Flow<Pair<Number, ChatEvent>> =
        turns[turn]?.log?.follow((after ?: -1) + 1) ?: emptyFlow()

    // An unknown turn id is ignored. stopped is logged before cancelling so the log is finished by
    // the time runTurn's catch checks it.
    fun stopChat(turnId: String) {
        val log = turns[turnId] ?: return
        log.add(ChatEvent("stopped", turnId, log.conversationId))
        log.job?.cancel()
    }

    // note is null, and the model is not asked, when the conversation has no user message.
    fun listFollowUps(conversation: String): FollowUps {
        val c = getConversation(conversation) ?: throw AgentException("AI_CONVERSATION_NOT_FOUND", "That conversation no longer exists.")
        val last = c.messages.lastOrNull { it.role == "user" }?.text
        val note = last?.let { model.chat("Suggest follow-up questions after this question: $it") }
        return FollowUps(c.id, last, note)
    }

    // diffLines counts lines starting with + or - but not the ---/+++ headers. "--- a/x", "+++
    // b/x", "+foo", "-bar" and " ctx" give 2.
    fun reviewQuestions(request: ReviewContextRequest): ReviewQuestions {
        // The ---/+++ file headers are no changed lines.
        val diffLines = request.diff?.lines()?.count { (it.startsWith("+") || it.startsWith("-")) && !it.startsWith("--- ") && !it.startsWith("+++ ") } ?: 0
        val note = model.chat("Ask review questions about the change \"${request.title.orEmpty()}\" to ${request.files.joinToString(", ")}:\n${request.diff.orEmpty()}")
        return ReviewQuestions(request.title, request.files, diffLines, note)
    }

    /** Totals over the last [days] days, per agent. */
    fun usage(days: Int): UsageSummary {
        // Failed records are counted as failures and left out of token and cost totals, both
        // overall and per agent.
        val records = records(null, days)
        val ok = records.filter { !it.failed }
        val agents = ok.groupBy { it.agent }.map { (agent, r) -> AgentUsage(agent, r.size, r.sumOf { it.inputTokens }, r.sumOf { it.outputTokens }, r.sumOf { it.cost }) }
        return UsageSummary(days, ok.size, records.size - ok.size, ok.sumOf { it.inputTokens }, ok.sumOf { it.outputTokens }, ok.sumOf { it.cost }, agents)
    }

    // Newest first, by comparing the at strings.
    fun usageFailures(agent: String, days: Int): List<UsageRecord> = records(agent, days).filter { it.failed }.sortedByDescending { it.at }

    // Costliest first when asked, otherwise newest first.
    fun usageTurns(agent: String, days: Int, costliest: Boolean): List<UsageRecord> =
        records(agent, days).filter { !it.failed }.let { r -> if (costliest) r.sortedByDescending { it.cost } else r.sortedByDescending { it.at } }

    // An agent with no name is reported as "assistant".
    fun agentInfo(agentName: String?): AgentInfo = settings().let {
        AgentInfo(agentName ?: "assistant", it.provider, it.model, !it.apiKey.isNullOrBlank(), memory().size, it.readRepoRules)
    }

    // The trimmed note is appended and the whole list rewritten under the lock.
    fun saveMemory(text: String): MemoryNote {
        if (text.isBlank()) throw AgentException("AI_MEMORY_EMPTY", "Write the note first.")
        val note = MemoryNote(UUID.randomUUID().toString(), text.trim(), Instant.now().toString())
        synchronized(lock) { writeJson(store.resolve("memory.json"), memory() + note) }
        return note
    }

    // An id not in the list leaves the notes as they were, but the file is still rewritten.
    fun deleteMemory(id: String) {
        synchronized(lock) { writeJson(store.resolve("memory.json"), memory().filterNot { it.id == id }) }
    }

    // An empty list when memory.json does not exist.
    fun memory(): List<MemoryNote> = readJson(store.resolve("memory.json")) ?: emptyList()

    // Defaults, with no key and provider "openai", when settings.json does not exist.
    private fun settings(): AiSettings = readJson(store.resolve("settings.json")) ?: AiSettings()

    // The cache is cleared because refreshModels' lists depend on the saved provider and model.
    private fun update(change: (AiSettings) -> AiSettings) = synchronized(lock) {
        writeJson(store.resolve("settings.json"), change(settings()))
        modelCache.clear()
    }

    // Each non-blank line is parsed. A null or blank agent means every agent. The window start is
    // an Instant string compared as text with each record's at.
    private fun records(agent: String?, days: Int): List<UsageRecord> {
        val file = store.resolve("usage.jsonl")
        if (!Files.exists(file)) return emptyList()
        val since = Instant.now().minus(Duration.ofDays(days.toLong())).toString()
        return Files.readAllLines(file).filter { it.isNotBlank() }
            .map { Json.mapper.readValue<UsageRecord>(it) }
            .filter { it.at >= since && (agent.isNullOrBlank() || it.agent == agent) }
    }

    // One JSON line is appended; the store folder is created on first use.
    private fun record(record: UsageRecord) = synchronized(lock) {
        Files.createDirectories(store)
        Files.writeString(store.resolve("usage.jsonl"), Json.mapper.writeValueAsString(record) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    }

    // Empty when the folder is missing. The .json suffix filter skips .tmp files left by
    // writeJson.
    private fun conversationFiles(): List<Path> = store.resolve("conversations").takeIf { Files.isDirectory(it) }
        ?.let { dir -> Files.list(dir).use { s -> s.filter { it.toString().endsWith(".json") }.toList() } }.orEmpty()

    // Ids are UUIDs; anything else could name a path outside the folder.
    private fun conversationPath(id: String): Path? =
        id.takeIf { ID.matches(it) }?.let { store.resolve("conversations").resolve("$it.json") }

    private fun readConversation(path: Path): Conversation? = readJson(path)

    // Written under its own id, so saving again replaces the earlier file.
    private fun save(conversation: Conversation) = writeJson(store.resolve("conversations").resolve("${conversation.id}.json"), conversation)

    // Null only when the file is missing; unparsable content throws.
    private inline fun <reified T> readJson(path: Path): T? =
        if (Files.exists(path)) Json.mapper.readValue<T>(Files.readString(path)) else null

    // The value is written to a sibling ".tmp" file and moved over the target atomically, so
    // readers see either the old or the new whole file.
    private fun writeJson(path: Path, value: Any) {
        Files.createDirectories(path.parent)
        val tmp = path.resolveSibling(path.fileName.toString() + ".tmp")
        Files.writeString(tmp, Json.mapper.writeValueAsString(value))
        Files.move(tmp, path, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE)
    }

    // Rounds length/4 up: 10 characters give (10+3)/4 = 3.
    private fun estimateTokens(text: String): Long = (text.length + 3L) / 4

    /** Dollars for a turn: the provider's price per million tokens in and out; the stand-in costs nothing. */
    private fun cost(model: String, input: Long, output: Long): Double {
        // A model missing from PRICES costs 0. For example, 1000 tokens in and 500 out at 2.5 and
        // 10.0 give (2500 + 5000) / 1,000,000 = 0.0075.
        val (inPrice, outPrice) = PRICES[model] ?: (0.0 to 0.0)
        return (input * inPrice + output * outPrice) / 1_000_000
    }

    companion object {
        const val STAND_IN_MODEL = "stand-in"
        const val DEFAULT_LOCAL_ENDPOINT = "http://localhost:11434"
        private const val HISTORY = 20
        /**
         * The event types that finish a turn's log.
         */
        private val END_TYPES = setOf("done", "stopped", "error")
        /**
         * 36 characters of hex digits or dashes, any case, which keeps ids from naming paths
         * outside the conversations folder.
         */
        private val ID = Regex("[0-9a-fA-F-]{36}")
        /**
         * Prices per million tokens as (input, output), keyed by the saved model name.
         */
        private val PRICES = mapOf(
            "gpt-4o" to (2.5 to 10.0),
            "gpt-4o-mini" to (0.15 to 0.6),
            "claude-sonnet-4-5" to (3.0 to 15.0),
        )
    }
}
